package languageserver

import java.io.File
import java.net.URI
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletableFuture.completedFuture

import languageserver.documents.{KIVDocument, KIVSpecification}
import languageserver.old.KIVSequentsType
import languageserver.project.KIVProject
import languageserver.util.LocationFinder
import org.eclipse.lsp4j._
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
}
