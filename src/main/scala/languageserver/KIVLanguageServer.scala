/*
 * Runs a language server over standard input and output for KIV projects. main hands a
 * KIVLanguageServer to an LSP4J launcher, and the companion object keeps the connected client so
 * that any class can log through it. The server advertises full-text sync, hover, definition,
 * references, highlights and semantic tokens, and passes every document request to one
 * KIVTextDocumentService. That service keeps the open documents by URI string and shares one
 * KIVProject per project folder among them. The project is created, and its devgraph loaded, on
 * the first open in the folder, and it is dropped when the folder's last document closes. Each
 * request parses its document again with buildKIVTokens and answers from the per-line token map
 * that this produces.
 */
package languageserver

import java.io.File
import java.net.URI
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletableFuture.completedFuture

import kiv.expr.TyCo
import kiv.parser.{Lexer, ZeroLocation}
import kiv.signature.Sigentry
import languageserver.documents.{KIVDocument, KIVSpecification}
import languageserver.old.{KIVSequentsContent, KIVSequentsType}
import languageserver.parser._
import languageserver.semantictokens.{Comments, RelativeSemanticToken}
import languageserver.project.KIVProject
import languageserver.util.LocationFinder
import org.eclipse.lsp4j.{Location => LspLocation, _}
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services._

import scala.collection.mutable
import scala.jdk.CollectionConverters._

object KIVLanguageServer {
  /**
   * Set by connect on any instance. Because the field belongs to the object, a later connect
   * replaces the earlier client for every server. While it is None, log writes to standard error.
   */
  private var client: Option[LanguageClient] = None

  /** The legend of the semantic tokens: a token's type is its index here, its modifiers a bit per index. */
  val tokenTypes = List("keyword", "comment", "variable", "type", "function", "method", "namespace", "property",
                        "modifier", "decorator", "label")
  /**
   * With only two modifiers, semanticTokens encodes declaration as bit value 1 and undeclared as
   * bit value 2.
   */
  val tokenModifiers = List("declaration", "undeclared")

  /** Speaks LSP on the real standard output; System.out goes to standard error, since the content
    * classes print. */
  def main(args: Array[String]): Unit = {
    // Captured before setOut so that the launcher still writes JSON-RPC to the process's real
    // standard output, while any println from other classes goes to standard error.
    val lspOut = System.out
    System.setOut(System.err)
    val server = new KIVLanguageServer
    val launcher = LSPLauncher.createServerLauncher(server, System.in, lspOut)
    server.connect(launcher.getRemoteProxy)
    // get blocks main until the launcher's listening future finishes.
    launcher.startListening().get()
  }

  def logInfoMessage(message: String): Unit = log(MessageType.Info, message)

  def logWarningMessage(message: String): Unit = log(MessageType.Warning, message)

  /**
   * In the standard-error fallback the message type is not printed, so a warning and an info
   * message look the same there.
   */
  private def log(messageType: MessageType, message: String): Unit = client match {
    case Some(c) => c.logMessage(new MessageParams(messageType, message))
    case None => System.err.println(message)
  }
}

class KIVLanguageServer extends LanguageServer with LanguageClientAware {
  private val textDocumentService = new KIVTextDocumentService

  /**
   * Stores the client in the companion object, so logInfoMessage and logWarningMessage called from
   * any class reach this client.
   */
  override def connect(client: LanguageClient): Unit = KIVLanguageServer.client = Some(client)

  override def initialize(params: InitializeParams): CompletableFuture[InitializeResult] = {
    val capabilities = new ServerCapabilities
    // Full sync means each didChange carries the whole text, which is why didChange keeps only the
    // text of the last change.
    capabilities.setTextDocumentSync(TextDocumentSyncKind.Full)
    capabilities.setHoverProvider(true)
    capabilities.setDefinitionProvider(true)
    capabilities.setReferencesProvider(true)
    capabilities.setDocumentHighlightProvider(true)
    // The flag true declares support for full-document requests, which semanticTokensFull answers.
    capabilities.setSemanticTokensProvider(new SemanticTokensWithRegistrationOptions(
      new SemanticTokensLegend(KIVLanguageServer.tokenTypes.asJava, KIVLanguageServer.tokenModifiers.asJava), true))
    completedFuture(new InitializeResult(capabilities))
  }

