/*
 * Represents the defining occurrence of a label as a highlightable KIV token, taking its text and
 * location from a StringAndLocation and showing a markdown hover.
 */
package languageserver.parser

import kiv.parser._
import org.eclipse.lsp4j.MarkupContent

case class LabelDefToken(strloc: StringAndLocation) extends KIVToken {
  override val location: Location = strloc.loc
  override val canHighlight: Boolean = true
  override def stringPresentation: String = strloc.str
  /**
   * Definitions and references match on the label string, in both directions.
   */
  override def isOccurrenceOf(token: KIVToken): Boolean = {
    token match {
      case t:LabelDefToken => strloc.str == t.strloc.str
      case t:LabelRefToken => strloc.str == t.strloc.str
      // Tokens of any other kind never count, even if their text is equal.
      case _ => false
    }
  }
  override def hoverContent: MarkupContent = {
    val contentStr = s"**Label** &nbsp; " + this.stringPresentation
    new MarkupContent("markdown", contentStr)
  }
}
