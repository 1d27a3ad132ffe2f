// Stand-in for KIV (the theorem prover): expressions, types, operations and variables.
package kiv.expr

import kiv.parser.PreFma
import kiv.signature.Sigentry

trait Expr {
  def ops_of_expr: List[Op]
}

trait Type

case class TyCo(sortsym: Symbol) extends Type with Sigentry

case class FunType(args: List[Type], res: Type) extends Type

case class Op(opsym: Symbol, typ: Type) extends Sigentry

case class Xov(xovsym: Symbol) extends Sigentry {
  def prefixsym: Symbol = Xov.prefix(xovsym)
}

object Xov {
  /** The name less its trailing digits and primes. */
  def prefix(sym: Symbol): Symbol = Symbol(sym.name.reverse.dropWhile(c => c.isDigit || c == '\'').reverse)
}

object FormulaPattern {
  class Pattern(connective: String) {
    def unapply(expr: Expr): Option[(Expr, Expr)] = expr match {
      case PreFma(c, List(lhs, rhs)) if c == connective => Some((lhs, rhs))
      case _ => None
    }
  }
  object Equiv extends Pattern("<->")
  object Equal extends Pattern("=")
  object Imp extends Pattern("->")
}
