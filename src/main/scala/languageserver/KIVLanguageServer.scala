package languageserver

import java.io.File
import java.net.URI
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletableFuture.completedFuture

import kiv.expr.TyCo
import kiv.signature.Sigentry
import languageserver.documents.{KIVDocument, KIVSpecification}
import languageserver.old.KIVSequentsType
import languageserver.parser.{DeclaredVariableToken, OperationToken, ProcedureToken, SortToken}
import languageserver.project.KIVProject
import languageserver.util.LocationFinder
import org.eclipse.lsp4j.{Location => LspLocation, _}
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services._

import scala.collection.mutable
import scala.jdk.CollectionConverters._

object KIVLanguageServer {
  private var client: Option[LanguageClient] = None

  /** Speaks LSP on the real standard output; System.out goes to standard error, since the content
    * classes print. */
  def main(args: Array[String]): Unit = {
    val lspOut = System.out
    System.setOut(System.err)
    val server = new KIVLanguageServer
    val launcher = LSPLauncher.createServerLauncher(server, System.in, lspOut)
    server.connect(launcher.getRemoteProxy)
    launcher.startListening().get()
  }

  def logInfoMessage(message: String): Unit = log(MessageType.Info, message)

  def logWarningMessage(message: String): Unit = log(MessageType.Warning, message)

  private def log(messageType: MessageType, message: String): Unit = client match {
    case Some(c) => c.logMessage(new MessageParams(messageType, message))
    case None => System.err.println(message)
  }
}

class KIVLanguageServer extends LanguageServer with LanguageClientAware {
  private val textDocumentService = new KIVTextDocumentService

  override def connect(client: LanguageClient): Unit = KIVLanguageServer.client = Some(client)

  override def initialize(params: InitializeParams): CompletableFuture[InitializeResult] = {
    val capabilities = new ServerCapabilities
    capabilities.setTextDocumentSync(TextDocumentSyncKind.Full)
    capabilities.setHoverProvider(true)
    capabilities.setDefinitionProvider(true)
    capabilities.setReferencesProvider(true)
    completedFuture(new InitializeResult(capabilities))
  }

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
  private val documents = mutable.Map[String, KIVDocument]()
  private val projects = mutable.Map[File, KIVProject]()

  override def didOpen(params: DidOpenTextDocumentParams): Unit = {
    val item = params.getTextDocument
    val uri = new URI(item.getUri)
    val file = new File(uri)
    val specName = file.getParentFile.getName
    lazy val project = projects.getOrElseUpdate(file.getParentFile.getParentFile.getParentFile, {
      val newProject = new KIVProject(file.getParentFile.getParentFile.getParentFile)
      newProject.loadDevgraph()
      newProject
    })
    val doc = file.getName match {
      case "specification" => new KIVSpecification(uri, project, specName, item.getText)
      case "sequents" => new KIVDocument(uri, project, specName, item.getText, new KIVSequentsType)
      case _ => return
    }
    documents(item.getUri) = doc
    project.openDocument(doc)
  }

  override def didChange(params: DidChangeTextDocumentParams): Unit =
    documents.get(params.getTextDocument.getUri).foreach(_.text = params.getContentChanges.asScala.last.getText)

  override def didClose(params: DidCloseTextDocumentParams): Unit =
    documents.remove(params.getTextDocument.getUri).foreach { doc =>
      doc.project.closeDocument(doc)
      if (!doc.project.openDocumentsRemaining) projects -= doc.projectDir
    }

  /** The text is read from didChange alone. */
  override def didSave(params: DidSaveTextDocumentParams): Unit = ()

  override def hover(params: HoverParams): CompletableFuture[Hover] = completedFuture(
    documents.get(params.getTextDocument.getUri).map(doc => new Hover(doc.getHoverContent(params.getPosition))).orNull)

  override def definition(params: DefinitionParams)
      : CompletableFuture[Either[java.util.List[_ <: LspLocation], java.util.List[_ <: LocationLink]]] = {
    val locations = for {
      doc <- documents.get(params.getTextDocument.getUri).toList
      entry <- sigentryAt(doc, params.getPosition).toList
      defSpec <- doc.project.getSignatureEntriesDefSpecs(doc.specName).get(entry).toList
      specFile = doc.project.getSpecificationFile(defSpec)
      kivSpec = new KIVSpecification(specFile.toPath.toUri, doc.project, defSpec, Files.readString(specFile.toPath))
      loc <- {
        doc.project.getLibraryNameForSpec(defSpec)
          .foreach(library => KIVLanguageServer.logInfoMessage(s"Specification '$defSpec' is from library '$library'."))
        kivSpec.buildKIVTokens()
        findDefinitionLocation(kivSpec, entry).toList
      }
    } yield lspLocation(kivSpec, loc)
    completedFuture(Either.forLeft(locations.asJava))
  }

  override def references(params: ReferenceParams): CompletableFuture[java.util.List[_ <: LspLocation]] = {
    val locations = for {
      doc <- documents.get(params.getTextDocument.getUri).toList
      entry <- sigentryAt(doc, params.getPosition).toList
      other <- documents.values.toList if other.project == doc.project
      loc <- { other.buildKIVTokens(); Option(other.docType.content).toList.flatMap(_.getLocationsFromSigentry(entry)) }
    } yield lspLocation(other, loc)
    completedFuture(locations.asJava)
  }

  /** The signature entry of the token at position: an operation, a procedure, a sort, or the
    * specification variable of a declared variable. */
  private def sigentryAt(doc: KIVDocument, position: Position): Option[Sigentry] = {
    doc.buildKIVTokens()
    doc.findEntryAtPosition(position).flatMap {
      case token: OperationToken => Some(token.op.op)
      case token: ProcedureToken => Some(token.preproc.proc)
      case token: SortToken => Some(TyCo(token.pretyco.pretycosymloc.sym))
      case token: DeclaredVariableToken => doc.docType.content.specvars.find(_.prefixsym == token.preXov.prefixsym)
      case _ => None
    }
  }

  private def lspRange(loc: kiv.parser.Location): Range =
    new Range(new Position(loc.line, loc.column), new Position(loc.line, loc.column + loc.length))

  private def lspLocation(doc: KIVDocument, loc: kiv.parser.Location): LspLocation =
    new LspLocation(doc.uri.toString, lspRange(loc))
}
