// Stand-in for KIV (the theorem prover): prints types and expressions as the subset writes them.
package kiv.printer

import kiv.expr.{FunType, TyCo}
import kiv.parser.{PreAp, PreFma, PreXov}
import kiv.prog.Proctype

object Prettyprint {
  def xpp(obj: Any): String = obj match {
    case TyCo(sortsym) => sortsym.name
    case FunType(args, res) => args.map(xpp).mkString(" * ") + " -> " + xpp(res)
    case Proctype(ins, outs) =>
      "(" + ins.map(xpp).mkString(", ") + (if (outs.isEmpty) "" else "; " + outs.map(xpp).mkString(", ")) + ")"
    case PreAp(preop, Nil) => preop.opsym.name
    case PreAp(preop, args) => preop.opsym.name + args.map(xpp).mkString("(", ", ", ")")
    case xov: PreXov => xov.xovsym.name
    case PreFma(connective, parts) => parts.map(xpp).mkString(s" $connective ")
    case other => other.toString
  }
}
