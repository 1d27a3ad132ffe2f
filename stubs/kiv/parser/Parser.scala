// Stand-in for KIV (the theorem prover): parses the subset of KIV syntax in the README against a
// signature. An applied name must be an operation of the signature; a bare name is an operation when
// the signature has one, else a variable. A specification's own declarations join the signature.
package kiv.parser

import kiv.expr.{FunType, Op, TyCo, Xov}
import kiv.prog.{Proc, Proctype}
import kiv.signature.Sigentry

import scala.collection.mutable
import scala.collection.mutable.ListBuffer

object Parser {
  def parse_specification(text: String, sig: List[Sigentry]): PreSpec = new Parser(text, sig).specfile()
  def parse_lemmas(text: String, sig: List[Sigentry]): List[PreTheorem] = new Parser(text, sig).lemmafile()
}

class Parser(text: String, private var sig: List[Sigentry]) {
  private val terminals: Vector[Terminal] = {
    val lexer = new Lexer(text)
    Iterator.continually(lexer.nextToken()).takeWhile(_.getId != Terminals.EOF).toVector :+ lexer.nextToken()
  }
  private var index = 0
  private val keywords = ListBuffer[StringAndLocation]()
  private val sortuses = ListBuffer[PreTyCo]()
  private val sections = Set("sorts", "constants", "functions", "predicates", "procedures", "variables", "axioms",
                             "declarations")
  private val reserved = sections ++ Set("specification", "end", "enrich", "with", "asm", "lemmas", "contract", "used",
                                         "for", "variant", "assert")

  private def peek: Terminal = terminals(index)
  private def next(): Terminal = { val t = peek; index = (index + 1) min (terminals.length - 1); t }
  private def is(s: String): Boolean = peek.text == s
  private def accept(s: String): Boolean = is(s) && { next(); true }
  private def expect(s: String): Terminal = if (is(s)) next() else fail(s"'$s' expected")
  private def fail(message: String, loc: Location = peek.loc): Nothing =
    throw new IllegalArgumentException(s"parse error at line ${loc.line + 1}, column ${loc.column + 1}: $message")
  private def keyword(s: String): StringAndLocation = { val k = strloc(expect(s)); keywords += k; k }
  private def atId: Boolean = peek.getId == Terminals.ID && !reserved(peek.text)
  private def id(): Terminal = if (atId) next() else fail("identifier expected")
  private def strloc(t: Terminal) = StringAndLocation(t.text, t.loc)
  private def symloc(t: Terminal) = SymbolAndLocation(Symbol(t.text), t.loc)
  private def xov(t: Terminal) = PreXov(Symbol(t.text), Some(t.loc))
  private def sort(): TyCo = { val t = id(); sortuses += PreTyCo(symloc(t)); TyCo(Symbol(t.text)) }
  private def list[T](separator: String)(item: => T): List[T] = {
    val first = item
    if (accept(separator)) first :: list(separator)(item) else List(first)
  }
  private def many[T](item: => T): List[T] = if (atId) { val first = item; first :: many(item) } else Nil
  private def params[T](item: => T): (List[T], List[T]) = {
    expect("(")
    val ins = if (is(";") || is(")")) Nil else list(",")(item)
    val outs = if (accept(";")) list(",")(item) else Nil
    expect(")")
    (ins, outs)
  }
  private def atEnd[T](result: T): T = if (peek.getId == Terminals.EOF) result else fail("end of file expected")

  def specfile(): PreSpec = {
    id()
    expect("=")
    val kind = peek.text
    val used = if (kind == "enrich") { keyword("enrich"); val u = list(",")(strloc(id())); keyword("with"); u } else Nil
    if (kind == "asm") keyword("asm")
    if (kind != "enrich") keyword("specification")
    val machine = if (kind == "asm") Some(symloc(id())) else None
    val sortdefs = ListBuffer[PreSigTyCo]()
    val opdefs = ListBuffer[PreSigOp]()
    val procsigs = ListBuffer[PreSigProc]()
    val vardefs = ListBuffer[PreXov]()
    val theorems = ListBuffer[PreTheorem]()
    val decls = ListBuffer[PreDeclaration]()
    val symbols = mutable.Map[String, List[Sigentry]]()
    def declare(section: String, entries: List[Sigentry]): Unit = {
      symbols(section) = symbols.getOrElse(section, Nil) ++ entries
      sig = entries ++ sig
    }
    while (sections(peek.text)) keyword(peek.text).str match {
      case "sorts" =>
        val defs = list(",")(PreSigTyCo(symloc(id())))
        expect(";")
        sortdefs ++= defs
        declare("sorts", defs.map(d => TyCo(d.symloc.sym)))
      case section @ ("constants" | "functions" | "predicates") => opdefs ++= many {
        val name = symloc(id())
        expect(":")
        val args = list("*")(sort())
        val typ = if (accept("->")) FunType(args, sort())
                  else if (section == "predicates") FunType(args, TyCo(Symbol("bool")))
                  else args.head
        val domain = if (is("with")) { keyword("with"); Some(fma()) } else None
        expect(";")
        declare(section, List(Op(name.sym, typ)))
        PreSigOp(name, typ, domain)
      }
      case "procedures" => procsigs ++= many {
        val name = symloc(id())
        val (ins, outs) = params(sort())
        expect(";")
        declare("procedures", List(Proc(name.sym, Proctype(ins, outs))))
        PreSigProc(name, Proctype(ins, outs))
      }
      case "variables" => vardefs ++= many {
        val names = list(",")(id())
        expect(":")
        sort()
        expect(";")
        declare("variables", names.map(n => Xov(Symbol(n.text))))
        names.map(xov)
      }.flatten
      case "axioms" => theorems ++= many(theorem())
      case _ => decls ++= many {
        val name = id()
        val proc = sig.collectFirst { case p: Proc if p.procsym.name == name.text => p }
                      .getOrElse(fail(s"unknown procedure ${name.text}", name.loc))
        val (ins, outs) = params(xov(id()))
        expect("{")
        val body = prog()
        expect("}")
        expect(";")
        PreDeclaration(proc, name.loc, PreFma("procdecl", ins ++ outs :+ body))
      }
    }
    keyword("end")
    if (kind == "asm") keyword("asm")
    keyword(if (kind == "enrich") "enrich" else "specification")
    atEnd(PreSpec(kind, used, machine, keywords.toList, sortdefs.toList, sortuses.toList, opdefs.toList,
                  procsigs.toList, vardefs.toList, theorems.toList, decls.toList, symbols.toMap))
  }

