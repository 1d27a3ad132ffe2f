package languageserver.parser

import kiv.parser.Location
import org.eclipse.lsp4j.MarkupContent

/**
 * A piece of a KIV document that the editor can hover, highlight and colour.
 */
trait KIVToken {
  def location: Location
  def canHighlight: Boolean = false
  def stringPresentation: String
  /** True when token stands for the same thing as this token. */
  def isOccurrenceOf(token: KIVToken): Boolean = false
  def hoverContent: MarkupContent
}
