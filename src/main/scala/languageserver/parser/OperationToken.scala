/*
 * Wraps an operation use as a highlightable token, showing its name and printed type in hover
 * markdown.
 */
package languageserver.parser

import kiv.parser._
import kiv.printer.Prettyprint.xpp
import org.eclipse.lsp4j.MarkupContent

case class OperationToken(op: PreOp) extends KIVToken {
  /**
   * Needs a parsed location; .get throws NoSuchElementException when it is None.
   */
  override val location: Location = op.location.get
  override def stringPresentation: String = s"${op.opsym.name} : ${xpp(op.typ)}"
  override val canHighlight: Boolean = true

  override def isOccurrenceOf(token: KIVToken): Boolean = {
    token match {
      // Two uses compare the whole underlying op, while a use and a definition compare only symbol
      // and type.
      case t:OperationToken => op.op == t.op.op
      case t:OperationDefinitionToken => op.op.opsym == t.opdef.opdefsym && op.op.typ == t.opdef.typ
      case _ => false
    }
  }

  override def hoverContent: MarkupContent = {
    val contentStr = s"**Operation** &nbsp; " + this.stringPresentation
    new MarkupContent("markdown", contentStr)
  }
}
