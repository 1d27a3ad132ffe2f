/*
 * Represents a specification name as a KIV token, taking its text and location from a
 * StringAndLocation.
 */
package languageserver.parser

import kiv.parser.{Location, StringAndLocation}
import org.eclipse.lsp4j.MarkupContent

/**
 * canHighlight and isOccurrenceOf are left to KIVToken's defaults.
 */
case class SpecificationNameToken(strloc: StringAndLocation) extends KIVToken {
  override val location: Location = strloc.loc
  override def stringPresentation: String = strloc.str
  override def hoverContent: MarkupContent = {
    // Markdown renders the bold heading, and the non-breaking space keeps it apart from the name.
    val contentStr = s"**Specification** &nbsp; " + this.stringPresentation
    new MarkupContent("markdown", contentStr)
  }
}
