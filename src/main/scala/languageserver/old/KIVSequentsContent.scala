/*
 * Builds the position-keyed token tables used for syntax highlighting of a sequent or theorem
 * document. The constructor gathers every pre-expression from the theorems once and derives the
 * variables, operations and procedures from that list. The lazy maps turn these, together with
 * theorem-level strings such as names, variant names, flags, keywords, specification names and
 * labels, into tokens. Variable, specification, procedure and operation maps are grouped by line,
 * then keyed by column range. The other maps are keyed by range alone. The sort,
 * operation-definition and variable-definition maps are always empty.
 */
package languageserver.old

import kiv.parser._
import kiv.prog.Proc
import languageserver.parser.{SortDefinitionToken, SortToken, _}
import languageserver.util.AssertionExtractor
import kiv.expr.Xov

/**
  * Content class for the Sequent calculus initializer
  * This is used to provide the functions, that are required for Syntax highlighting
  * @param theoremlist List of all theorems in the document
  * @param procnameMap Map from procedure names to the procedures, is required, since it is not stored in the abstract syntax tree (only the name is)
  * @param specvars Variables declared in the specification
  */
//TODO: split off variable stuff into own class
class KIVSequentsContent(
    val theoremlist: List[PreTheorem],
    override val procnameMap: Map[String, Proc],
    override val specvars: List[Xov]
) extends KIVDocumentContent {

  /**
   * Computed once at construction, so the three lists below and every map built from them reuse
   * the same expression list.
   */
  private val listExpr             = getAllPreExprFromTheoremList(theoremlist)
  private val prexovs: List[PreAnyXov] = listExpr.flatMap(_.getAllPreAnyXov)
  private val preops: List[PreOp]      = listExpr.flatMap(_.getAllPreOp)
  private val preprocs: List[PreProc]  = listExpr.flatMap(_.getAllPreProc(procnameMap))

  /**
    * Abstract values from the KIVDocumentContent trait
    * These are implemented as lazy val, since lazy evaluation allows the values to reference each other upon initialization
    */

  def sortDefinitionMap: Map[Int, Map[Range, SortDefinitionToken]] = Map()

  /**
   * Returns a new empty map on each call, because this content records no sort tokens.
   */
  def sortMap: Map[Int, Map[Range, SortToken]] = Map()

  def opdefMap: Map[Range, PreSigOp]                     = Map()
  /**
   * No variable definitions are recorded here, so highlighting relies only on variableMap for
   * variables.
   */
  override lazy val variableDefinitionMap: Map[Int, Map[Range, PreXov]] = Map()

  override lazy val variableMap: Map[Int, Map[Range, VariableToken]] = {
    prexovs
      .map(
        prexov => {
          // The declared symbols are rebuilt from specvars for each variable, so the cost grows
          // with variables times declarations.
          val declaredXovPrefixSyms = specvars.map(x => x.prefixsym)
          // A variable without a location is not dropped. It is filed under ZeroLocation's line
          // and range, unlike procMap and preopMap, which skip such entries.
          val location              = prexov.location.getOrElse(ZeroLocation)
          val xovSym                = prexov.prefixsym
          val lowercaseXovSym       = Symbol(xovSym.name.toLowerCase())
          val token: VariableToken =
            // A variable counts as declared if either its symbol or its lower-cased symbol is
            // declared. For example, "X" matches a declared "x", but "x" does not match a declared
            // "X".
            if (
              !declaredXovPrefixSyms.contains(xovSym) &&
              !declaredXovPrefixSyms.contains(lowercaseXovSym)
            ) new UndeclaredVariableToken(prexov)
            else new DeclaredVariableToken(prexov)
          // Ranges end one past the last column. A variable at column 4 with length 3 covers 4
          // until 7, i.e. columns 4, 5 and 6. If two entries on one line share a range, toMap
          // keeps the last one.
          location.line -> (Range(location.column, location.column + location.length), token)
        }
      )
      .groupBy(_._1)
      .map { case (k, v) => (k, v.map(_._2).toMap) }
  }

  override lazy val keywordMap: Map[Range, StringAndLocation] = {
    val theoremKeywords: List[StringAndLocation] = theoremlist.flatMap(_.keywordTokens)
    // If two keywords give the same range, the later one in theorem order replaces the earlier
    // one.
    theoremKeywords.map(strloc => (strloc.loc.toRange, strloc)).toMap
  }

  override lazy val specificationMap: Map[Int, Map[Range, SpecificationNameToken]] = {
    // Specification names found in the theorems' annotations are grouped by line in the same way
    // as the variables.
    val annotationSpecs = getAllSpecNamesFromTheorems(theoremlist)
    annotationSpecs
      .map(strloc =>
        (
          strloc.loc.line,
          (
            Range(strloc.loc.column, strloc.loc.column + strloc.loc.length),
            new SpecificationNameToken(strloc)
        ))
      )
      .groupBy(_._1)
      .map { case (k, v) => (k, v.map(_._2).toMap) }
  }

  override lazy val theoremMap: Map[Range, StringAndLocation] = {
    val theoremNames =
      theoremlist.map(theorem => (theorem.theoremname.loc.toRange, theorem.theoremname))

    val variantNames = theoremlist.flatMap(
      theorem =>
        theorem.prelemmavariants
          .map(variant => (variant.variantName.loc.toRange, variant.variantName))
    )

    val annotationTheoremNames = AssertionExtractor.getAllTheoremNamesFromTheorems(theoremlist)
    val annotationNames        = annotationTheoremNames.map(name => (name.loc.toRange, name))
    (theoremNames ++ variantNames ++ annotationNames).toMap
  }

  override lazy val simplifierFlagsMap: Map[Range, StringAndLocation] = {
    val theoremFlags =
      theoremlist.flatMap(_.preusedfors.map(strloc => (strloc.loc.toRange, strloc)))

    val variantFlags = theoremlist.flatMap(
      theorem =>
        theorem.prelemmavariants.flatMap(
          variant => variant.variantFlags.map(flag => (flag.loc.toRange, flag))
      )
    )
    (theoremFlags ++ variantFlags).toMap
  }

  override lazy val procMap: Map[Int, Map[Range, ProcedureToken]] =
    preprocs
      .flatMap(preproc => {
        preproc.location match {
          case Some(location) =>
            Some(
              (
                location.line,
                (
                  Range(location.column, location.column + location.length),
                  new ProcedureToken(preproc)
                )
              )
            )
          // A procedure without a location is reported on standard output and left out of the map.
          case None =>
            println(s"Location from anyproc: $preproc is missing")
            None
        }
      })
      .groupBy(_._1)
      .map { case (k, v) => (k, v.map(_._2).toMap) }

  override lazy val annotationMap: Map[Range, Location] = {
    val annotationLocs = theoremlist.flatMap(theorem => {
      AssertionExtractor.getAllAnnotationTokenLocsFromTheorem(theorem)
    })
    annotationLocs.map(loc => (loc.toRange, loc)).toMap
  }

  override lazy val preopMap: Map[Int, Map[Range, OperationToken]] = {
    preops
      .flatMap(preop => {
        preop.location match {
          case Some(location) =>
            Some(
              (
                location.line,
                (
                  Range(location.column, location.column + location.length),
                  new OperationToken(preop)
                )
              )
            )
          // Operations without a location are dropped silently, unlike procedures.
          case None => None
        }
      })
      .groupBy(_._1)
      .map { case (k, v) => (k, v.map(_._2).toMap) }
  }

  override lazy val labelMap: Map[Range, StringAndLocation] = {
    val theoremAnnotationLabels =
      theoremlist.flatMap(AssertionExtractor.getAllLabelsFromTheorem(_))
    // Labels come only from annotations inside the theorems. At a duplicate range, the last label
    // wins.
    theoremAnnotationLabels
      .map(strloc => (strloc.loc.toRange, strloc))
      .toMap
  }

}
