/*
 * Builds a small context tree by hand. It checks that getContext returns the deepest node whose
 * span holds a position, that it returns null outside the root, and that getLink joins the numbers
 * of a node's ancestors and its own.
 */
package kiv.communication

import kiv.parser.ZeroLocation
import org.junit.jupiter.api.Assertions.{assertEquals, assertNull, assertSame}
import org.junit.jupiter.api.Test

class ContextNodeTest {
  @Test def contextIsTheDeepestNodeAndLinksJoinTheAncestors(): Unit = {
    val root = new ContextNode(0, 20, List(1, 2))
    val first = new ContextNode(2, 10, List(3))
    val second = new ContextNode(5, 15, List(4))
    val deepest = new ContextNode(6, 8, List(5))
    List(first, second).foreach { child => child.parent = root; root.addChild(child) }
    deepest.parent = first
    first.addChild(deepest)

    assertSame(deepest, root.getContext(7))
    assertSame(first, root.getContext(9))
    assertSame(second, root.getContext(12))
    assertNull(root.getContext(21))
    assertEquals("1 2 3", first.getLink)
    assertEquals("1 2 3 5", deepest.getLink)
    assertEquals(ZeroLocation, ContextNode.generateEmptyContext().to_loc)
  }
}