  /**
   * Nothing is released here, and exit then stops the JVM with status 0.
   */
  override def shutdown(): CompletableFuture[AnyRef] = completedFuture(null)

  override def exit(): Unit = System.exit(0)

  override def getTextDocumentService: TextDocumentService = textDocumentService

  /** No workspace requests are served. */
  override def getWorkspaceService: WorkspaceService = null
}

/**
  * Keeps the open documents of `<project>/specs/<spec>/<file>` and one KIVProject per project folder
  * with an open document.
  */
class KIVTextDocumentService extends TextDocumentService with LocationFinder {
  /**
   * Keyed by the URI string exactly as the client sends it. Every request looks its document up
   * with that same getUri string.
   */
  private val documents = mutable.Map[String, KIVDocument]()
  /**
   * One project per project folder, shared by all open documents under it and removed in didClose
   * once none of them remain open.
   */
  private val projects = mutable.Map[File, KIVProject]()

  override def didOpen(params: DidOpenTextDocumentParams): Unit = {
    val item = params.getTextDocument
    val uri = new URI(item.getUri)
    val file = new File(uri)
    val specName = file.getParentFile.getName
    val projectDir = file.getParentFile.getParentFile.getParentFile
    // This is a def, not a val, so the project is looked up or created only when a document is
    // built below. A file with another name therefore never creates a project or loads a devgraph.
    def project = projects.getOrElseUpdate(projectDir, {
      val newProject = new KIVProject(projectDir)
      newProject.loadDevgraph()
      newProject
    })
    val doc = file.getName match {
      case "specification" => new KIVSpecification(uri, project, specName, item.getText)
      case "sequents" => new KIVDocument(uri, project, specName, item.getText, new KIVSequentsType)
      // Leaves didOpen without storing anything, so later requests for this URI find no document
      // and answer empty or null.
      case _ => return
    }
    documents(item.getUri) = doc
    // Registers the document with its project. didClose later asks the project, through
    // openDocumentsRemaining, whether to drop it.
    doc.project.openDocument(doc)
  }

  override def didChange(params: DidChangeTextDocumentParams): Unit =
    // An unknown URI is ignored. The stored text is replaced without being parsed, because every
    // request calls buildKIVTokens itself.
    documents.get(params.getTextDocument.getUri).foreach(_.text = params.getContentChanges.asScala.last.getText)

  override def didClose(params: DidCloseTextDocumentParams): Unit =
    documents.remove(params.getTextDocument.getUri).foreach { doc =>
      doc.project.closeDocument(doc)
      // The next didOpen in this folder creates a new KIVProject and loads the devgraph again.
      // HoverTest counts these loads.
      if (!doc.project.openDocumentsRemaining) projects -= doc.projectDir
    }

  /** The text is read from didChange alone. */
  override def didSave(params: DidSaveTextDocumentParams): Unit = ()

  /**
   * Answers null for a URI that is not open.
   */
  override def hover(params: HoverParams): CompletableFuture[Hover] = completedFuture(
    documents.get(params.getTextDocument.getUri).map(doc => new Hover(doc.getHoverContent(params.getPosition))).orNull)

  /**
   * Goes from the token under the cursor to its signature entry, then to the spec that defines the
   * entry in this document's spec, and then to that spec's file. The file is parsed as a fresh
   * KIVSpecification and searched for the entry's definition. Each step yields zero or one
   * element, so a failure at any step gives an empty list.
   */
  override def definition(params: DefinitionParams)
      : CompletableFuture[Either[java.util.List[_ <: LspLocation], java.util.List[_ <: LocationLink]]] = {
    val locations = for {
      doc <- documents.get(params.getTextDocument.getUri).toList
      entry <- sigentryAt(doc, params.getPosition).toList
      defSpec <- doc.project.getSignatureEntriesDefSpecs(doc.specName).get(entry).toList
      specFile = doc.project.getSpecificationFile(defSpec)
      // The file is read from disk, so this copy is separate from any open document of the same
      // spec and is never stored in documents.
      kivSpec = new KIVSpecification(specFile.toPath.toUri, doc.project, defSpec, Files.readString(specFile.toPath))
      loc <- {
        doc.project.getLibraryNameForSpec(defSpec)
          .foreach(library => KIVLanguageServer.logInfoMessage(s"Specification '$defSpec' is from library '$library'."))
        // A new KIVDocument holds no tokens and no parsed content, so it is parsed before the
        // definition is searched.
        kivSpec.buildKIVTokens()
        findDefinitionLocation(kivSpec, entry).toList
      }
    } yield lspLocation(kivSpec, loc)
    // Always answers with the Left form, a list of locations, and never with location links.
    completedFuture(Either.forLeft(locations.asJava))
  }

