// Stand-in for KIV (the theorem prover): specifications as the devgraph and the parser hand them on.
package kiv.spec

import kiv.expr.{Op, TyCo, Xov}
import kiv.parser.PreDeclaration
import kiv.prog.Proc

object Spec {
  /** sorts, constants, functions, predicates, variables, procedures, partial functions, partial predicates */
  type Symbols = (List[TyCo], List[Op], List[Op], List[Op], List[Xov], List[Proc], List[Op], List[Op])
}

abstract class Spec(val decllist: List[PreDeclaration], val top_spec_symbols: Spec.Symbols)

class BasicSpec3(decls: List[PreDeclaration], symbols: Spec.Symbols) extends Spec(decls, symbols)
class EnrichedSpec4(decls: List[PreDeclaration], symbols: Spec.Symbols) extends Spec(decls, symbols)
class ASMSpec4(decls: List[PreDeclaration], symbols: Spec.Symbols) extends Spec(decls, symbols)
class GenSpec4(decls: List[PreDeclaration], symbols: Spec.Symbols) extends Spec(decls, symbols)
class DataASMSpec7(decls: List[PreDeclaration], symbols: Spec.Symbols) extends Spec(decls, symbols)
class ComplexSpec4(decls: List[PreDeclaration], symbols: Spec.Symbols) extends Spec(decls, symbols)
