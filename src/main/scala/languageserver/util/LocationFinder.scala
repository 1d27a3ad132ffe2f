/*
 * Finds the source location where a procedure, type constructor or operation is defined in a KIV
 * specification, and gives None for any other object or when nothing matches. Procedures are
 * looked up in the declarations of the parsed spec, sorts in its sort definition list, and
 * operations in the sequent theorems of its pre-spec.
 */
package languageserver.util

import kiv.expr.{Op, TyCo}
import kiv.parser._
import kiv.prog.Proc
import kiv.spec.{ASMSpec4, BasicSpec3, ComplexSpec4, DataASMSpec7, EnrichedSpec4, GenSpec4}
import kiv.util.ScalaExtensions.ListExtensions
import languageserver.documents._

trait LocationFinder {

  def findDefinitionLocation(kivSpec: KIVSpecification, obj: Object): Option[Location] = obj match {
    case proc: Proc => findDefinitionLocation(kivSpec, proc)
    case tyco: TyCo => findDefinitionLocation(kivSpec, tyco)
    case op: Op => findDefinitionLocation(kivSpec, op)
    case _ => None
  }

  private def findDefinitionLocation(kivSpec: KIVSpecification, proc: Proc): Option[Location] = {
    val spec = kivSpec.getTheSpec.getOrElse(return None)
    spec match {
      // Only these spec kinds are searched; any other spec kind yields None.
      case _: BasicSpec3 | _: EnrichedSpec4 | _: GenSpec4 | _: ASMSpec4 | _: DataASMSpec7 | _: ComplexSpec4 =>
        // Declarations with a null location are skipped, so the first located declaration of the
        // procedure wins.
        val matchingDecl = spec.decllist.find(decl => decl.declproc == proc && decl.location != null)
        matchingDecl.map(_.location)
      case _ => None
    }
  }

  private def findDefinitionLocation(kivSpec: KIVSpecification, tyco: TyCo): Option[Location] = {
    val matchingSortDef = kivSpec.getSortDefList.find(_.symloc.sym == tyco.sortsym)
    matchingSortDef.flatMap(_.location)
  }

  private def findDefinitionLocation(kivSpec: KIVSpecification, op: Op): Option[Location] = {
    val preSpec = kivSpec.getThePreSpec.getOrElse(return None)

    val seqtheorems: List[PreSeqTheorem] = preSpec.allPreTheorems.filterType[PreSeqTheorem]

    // The preferred theorem has exactly one succedent formula whose left side mentions the op, as
    // in f(x) = e for f.
    val goodMatchingTheorem = seqtheorems.find(theorem => theorem.theoremseq.suc match {
      case definition :: Nil =>
        val defLhsOpt = definition match {
          case kiv.expr.FormulaPattern.Equiv(lhs, _) => Some(lhs)
          case kiv.expr.FormulaPattern.Equal(lhs, _) => Some(lhs)
          case kiv.expr.FormulaPattern.Imp(_, kiv.expr.FormulaPattern.Equiv(lhs, _)) => Some(lhs)
          case _ => None
        }
        defLhsOpt.exists(_.ops_of_expr.contains(op))
      case _ => false
    })

    // Try to find a theorem that at least contains the op anywhere in the succedent
    val matchingTheorem = goodMatchingTheorem.orElse(seqtheorems.find(_.theoremseq.suc.flatMap(_.ops_of_expr).contains(op)))

    // The result points at the theorem's name, not at the formula.
    matchingTheorem.map(_.theoremname.loc)
  }

}