  override def references(params: ReferenceParams): CompletableFuture[java.util.List[_ <: LspLocation]] = {
    val locations = for {
      doc <- documents.get(params.getTextDocument.getUri).toList
      entry <- sigentryAt(doc, params.getPosition).toList
      // Every open document of the same project is searched, the requesting one included. Closed
      // files are not searched.
      other <- documents.values.toList if other.project == doc.project
      loc <- {
        other.buildKIVTokens()
        // A failed parse leaves no tokens. Such a document adds nothing, rather than asking
        // content that a failed parse did not update.
        if (other.kivTokensPerLine.isEmpty) Nil else other.docType.content.getLocationsFromSigentry(entry)
      }
    } yield lspLocation(other, loc)
    completedFuture(locations.asJava)
  }

  /** The signature entry of the token at position: an operation, a procedure, a sort, or the
    * specification variable of a declared variable. */
  private def sigentryAt(doc: KIVDocument, position: Position): Option[Sigentry] = {
    // Parses first, because findEntryAtPosition only searches the map built by the last
    // buildKIVTokens.
    doc.buildKIVTokens()
    doc.findEntryAtPosition(position).flatMap {
      case token: OperationToken => Some(token.op.op)
      case token: ProcedureToken => Some(token.preproc.proc)
      // A sort token becomes TyCo of its symbol, the form in which a sort appears among the
      // signature entries.
      case token: SortToken => Some(TyCo(token.pretyco.pretycosymloc.sym))
      // Matched by prefix symbol. For specification variables, Xov.prefix drops trailing digits
      // and primes, so n2 has the prefix n.
      case token: DeclaredVariableToken => doc.docType.content.specvars.find(_.prefixsym == token.preXov.prefixsym)
      case _ => None
    }
  }

  private def lspRange(loc: kiv.parser.Location): Range =
    new Range(new Position(loc.line, loc.column), new Position(loc.line, loc.column + loc.length))

  private def lspLocation(doc: KIVDocument, loc: kiv.parser.Location): LspLocation =
    new LspLocation(doc.uri.toString, lspRange(loc))

  override def documentHighlight(params: DocumentHighlightParams): CompletableFuture[java.util.List[_ <: DocumentHighlight]] = {
    val highlights = for {
      doc <- documents.get(params.getTextDocument.getUri).toList
      // Only tokens that can highlight count, such as variables; other tokens give no highlights.
      token <- { doc.buildKIVTokens(); doc.findEntryAtPosition(params.getPosition) }.toList if token.canHighlight
      // Scans every token of this document only. The token under the cursor is among them, because
      // isOccurrenceOf compares the symbols of both tokens.
      other <- doc.kivTokensPerLine.values.flatMap(_.values) if token.isOccurrenceOf(other)
    } yield new DocumentHighlight(lspRange(other.location))
    completedFuture(highlights.asJava)
  }

  /**
   * Answers null for a URI that is not open.
   */
  override def semanticTokensFull(params: SemanticTokensParams): CompletableFuture[SemanticTokens] = completedFuture(
    documents.get(params.getTextDocument.getUri).map(doc => new SemanticTokens(semanticTokens(doc).map(Int.box).asJava)).orNull)

