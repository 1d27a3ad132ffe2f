/*
 * Two document kinds parse their text against the document's signature and publish a content
 * object through updateSpecAnalyzer: specifications through parse_specification and sequents files
 * through parse_lemmas. Both build the procedure map and the list of variables in the same way.
 */
package languageserver.old

import kiv.expr.Xov
import kiv.parser.{Parser, PreSpec}
import kiv.prog.Proc
import kiv.signature.Sigentry
import kiv.spec.Spec
import kiv.util.ScalaExtensions.ListExtensions
import languageserver.documents.KIVDocument

/** A `specification` file: its own declarations join the signature of the document. */
class KIVSpecificationType extends KIVDocumentType {
  private var preSpec: Option[PreSpec] = None

  def parse(documentContent: String, doc: KIVDocument): Unit = {
    val sig = doc.signature
    val parsed = Parser.parse_specification(documentContent, sig)
    // The document's signature is extended with the file's own parsed symbols, so the spec's own
    // procedures and variables reach its content.
    val allSig = sig ++ parsed.symbols.values.flatten
    updateSpecAnalyzer(new KIVSpecificationContent(parsed, KIVDocumentTypes.procnameMap(allSig), allSig.filterType[Xov]))
    // Set only after the content is updated. A parse that throws leaves both the content and
    // preSpec at their previous values.
    preSpec = Some(parsed)
  }

  def getSpec: Option[Spec] = preSpec.map(_.toSpec)
  def getPreSpec: Option[PreSpec] = preSpec
}

/** A `sequents` file: the lemmas of a specification. */
class KIVSequentsType extends KIVDocumentType {
  def parse(documentContent: String, doc: KIVDocument): Unit = {
    val sig = doc.signature
    val theorems = Parser.parse_lemmas(documentContent, sig)
    updateSpecAnalyzer(new KIVSequentsContent(theorems, KIVDocumentTypes.procnameMap(sig), sig.filterType[Xov]))
  }

  def getSpec: Option[Spec] = None
  def getPreSpec: Option[PreSpec] = None
}

object KIVDocumentTypes {
  /**
   * When two procedures share a name, toMap keeps the later one.
   */
  def procnameMap(sig: List[Sigentry]): Map[String, Proc] = sig.filterType[Proc].map(p => p.procsym.name -> p).toMap
}
