/*
 * A KIVDocument parsed by its own KIVSpecificationType. This lets definition parse a specification
 * file read from disk, and each getter forwards to that parser's last result.
 */
package languageserver.documents

import java.net.URI

import kiv.parser.{PreSigTyCo, PreSpec}
import kiv.spec.Spec
import languageserver.old.KIVSpecificationType
import languageserver.project.KIVProject

/**
  * A `specification` file; the getters answer what the last buildKIVTokens parsed.
  */
class KIVSpecification(uri: URI, project: KIVProject, specName: String, text: String)
  extends KIVDocument(uri, project, specName, text, new KIVSpecificationType) {

  def getTheSpec: Option[Spec] = docType.getSpec
  def getThePreSpec: Option[PreSpec] = docType.getPreSpec
  def getSortDefList: List[PreSigTyCo] = docType.getSortDefList
}
