/*
 * Writes the given path and text pairs under a fresh temporary folder. It starts a server whose
 * client appends every logged message to log, and it offers helpers that open files through
 * didOpen and render hover results and ranges as strings. The companion holds the shared sample: a
 * devgraph, the specifications nat and list, and a sequents file of list.
 */
package languageserver

import java.io.File
import java.net.URI
import java.nio.file.{Files, Paths}

import org.eclipse.lsp4j._
import org.eclipse.lsp4j.services.{LanguageClient, TextDocumentService}

import scala.collection.mutable.ListBuffer

/**
  * A KIV project written into a temporary folder, and a server whose client records the log.
  */
class TestProject(files: (String, String)*) {
  val dir: File = Files.createTempDirectory("kiv").toFile
  files.foreach { case (path, text) =>
    val file = new File(dir, path)
    // Creates the specs/<spec> folders, so didOpen's rule of three parent folders finds dir as the
    // project folder.
    file.getParentFile.mkdirs()
    Files.writeString(file.toPath, text)
  }
  val log = ListBuffer[String]()
  private val server = new KIVLanguageServer
  // connect sets the client in the KIVLanguageServer object, so each new TestProject sends all
  // later logging to its own buffer.
  server.connect(new LanguageClient {
    def logMessage(message: MessageParams): Unit = log += message.getMessage
    def telemetryEvent(obj: Any): Unit = ()
    def publishDiagnostics(diagnostics: PublishDiagnosticsParams): Unit = ()
    def showMessage(message: MessageParams): Unit = ()
    def showMessageRequest(request: ShowMessageRequestParams) = null
  })
  val service: TextDocumentService = server.getTextDocumentService

  def open(path: String): TextDocumentIdentifier = {
    val file = new File(dir, path)
    service.didOpen(new DidOpenTextDocumentParams(
      new TextDocumentItem(file.toURI.toString, "kiv", 1, Files.readString(file.toPath))))
    // The identifier uses the same URI string as the open, so the service's lookups match it.
    new TextDocumentIdentifier(file.toURI.toString)
  }

  def hover(doc: TextDocumentIdentifier, line: Int, column: Int): String =
    // Takes the markup side of the hover contents, which is the side the document's hover fills in
    // these tests.
    service.hover(new HoverParams(doc, new Position(line, column))).get.getContents.getRight.getValue

  /** "<path in the project> line:start-end" */
  def place(uri: String, range: Range): String = s"${dir.toPath.relativize(Paths.get(new URI(uri)))} ${span(range)}"

  def span(range: Range): String =
    // Shows only the start line, so it fits single-line ranges.
    s"${range.getStart.getLine}:${range.getStart.getCharacter}-${range.getEnd.getCharacter}"
}

object TestProject {
  /**
   * DefinitionReferencesTest expects nat to be reported as from library basic.
   */
  val devgraph: (String, String) = "devgraph" -> "nat library basic\nlist using nat\n"
  val nat: (String, String) = "specs/nat/specification" ->
    """nat = specification
      |  sorts nat;
      |  constants zero : nat;
      |  functions succ : nat -> nat;
      |            plus : nat * nat -> nat;
      |  procedures add#(nat, nat; nat);
      |  variables n, m, k : nat;
      |  axioms
      |    plus-zero : plus(n, zero) = n;
      |    plus-succ : plus(n, succ(m)) = succ(plus(n, m));
      |  declarations
      |    add#(n, m; k) { k := plus(n, m) };
      |end specification
      |""".stripMargin
  val list: (String, String) = "specs/list/specification" ->
    """list = enrich nat with
      |  sorts list;
      |  constants nil : list;
      |  functions len : list -> nat;
      |  axioms
      |    len-nil : len(nil) = zero;
      |end enrich
      |""".stripMargin
  /**
   * The lemmas use operations and variables of nat, and a procedure call to add#, so definition
   * can reach both specifications.
   */
  val sequents: (String, String) = "specs/list/sequents" ->
    """lemmas
      |  len-succ : succ(len(nil)) = plus(succ(zero), n);
      |  add-zero : <add#(n, zero; k)> k = n;
      |""".stripMargin
}
