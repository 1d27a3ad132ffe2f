/*
 * Represents a machine name as a KIV token, taking its location and text from a SymbolAndLocation.
 */
package languageserver.parser

import kiv.parser.{Location, SymbolAndLocation}
import org.eclipse.lsp4j.MarkupContent

/**
 * canHighlight and isOccurrenceOf are left to KIVToken's defaults.
 */
case class MachineNameToken(symloc: SymbolAndLocation) extends KIVToken {
  override val location: Location = symloc.loc
  override def stringPresentation: String = symloc.sym.name
  override def hoverContent: MarkupContent = {
    // For machine M1, the hover shows a bold Machine, a non-breaking space, then M1.
    val contentStr = s"**Machine** &nbsp; " + this.stringPresentation
    new MarkupContent("markdown", contentStr)
  }
}
