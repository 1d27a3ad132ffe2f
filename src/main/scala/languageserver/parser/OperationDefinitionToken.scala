/*
 * Wraps an operation signature definition as a highlightable token whose text and hover show the
 * name, the printed type and the optional domain.
 */
package languageserver.parser

import kiv.parser._
import kiv.printer.Prettyprint.xpp
import org.eclipse.lsp4j.MarkupContent

case class OperationDefinitionToken(opdef: PreSigOp) extends KIVToken {
  override val location: Location = opdef.symloc.loc
  override def stringPresentation: String = {
    // With no domain this is empty, so the result still ends in a space after the type.
    val domainStr = if (opdef.optdomain.isEmpty) "" else s" with  ${xpp(opdef.optdomain.get)}"
    s"${opdef.symloc.sym.name} : ${xpp(opdef.typ)} $domainStr"
  }
  override val canHighlight: Boolean = true
  /**
   * Uses and definitions match by symbol and type together, so two operations with the same name
   * but different types stay distinct.
   */
  override def isOccurrenceOf(token: KIVToken): Boolean = {
    token match {
      case t:OperationToken => t.op.opsym == opdef.opdefsym && t.op.typ == opdef.typ
      case t:OperationDefinitionToken => t.opdef.opdefsym == opdef.opdefsym && t.opdef.typ == opdef.typ
      case _ => false
    }
  }

  override def hoverContent: MarkupContent = {
    val contentStr = s"**Operation** &nbsp; " + this.stringPresentation
    new MarkupContent("markdown", contentStr)
  }
}
