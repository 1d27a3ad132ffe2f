/*
 * Builds the token maps of a specification file. The sequents content is reused for the axioms,
 * and each map is overridden with the parts of the parsed PreSpec. The maps are lazy, so each is
 * computed on first use and stays with this content object until a new parse replaces it.
 */
package languageserver.old

import kiv.expr.Xov
import kiv.parser._
import kiv.prog.Proc
import languageserver.parser._

/**
  * Content class for a specification file: its axioms are the theorems, and the programs of its
  * declarations join their expressions.
  */
class KIVSpecificationContent(val preSpec: PreSpec, procnameMap: Map[String, Proc], specvars: List[Xov])
  extends KIVSequentsContent(preSpec.allPreTheorems, procnameMap, specvars) {

  override def getAllPreExprFromTheoremList(theoremlist: List[PreTheorem]): List[PreExpr] =
    // Adds the programs of the declarations, so tokens inside a procedure body such as k :=
    // plus(n, m) are found too.
    super.getAllPreExprFromTheoremList(theoremlist) ++ preSpec.decls.map(_.preexpr)

  private def byLine[T](items: List[T])(loc: T => Location): Map[Int, Map[Range, T]] =
    items.groupBy(loc(_).line).map { case (line, onLine) =>
      line -> onLine.map(item => Range(loc(item).column, loc(item).column + loc(item).length) -> item).toMap
    }

  override lazy val sortDefinitionMap: Map[Int, Map[Range, SortDefinitionToken]] =
    byLine(preSpec.sortdefs.map(SortDefinitionToken))(_.location)

  override lazy val sortMap: Map[Int, Map[Range, SortToken]] = byLine(preSpec.sortuses.map(SortToken))(_.location)

  override lazy val opdefMap: Map[Range, PreSigOp] = preSpec.opdefs.map(opdef => (opdef.symloc.loc.toRange, opdef)).toMap

  override lazy val variableDefinitionMap: Map[Int, Map[Range, PreXov]] =
    byLine(preSpec.vardefs)(_.location.getOrElse(ZeroLocation))

  override lazy val specificationMap: Map[Int, Map[Range, SpecificationNameToken]] = {
    // Spec names come from the used specs and from the assert annotations in the declarations and
    // theorems.
    val specNames = preSpec.usedspecs ++ getAllSpecNamesFromDecls(preSpec.decls) ++ getAllSpecNamesFromTheorems(theoremlist)
    byLine(specNames.map(SpecificationNameToken))(_.location)
  }

  override lazy val keywordMap: Map[Range, StringAndLocation] =
    (theoremlist.flatMap(_.keywordTokens) ++ preSpec.keywords).map(strloc => (strloc.loc.toRange, strloc)).toMap
}
