/*
 * Collects the parts of assert annotations: spec names, theorem names, keyword locations and
 * labels. Theorem annotations are gathered from every expression of a theorem through the shared
 * assertions helper.
 */
package languageserver.util

import kiv.parser._

/**
 * Reads the annotations (`assert` statements) in the programs of declarations and theorems.
 */
object AssertionExtractor {
  private def assertions(theorem: PreTheorem): List[PreAssert] = theorem.getAllPreExprs.flatMap(_.getAllAssertions)

  def getAllAssertionSpecNamesFromDecl(decl: PreDeclaration): List[StringAndLocation] =
    // specname is optional, and flatMap skips annotations that have none.
    decl.preexpr.getAllAssertions.flatMap(_.specname)

  def getAllAssertionSpecNamesFromTheorem(theorem: PreTheorem): List[StringAndLocation] =
    assertions(theorem).flatMap(_.specname)

  def getAllTheoremNamesFromTheorems(theorems: List[PreTheorem]): List[StringAndLocation] =
    theorems.flatMap(assertions).flatMap(_.theoremname)

  def getAllAnnotationTokenLocsFromTheorem(theorem: PreTheorem): List[Location] = assertions(theorem).map(_.keyword)

  def getAllLabelsFromTheorem(theorem: PreTheorem): List[StringAndLocation] = assertions(theorem).map(_.label)
}