  def lemmafile(): List[PreTheorem] = {
    expect("lemmas")
    atEnd(many(theorem()))
  }

  private def theorem(): PreTheorem = {
    val name = strloc(id())
    expect(":")
    val theoremKeywords = ListBuffer[StringAndLocation]()
    def keyword(s: String): Unit = theoremKeywords += strloc(expect(s))
    def usedfor(): List[StringAndLocation] = { keyword("used"); keyword("for"); expect(":"); list(",")(strloc(id())) }
    val contract = if (is("contract")) {
      keyword("contract")
      val spec = if (atId) Some(strloc(id())) else None
      expect(":")
      Some(spec)
    } else None
    val seq = sequent()
    expect(";")
    val theorem = contract.map(new PreContractTheorem(name, seq, _)).getOrElse(new PreSeqTheorem(name, seq))
    while (is("used") || is("variant") || peek.getId == Terminals.COMMENT) {
      if (peek.getId == Terminals.COMMENT) {
        val comment = next()
        theorem.comment = Some(StringAndLocation(comment.text.stripPrefix("comment:").stripSuffix(";"), comment.loc))
      } else {
        if (is("used")) theorem.preusedfors ++= usedfor()
        else {
          keyword("variant")
          val variant = strloc(id())
          theorem.prelemmavariants :+= PreLemmaVariant(variant, if (is("used")) usedfor() else Nil)
        }
        expect(";")
      }
    }
    theorem.keywordTokens = theoremKeywords.toList
    theorem
  }

  private def sequent(): PreSeq =
    if (accept("|-")) PreSeq(Nil, list(",")(fma()))
    else {
      val fmas = list(",")(fma())
      if (accept("|-")) PreSeq(fmas, list(",")(fma())) else PreSeq(Nil, fmas)
    }

  private def fma(): PreExpr = {
    val left = eq()
    val equiv = if (accept("<->")) PreFma("<->", List(left, eq())) else left
    if (accept("->")) PreFma("->", List(equiv, fma())) else equiv
  }

  private def eq(): PreExpr =
    if (accept("<")) { val p = prog(); expect(">"); PreFma("<>", List(p, eq())) }
    else if (accept("(")) { val f = fma(); expect(")"); f }
    else { val t = term(); if (accept("=")) PreFma("=", List(t, term())) else t }

  private def term(): PreExpr = {
    val name = id()
    val op = sig.collectFirst { case o: Op if o.opsym.name == name.text => PreOp(o, Some(name.loc)) }
    if (name.text.endsWith("#")) call(name)
    else if (accept("(")) {
      val args = list(",")(term())
      expect(")")
      PreAp(op.getOrElse(fail(s"unknown operation ${name.text}", name.loc)), args)
    }
    else op.map(PreAp(_, Nil)).getOrElse(xov(name))
  }

  private def call(name: Terminal): PreExpr = {
    val (ins, outs) = params(term())
    PreCall(symloc(name), ins ++ outs)
  }

  private def prog(): PreExpr = {
    val s = stmt()
    if (accept(";")) PreFma(";", List(s, prog())) else s
  }

  private def stmt(): PreExpr =
    if (is("assert")) {
      val keyword = next().loc
      val label = strloc(id())
      if (accept(":")) {
        val spec = strloc(id())
        expect(".")
        PreAssert(keyword, label, Some(spec), Some(strloc(id())))
      } else PreAssert(keyword, label, None, None)
    } else {
      val name = id()
      if (name.text.endsWith("#")) call(name)
      else { expect(":="); PreFma(":=", List(xov(name), term())) }
    }
}
