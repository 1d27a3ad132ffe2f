/*
 * Opens the shared sample project and checks definition and references through the service. Each
 * location is written as its path in the project plus line:start-end.
 */
package languageserver

import org.eclipse.lsp4j._
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class DefinitionReferencesTest {
  import TestProject._

  /**
   * Takes the Left list, since definition always answers with locations.
   */
  private def definition(project: TestProject, doc: TextDocumentIdentifier, line: Int, column: Int): List[String] =
    project.service.definition(new DefinitionParams(doc, new Position(line, column))).get.getLeft.asScala.toList
      .map(loc => project.place(loc.getUri, loc.getRange))

  @Test def definitionLandsInTheDefiningSpecification(): Unit = {
    val project = new TestProject(devgraph, nat, list, sequents)
    val lemmas = project.open(sequents._1)
    assertEquals(List("specs/nat/specification 8:4-13"), definition(project, lemmas, 1, 31))
    assertEquals(List("specs/nat/specification 11:4-8"), definition(project, lemmas, 2, 15))
    // Column 20 is the comma after n, where no token lies, so there is no definition.
    assertEquals(Nil, definition(project, lemmas, 2, 20))
    val listSpec = project.open(list._1)
    assertEquals(List("specs/nat/specification 1:8-11"), definition(project, listSpec, 3, 27))
    // The devgraph marks nat as from library basic, and definition logs this.
    assertTrue(project.log.contains("Specification 'nat' is from library 'basic'."), project.log.mkString("\n"))
  }

  @Test def referencesListThePlacesInEveryOpenDocumentOfTheProject(): Unit = {
    val project = new TestProject(devgraph, nat, list, sequents)
    val lemmas = project.open(sequents._1)
    project.open(nat._1)
    val references = project.service.references(new ReferenceParams(lemmas, new Position(1, 31), new ReferenceContext(true)))
      .get.asScala.toList.map(loc => project.place(loc.getUri, loc.getRange)).sorted
    assertEquals(List("specs/list/sequents 1:30-34", "specs/nat/specification 11:25-29", "specs/nat/specification 8:16-20",
                      "specs/nat/specification 9:16-20", "specs/nat/specification 9:40-44"), references)
  }
}
