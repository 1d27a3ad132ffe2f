/*
 * Checks document highlights and the encoded semantic tokens. The helper decodes LSP's relative
 * integers back into absolute tuples, so the expectations read as positions.
 */
package languageserver

import org.eclipse.lsp4j._
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class HighlightSemanticTokensTest {
  import TestProject._

  private def highlights(project: TestProject, doc: TextDocumentIdentifier, line: Int, column: Int): List[String] =
    project.service.documentHighlight(new DocumentHighlightParams(doc, new Position(line, column))).get.asScala.toList
      .map(highlight => project.span(highlight.getRange)).sorted

  /** (line, column, length, type, modifiers) of each token */
  private def semanticTokens(project: TestProject, doc: TextDocumentIdentifier): List[(Int, Int, Int, Int, Int)] =
    project.service.semanticTokensFull(new SemanticTokensParams(doc)).get.getData.asScala.toList.map(_.toInt).grouped(5)
      .foldLeft(List[(Int, Int, Int, Int, Int)]()) { case (decoded, List(deltaLine, deltaColumn, length, tokenType, modifiers)) =>
        val (line, column) = decoded.headOption.map(token => (token._1, token._2)).getOrElse((0, 0))
        (line + deltaLine, if (deltaLine == 0) column + deltaColumn else deltaColumn, length, tokenType, modifiers) :: decoded
      }.reverse

  @Test def highlightAnswersEveryPlaceOfAVariableAndOfASort(): Unit = {
    val project = new TestProject(devgraph, nat, list, sequents)
    val natSpec = project.open(nat._1)
    assertEquals(List("11:30-31", "11:9-10", "8:21-22", "8:32-33", "9:21-22", "9:45-46"), highlights(project, natSpec, 8, 21))
    val listSpec = project.open(list._1)
    // Position 3,19 is the sort list. Its place in the sorts line is among the highlights.
    assertEquals(List("1:8-12", "2:18-22", "3:18-22"), highlights(project, listSpec, 3, 19))
  }

  @Test def semanticTokensOfASpecificationAndOfASequentsFile(): Unit = {
    val (keyword, comment, variable, sort, function, namespace, property, modifier, decorator, label) =
      (0, 1, 2, 3, 4, 6, 7, 8, 9, 10)
    // The bit values of the two modifiers.
    val (declaration, undeclared) = (1, 2)
    val project = new TestProject("devgraph" -> "s\n",
      "specs/s/specification" ->
        """s = specification ;; sorts
          |  sorts e;
          |  (: two
          |     lines :)
          |  functions f : e -> e;
          |  variables x : e;
          |  axioms
          |    ax : f(x) = x;
          |end specification
          |""".stripMargin,
      "specs/s/sequents" ->
        """lemmas
          |  l : <assert L : s.ax> f(y) = y;
          |  used for : simp;
          |  comment: note;
          |""".stripMargin)
    // (0,18,8) is the ";; sorts" line comment. The comment spanning two lines is split into
    // (2,2,6) and (3,5,8). The declaration bit marks e, f and x where they are declared.
    assertEquals(List((0, 4, 13, keyword, 0), (0, 18, 8, comment, 0), (1, 2, 5, keyword, 0), (1, 8, 1, sort, declaration),
                      (2, 2, 6, comment, 0), (3, 5, 8, comment, 0), (4, 2, 9, keyword, 0), (4, 12, 1, function, declaration),
                      (4, 16, 1, sort, 0), (4, 21, 1, sort, 0), (5, 2, 9, keyword, 0), (5, 12, 1, variable, declaration),
                      (5, 16, 1, sort, 0), (6, 2, 6, keyword, 0), (7, 4, 2, property, 0), (7, 9, 1, function, 0),
                      (7, 11, 1, variable, 0), (7, 16, 1, variable, 0), (8, 0, 3, keyword, 0), (8, 4, 13, keyword, 0)),
                 semanticTokens(project, project.open("specs/s/specification")))
    // Within the lemma, the assert keyword is a decorator, L is a label, s is a namespace and ax
    // is a property. y is marked undeclared, since no variable y is declared. The "comment: note;"
    // field becomes one comment.
    assertEquals(List((1, 2, 1, property, 0), (1, 7, 6, decorator, 0), (1, 14, 1, label, 0), (1, 18, 1, namespace, 0),
                      (1, 20, 2, property, 0), (1, 24, 1, function, 0), (1, 26, 1, variable, undeclared),
                      (1, 31, 1, variable, undeclared), (2, 2, 4, keyword, 0), (2, 7, 3, keyword, 0), (2, 13, 4, modifier, 0),
                      (3, 2, 14, comment, 0)),
                 semanticTokens(project, project.open("specs/s/sequents")))
  }
}
