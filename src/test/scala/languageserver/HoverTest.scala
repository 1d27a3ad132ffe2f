/*
 * Checks the hover text at several positions and the opening of a specification in a folder
 * without a devgraph. It also checks the project's life cycle: a change is read, and the devgraph
 * is loaded again only after the folder's last document closes.
 */
package languageserver

import org.eclipse.lsp4j._
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class HoverTest {
  import TestProject._

  @Test def hoverShowsTheTokenAtThePosition(): Unit = {
    val project = new TestProject(devgraph, nat, list, sequents)
    val lemmas = project.open(sequents._1)
    assertEquals("**Operation** &nbsp; len : list -> nat", project.hover(lemmas, 1, 18))
    // Position 0,2 lies in the lemmas keyword, which yields the fallback text.
    assertEquals("*No hover information available.*", project.hover(lemmas, 0, 2))
    val spec = project.open(nat._1)
    assertEquals("**Sort** &nbsp; nat", project.hover(spec, 1, 9))
  }

  @Test def projectWithoutDevgraphStillOpensItsSpecification(): Unit = {
    val project = new TestProject(nat)
    val spec = project.open(nat._1)
    // The project logs this warning, and hover still works from the specification's own signature.
    assertTrue(project.log.exists(_.startsWith("WARNING: could not load devgraph")), project.log.mkString("\n"))
    assertEquals("**Operation** &nbsp; plus : nat * nat -> nat", project.hover(spec, 8, 17))
  }

  @Test def changesAreReadAndTheLastCloseDropsTheProject(): Unit = {
    val project = new TestProject(devgraph, nat, list, sequents)
    val lemmas = project.open(sequents._1)
    val spec = project.open(list._1)
    // The whole new text arrives as a single change, as full sync requires.
    project.service.didChange(new DidChangeTextDocumentParams(new VersionedTextDocumentIdentifier(lemmas.getUri, 2),
      List(new TextDocumentContentChangeEvent("lemmas\n  z : zero = n;\n")).asJava))
    assertEquals("**Operation** &nbsp; zero : nat", project.hover(lemmas, 1, 7))
    def devgraphLoads = project.log.count(_.startsWith("Loading devgraph"))
    project.service.didClose(new DidCloseTextDocumentParams(lemmas))
    project.open(sequents._1)
    // list's specification is still open, so the same project is reused and its devgraph is not
    // loaded again.
    assertEquals(1, devgraphLoads)
    List(lemmas, spec).foreach(doc => project.service.didClose(new DidCloseTextDocumentParams(doc)))
    project.open(sequents._1)
    // Both documents are closed, so the project was dropped, and reopening loads the devgraph a
    // second time.
    assertEquals(2, devgraphLoads)
  }
}
