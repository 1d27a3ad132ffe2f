/*
 * Base for document kinds, whose subclasses implement parsing and the spec getters. The getters
 * delegate to the content installed by updateSpecAnalyzer.
 */
package languageserver.old

import kiv.parser._
import kiv.spec.Spec
import languageserver.documents.KIVDocument
import languageserver.parser._

abstract class KIVDocumentType {
  /**
   * Starts as null, so updateSpecAnalyzer must run before any getter that reads content.
   */
  var content : KIVDocumentContent = _
  def parse(documentContent: String, doc: KIVDocument) : Unit
  def getSpec: Option[Spec]
  def getPreSpec: Option[PreSpec]

  def updateSpecAnalyzer(docContent : KIVDocumentContent): Unit = {
    content = docContent
  }


  def getTokenMap: Map[Int, Map[Range, KIVToken]] = content.tokenMap

  def getVarDefList: List[PreXov] = content.variableDefinitionMap.values.toList.flatten.map(x => x._2)
  def getSortDefList: List[PreSigTyCo] = content.sortDefinitionMap.values.toList.flatten.map(x => x._2.tycodef)
  def getVarList: List[PreAnyXov] = content.variableMap.values.toList.flatten.map(x => x._2.preXov)
  def getOpDefList: List[PreOp] = content.preopMap.values.toList.flatten.map(x => x._2.op)

}
