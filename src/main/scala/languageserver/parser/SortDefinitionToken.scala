/*
 * Wraps a sort definition as a highlightable token shown under the Sort label in hover markdown.
 */
package languageserver.parser

import kiv.parser._
import org.eclipse.lsp4j.MarkupContent

case class SortDefinitionToken(tycodef: PreSigTyCo) extends KIVToken {
  override val location: Location = tycodef.symloc.loc
  override def stringPresentation: String = tycodef.symloc.sym.name
  override val canHighlight: Boolean = true
  override def isOccurrenceOf(token: KIVToken): Boolean = {
    token match {
      // Compares printed names only, so a sort use and its definition match when both read, say,
      // nat.
      case t@(_:SortToken | _:SortDefinitionToken) => this.stringPresentation == t.stringPresentation
      case _ => false
    }
  }
  override def hoverContent: MarkupContent = {
    val contentStr = s"**Sort** &nbsp; " + this.stringPresentation
    new MarkupContent("markdown", contentStr)
  }
}
