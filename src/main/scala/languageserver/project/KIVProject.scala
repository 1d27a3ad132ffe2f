package languageserver.project

import java.io.File
import java.net.URI

import kiv.signature.Sigentry
import kiv.spec.Spec

import scala.collection.mutable

import kiv.fileio.{GlobalFileDirNames, file}
import kiv.project.{Devgraph, Devspec}
import languageserver._
import languageserver.documents.KIVDocument

/**
  * Represents the user KIV project.
  * All the user code is located within this project.
  *
  * @param projectDir The project directory.
  */
class KIVProject(val projectDir: File) {

  val uri: URI = projectDir.toURI

  private val devgraphFile: File = new File(projectDir, "devgraph")
  private var projectDevgraph: Option[Devgraph] = None
  private val specsDir: File = new File(projectDir, "specs")

  /** The files of the project that are open in the current editor session */
  private val referencedProjectFiles: mutable.Set[URI] = mutable.HashSet()

  /** Is called when a document is opened. */
  def openDocument(doc: KIVDocument): Unit = {
    // Only documents whose project directory resolves to this project's URI are tracked; documents
    // of other projects are ignored here.
    if (doc.projectDir.toURI equals uri)
      referencedProjectFiles += doc.uri
  }

  /** Is called when a document is closed. */
  def closeDocument(doc: KIVDocument): Unit = {
    // Removal is unconditional, so closing an untracked document is a no-op.
    referencedProjectFiles -= doc.uri
  }

  /** Returns true if at least one document of this project is open. */
  def openDocumentsRemaining: Boolean = referencedProjectFiles.nonEmpty

  /** Loads the devgraph from disk into the memory. */
  def loadDevgraph(): Unit = synchronized {
    KIVLanguageServer.logInfoMessage(s"Loading devgraph of project '$projectDir'.")
    try {
      // A failed load is only logged, so projectDevgraph keeps whatever it held before: None, or
      // the previously loaded devgraph.
      val devgraph = file.load_obj(None, devgraphFile.getPath).asInstanceOf[Devgraph]
      projectDevgraph = Some(devgraph)
    }
    catch {
      case e: Exception =>
        KIVLanguageServer.logWarningMessage(s"WARNING: could not load devgraph of project '$projectDir'!")
    }
  }

  /** Fetches all specifications from the Devgraph. */
  def getDevgraphSpecs: List[(String, Spec)] = synchronized {
    // All devgraph queries return an empty result instead of throwing while no devgraph is loaded.
    if (projectDevgraph.isEmpty) {
      KIVLanguageServer.logWarningMessage(
        s"WARNING: Trying to fetch devgraph specs of project '$projectDir' but devgraph is not loaded!")
      return Nil
    }
    projectDevgraph.get.getokdevspecs
  }

  /** Fetches the library name for a specification (if it is a library). */
  def getLibraryNameForSpec(specName: String): Option[String] = synchronized {
    if (projectDevgraph.isEmpty) {
      KIVLanguageServer.logWarningMessage(
        s"WARNING: Trying to fetch library name for specification '$specName' of project '$projectDir' but devgraph is not loaded!")
      return None
    }

    val devspec = projectDevgraph.get.devget_spec(specName)
    if (devspec.libp) Some(devspec.libname)
    else None
  }

  /**
   * Builds specs/<specName>/<specification file name> without touching the devgraph or checking
   * that the file exists, so it needs no lock.
   */
  def getSpecificationFile(specName: String): File = {
    val theSpecDir = new File(specsDir, specName)
    new File(theSpecDir, GlobalFileDirNames.specification_file_name)
  }

  /** Maps all signature entries of the specification with the name specName and of the specifications it uses
    * to the name of the specification that defines them. */
  def getSignatureEntriesDefSpecs(specName: String): Map[Sigentry, String] = synchronized {
    if (projectDevgraph.isEmpty) {
      KIVLanguageServer.logWarningMessage(
        s"WARNING: Trying to fetch signature entries for specification '$specName' of project '$projectDir' but devgraph is not loaded!")
      return Map()
    }

    val dvg = projectDevgraph.get
    val allSubspecNames = dvg.devallusing(specName)
    val sigEntryMap = mutable.HashMap[Sigentry, String]()

    (allSubspecNames + specName).foreach(name => {
      val (sorts, consts, functs, preds, vars, procs, pfcts, pprds) =
        dvg.get_spec_dvg(name).top_spec_symbols
      // Variables (vars) are deliberately not mapped.
      val ops = consts ::: functs ::: preds ::: pfcts ::: pprds
      (sorts ::: ops ::: procs).foreach(sigEntry => sigEntryMap += (sigEntry -> name))
    })

    sigEntryMap.toMap
  }

}
