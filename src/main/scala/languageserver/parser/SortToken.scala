/*
 * Wraps a sort reference as a highlightable token; its text is just the sort symbol's name.
 */
package languageserver.parser

import kiv.parser._
import org.eclipse.lsp4j.MarkupContent

case class SortToken(pretyco: PreTyCo) extends KIVToken {
  /**
   * Unlike the operation and procedure tokens, the location is read directly rather than from an
   * Option, so there is no .get that could throw.
   */
  override val location: Location = pretyco.pretycosymloc.loc
  override def stringPresentation: String = pretyco.pretycosymloc.sym.name
  override val canHighlight: Boolean = true
  override def isOccurrenceOf(token: KIVToken): Boolean = {
    token match {
      case t@(_:SortToken | _:SortDefinitionToken) => this.stringPresentation == t.stringPresentation
      case _ => false
    }
  }
  override def hoverContent: MarkupContent = {
    // &nbsp; is an HTML entity, rendered as a non-breaking space.
    val contentStr = s"**Sort** &nbsp; " + this.stringPresentation
    new MarkupContent("markdown", contentStr)
  }
}
