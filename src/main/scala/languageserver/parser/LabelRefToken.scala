/*
 * Represents a reference to a label as a highlightable KIV token; it mirrors LabelDefToken, so a
 * reference and its definition highlight each other.
 */
package languageserver.parser

import kiv.parser._
import org.eclipse.lsp4j.MarkupContent

/**
 * References and definitions match on the label string, in both directions.
 */
case class LabelRefToken(strloc: StringAndLocation) extends KIVToken {
  override val location: Location = strloc.loc
  override val canHighlight: Boolean = true
  override def stringPresentation: String = strloc.str
  override def isOccurrenceOf(token: KIVToken): Boolean = {
    token match {
      case t: LabelDefToken => strloc.str == t.strloc.str
      case t: LabelRefToken => strloc.str == t.strloc.str
      case _ => false
    }
  }
  override def hoverContent: MarkupContent = {
    // For label text loop, the hover renders as a bold Label, a non-breaking space, then loop.
    val contentStr = s"**Label** &nbsp; " + this.stringPresentation
    new MarkupContent("markdown", contentStr)
  }
}
