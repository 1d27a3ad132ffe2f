// Stand-in for KIV (the theorem prover): procedures and their types.
package kiv.prog

import kiv.expr.Type
import kiv.signature.Sigentry

case class Proctype(ins: List[Type], outs: List[Type])

case class Proc(procsym: Symbol, proctype: Proctype) extends Sigentry