  /** The tokens, content maps and comments of doc, sorted and encoded as LSP's relative integers. */
  private def semanticTokens(doc: KIVDocument): List[Int] = {
    doc.buildKIVTokens()
    // A failed parse yields no tokens at all, comments and keywords included.
    if (doc.kivTokensPerLine.isEmpty) return Nil
    // Each modifier is the bit at its index in the legend: declaration is 1 and undeclared is 2.
    def modifier(name: String): Int = 1 << KIVLanguageServer.tokenModifiers.indexOf(name)
    val (declaration, undeclared) = (modifier("declaration"), modifier("undeclared"))
    val content = doc.docType.content
    // The limit -1 keeps trailing empty strings, so a text ending in a newline has an empty last
    // line.
    val lines = doc.text.split("\n", -1)
    // Gives the offset just past each line's newline. For example, "ab\nc" splits into "ab" and
    // "c", scanLeft gives 0, 3 and 5, and tail leaves 3 and 5.
    val lineEndPositions = lines.scanLeft(0)(_ + _.length + 1).tail
    val tokens = doc.kivTokensPerLine.values.flatMap(_.values).toList.flatMap {
      case token: DeclaredVariableToken => Some((token.location, "variable", 0))
      case token: UndeclaredVariableToken => Some((token.location, "variable", undeclared))
      case token: SortToken => Some((token.location, "type", 0))
      case token: SortDefinitionToken => Some((token.location, "type", declaration))
      case token: OperationToken => Some((token.location, "function", 0))
      case token: ProcedureToken => Some((token.location, "method", 0))
      case token: ProcedureDefinitionToken => Some((token.location, "method", declaration))
      case token @ (_: SpecificationNameToken | _: MachineNameToken) => Some((token.location, "namespace", 0))
      case _ => None // operation definitions and labels come from the content's maps
    }
    // KIVSpecificationContent extends KIVSequentsContent, so a specification also reaches this
    // case, with its axioms as the theorems.
    val theorems = content match {
      case sequentsContent: KIVSequentsContent => sequentsContent.theoremlist
      case _ => Nil
    }
    // Comments found by the lexer, plus the comment field of each theorem. In
    // HighlightSemanticTokensTest, "comment: note;" at column 2 becomes one comment 14 long.
    val comments = Comments.extractCommentTokens(new Lexer(doc.text), doc.text, lines, lineEndPositions) ++
      theorems.flatMap(_.comment).flatMap(Comments.getKivCommentLocation(_, lines, lineEndPositions))
    val all = tokens ++ comments.map((_, "comment", 0)) ++
      content.keywordMap.values.map(keyword => (keyword.loc, "keyword", 0)) ++
      content.variableDefinitionMap.values.flatMap(_.values).map(x => (x.location.getOrElse(ZeroLocation), "variable", declaration)) ++
      content.opdefMap.values.map(opdef => (opdef.symloc.loc, "function", declaration)) ++
      content.theoremMap.values.map(name => (name.loc, "property", 0)) ++
      content.simplifierFlagsMap.values.map(flag => (flag.loc, "modifier", 0)) ++
      content.annotationMap.values.map((_, "decorator", 0)) ++
      content.labelMap.values.map(label => (label.loc, "label", 0))
    // Sorts by line, then by column. sortBy is stable, so entries at the same place keep their
    // order, and each of them is emitted.
    val sorted = all.sortBy(token => (token._1.line, token._1.column))
    // Pairs each token with the one before it, starting from ZeroLocation. For example, tokens at
    // (0,4) and (0,18) become deltas (0,4) and (0,14). A token at (1,2) then has deltaLine 1 and
    // keeps its absolute column 2.
    sorted.zip((ZeroLocation, "", 0) :: sorted).flatMap { case ((loc, tokenType, modifiers), (previous, _, _)) =>
      val relative = RelativeSemanticToken(loc.line - previous.line,
        if (loc.line == previous.line) loc.column - previous.column else loc.column,
        loc.length, KIVLanguageServer.tokenTypes.indexOf(tokenType), modifiers)
      // Five integers per token, in LSP's order.
      List(relative.deltaLine, relative.deltaStartChar, relative.length, relative.tokenType, relative.tokenModifiers)
    }
  }
}
