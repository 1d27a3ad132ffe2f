// Stand-in for KIV (the theorem prover): the parse tree of the subset of KIV syntax in the README,
// with the locations of what was read.
package kiv.parser

import kiv.expr.{Expr, Op, TyCo, Type, Xov}
import kiv.prog.{Proc, Proctype}
import kiv.signature.Sigentry
import kiv.spec.{ASMSpec4, BasicSpec3, EnrichedSpec4, Spec}

trait PreAnyXov {
  def xovsym: Symbol
  def location: Option[Location]
  def prefixsym: Symbol = Xov.prefix(xovsym)
}

case class PreTyCo(pretycosymloc: SymbolAndLocation)

case class PreSigTyCo(symloc: SymbolAndLocation) {
  def location: Option[Location] = Some(symloc.loc)
}

case class PreSigOp(symloc: SymbolAndLocation, typ: Type, optdomain: Option[PreExpr]) {
  def opdefsym: Symbol = symloc.sym
}

case class PreSigProc(symloc: SymbolAndLocation, preproctype: Proctype) {
  def location: Option[Location] = Some(symloc.loc)
}

case class PreOp(op: Op, location: Option[Location]) {
  def opsym: Symbol = op.opsym
  def typ: Type = op.typ
}

case class PreProc(proc: Proc, location: Option[Location])

sealed abstract class PreExpr extends Expr {
  def parts: List[PreExpr]
  def getAllPreAnyXov: List[PreAnyXov] = parts.flatMap(_.getAllPreAnyXov)
  def getAllPreOp: List[PreOp] = parts.flatMap(_.getAllPreOp)
  /** Calls hold only the procedure's name, which procnameMap resolves. */
  def getAllPreProc(procnameMap: Map[String, Proc]): List[PreProc] = parts.flatMap(_.getAllPreProc(procnameMap))
  def getAllAssertions: List[PreAssert] = parts.flatMap(_.getAllAssertions)
  def ops_of_expr: List[Op] = getAllPreOp.map(_.op)
}

/** An operation, applied to its arguments (none for a constant). */
case class PreAp(preop: PreOp, parts: List[PreExpr]) extends PreExpr {
  override def getAllPreOp: List[PreOp] = preop :: super.getAllPreOp
}

case class PreXov(xovsym: Symbol, location: Option[Location]) extends PreExpr with PreAnyXov {
  def parts: List[PreExpr] = Nil
  override def getAllPreAnyXov: List[PreAnyXov] = List(this)
}

/** A connective ("=", "<->", "->", ":=", ";", "<>" for a box) over its parts. */
case class PreFma(connective: String, parts: List[PreExpr]) extends PreExpr

case class PreCall(name: SymbolAndLocation, parts: List[PreExpr]) extends PreExpr {
  override def getAllPreProc(procnameMap: Map[String, Proc]): List[PreProc] =
    procnameMap.get(name.sym.name).map(PreProc(_, Some(name.loc))).toList ++ super.getAllPreProc(procnameMap)
}

/** `assert label [: specname.theoremname]`; keyword is the location of `assert`. */
case class PreAssert(keyword: Location, label: StringAndLocation,
                     specname: Option[StringAndLocation], theoremname: Option[StringAndLocation]) extends PreExpr {
  def parts: List[PreExpr] = Nil
  override def getAllAssertions: List[PreAssert] = List(this)
}

case class PreSeq(ant: List[PreExpr], suc: List[PreExpr])

case class PreLemmaVariant(variantName: StringAndLocation, variantFlags: List[StringAndLocation])

class PreTheorem(val theoremname: StringAndLocation, val theoremseq: PreSeq) {
  var keywordTokens: List[StringAndLocation] = Nil
  var preusedfors: List[StringAndLocation] = Nil
  var prelemmavariants: List[PreLemmaVariant] = Nil
  var comment: Option[StringAndLocation] = None
  def getAllPreExprs: List[PreExpr] = theoremseq.ant ++ theoremseq.suc
}

class PreSeqTheorem(name: StringAndLocation, seq: PreSeq) extends PreTheorem(name, seq)

class PreContractTheorem(name: StringAndLocation, seq: PreSeq, val specname: Option[StringAndLocation])
  extends PreTheorem(name, seq)

/** A procedure declaration; preexpr holds its parameters and body. */
case class PreDeclaration(declproc: Proc, location: Location, preexpr: PreExpr)

/**
 * A parsed specification file. kind is "specification", "enrich" or "asm"; symbols holds the
 * signature entries it declares, per section name.
 */
case class PreSpec(kind: String, usedspecs: List[StringAndLocation], machinename: Option[SymbolAndLocation],
                   keywords: List[StringAndLocation], sortdefs: List[PreSigTyCo], sortuses: List[PreTyCo],
                   opdefs: List[PreSigOp], procsigs: List[PreSigProc], vardefs: List[PreXov],
                   allPreTheorems: List[PreTheorem], decls: List[PreDeclaration],
                   symbols: Map[String, List[Sigentry]]) {
  def toSpec: Spec = {
    def of[T](section: String): List[T] = symbols.getOrElse(section, Nil).asInstanceOf[List[T]]
    val top = (of[TyCo]("sorts"), of[Op]("constants"), of[Op]("functions"), of[Op]("predicates"),
               of[Xov]("variables"), of[Proc]("procedures"), Nil, Nil)
    kind match {
      case "enrich" => new EnrichedSpec4(decls, top)
      case "asm" => new ASMSpec4(decls, top)
      case _ => new BasicSpec3(decls, top)
    }
  }
}
