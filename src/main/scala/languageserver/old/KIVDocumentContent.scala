/*
 * Holds the token tables of one parsed document, mostly keyed by an Int and then by a text Range.
 * Implementations supply the abstract maps and override only the optional maps they fill. Two lazy
 * values are built once on first access: a merged token table and an index from variable symbol to
 * its locations. Lookups by signature entry and spec-name gathering from declarations and theorems
 * read these tables.
 */
package languageserver.old

import kiv.expr.{Op, Xov}
import kiv.parser._
import kiv.prog.Proc
import kiv.signature.Sigentry
import languageserver.parser._
import languageserver.util.AssertionExtractor

trait KIVDocumentContent {

  def variableDefinitionMap: Map[Int, Map[Range, PreXov]]
  def variableMap: Map[Int, Map[Range, VariableToken]]
  def specificationMap: Map[Int, Map[Range, SpecificationNameToken]]
  def sortDefinitionMap: Map[Int, Map[Range, SortDefinitionToken]]
  def sortMap: Map[Int, Map[Range, SortToken]]
  def opdefMap: Map[Range, PreSigOp]
  def preopMap: Map[Int, Map[Range, OperationToken]]
  def procMap: Map[Int, Map[Range, ProcedureToken]]
  def keywordMap: Map[Range, StringAndLocation]
  /**
   * These maps default to empty, so an implementation only overrides the ones its document type
   * produces.
   */
  def theoremMap: Map[Range, StringAndLocation] = Map()
  def simplifierFlagsMap: Map[Range, StringAndLocation] = Map()
  def invariantDefsMap: Map[Range, StringAndLocation] = Map()
  def invariantRefsMap: Map[Range, StringAndLocation] = Map()
  def annotationMap: Map[Range, Location] = Map()
  def labelMap: Map[Range, StringAndLocation] = Map()
  def procnameMap: Map[String, Proc]

  def specvars: List[Xov]

/// Convenience Methods
  def getVarDefList: List[PreXov] = variableDefinitionMap.values.toList.flatten.map(x => x._2)
  def getSortDefList: List[PreSigTyCo] = sortDefinitionMap.values.toList.flatten.map(x => x._2.tycodef)
  def getVarList: List[PreAnyXov] = variableMap.values.toList.flatten.map(x => x._2.preXov)
  def getOpDefList: List[PreOp] = preopMap.values.toList.flatten.map(x => x._2.op)

  /**
   * Because this is lazy, it reflects variableMap as it was on first access. Tokens are grouped by
   * symbol, and tokens without a location add nothing to their list.
   */
  lazy val xovLocationsMap: Map[Symbol, List[Location]] = {
    val variableTokens = variableMap.values.flatten.map(_._2)
    val preanyxovs = variableTokens.toList.map(_.preXov)
    preanyxovs.groupBy(_.xovsym).map(group => (group._1, group._2.flatMap(_.location)))
  }

  /**
   * When several maps share an outer key, ++ lets the later map replace entries with an equal
   * Range. If a Range r on key 4 exists in variableMap and in sortMap, the sortMap token is kept.
   * variableDefinitionMap, opdefMap and keywordMap are not merged.
   */
  lazy val tokenMap: Map[Int, Map[Range, KIVToken]] = {
    val tokenMap = collection.mutable.Map[Int, Map[Range, KIVToken]]()
    val mapsToMerge = List(variableMap, specificationMap, sortDefinitionMap, sortMap, preopMap, procMap)

    mapsToMerge.foreach(m => {
      m.foreach { entry =>
          val (line, submap) = entry
          if (!tokenMap.contains(line)) tokenMap(line) = submap
          else tokenMap(line) = tokenMap(line) ++ submap
        }
    })
    tokenMap.toMap
  }

  /**
   * Any entry that is not an Xov, Proc or Op yields an empty list.
   */
  def getLocationsFromSigentry(signature: Sigentry): List[Location] = signature match {
    case xov: Xov => getLocationsFromXov(xov)
    case anyproc : Proc => getLocationsFromAnyProc(anyproc)
    case op: Op => getLocationsFromOp(op)
    case _ => List()
  }

  private def getLocationsFromXov(xov: Xov) : List[Location] = xovLocationsMap.getOrElse(xov.xovsym, List())
  /**
   * Scans every procedure token and keeps those whose proc equals the argument by ==.
   */
  private def getLocationsFromAnyProc(anyproc : Proc) : List[Location] = procMap.values.toList.flatten
                                                                                 .filter(token => token._2.preproc.proc == anyproc)
                                                                                 .map(token => token._2.location)
  private def getLocationsFromOp(op: Op) : List[Location] = preopMap.values.toList.flatten
                                                                    .filter(token => token._2.op.op == op)
                                                                    .map(token => token._2.location)

  def getAllPreExprFromTheoremList(theoremlist : List[PreTheorem]) : List[PreExpr] = {
    theoremlist.flatMap(_.getAllPreExprs)
  }

  def getAllSpecNamesFromDecls(decls : List[PreDeclaration]) : List[StringAndLocation] =
    decls.flatMap(decl => AssertionExtractor.getAllAssertionSpecNamesFromDecl(decl))

  def getAllSpecNamesFromTheorems(theorems : List[PreTheorem]) : List[StringAndLocation] =
    theorems.flatMap(theo => getAllContractSpecNamesFromTheorem(theo) ++
                             AssertionExtractor.getAllAssertionSpecNamesFromTheorem(theo))

  /**
   * Only a contract theorem that has a spec name contributes; every other theorem adds nothing.
   */
  private def getAllContractSpecNamesFromTheorem(theorem : PreTheorem) : List[StringAndLocation] = theorem match {
    case contract: PreContractTheorem =>
      contract.specname match {
        case Some(spec) => List(spec)
        case _ => List()
      }
    case _ => List()
  }
}
