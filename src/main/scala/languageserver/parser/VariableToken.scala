package languageserver.parser

import kiv.parser.{Location, PreAnyXov, ZeroLocation}
import org.eclipse.lsp4j.MarkupContent

/**
 * A variable without a location is placed at ZeroLocation. Every variable token of the same symbol
 * is an occurrence, declared or not.
 */
abstract class VariableToken(val preXov: PreAnyXov) extends KIVToken {
  override val location: Location = preXov.location.getOrElse(ZeroLocation)
  override val canHighlight: Boolean = true
  override def stringPresentation: String = preXov.xovsym.name
  override def isOccurrenceOf(token: KIVToken): Boolean = {
    token match {
      case t: VariableToken => preXov.xovsym == t.preXov.xovsym
      case _ => false
    }
  }
  override def hoverContent: MarkupContent = {
    val contentStr = s"**Variable** &nbsp; " + this.stringPresentation
    new MarkupContent("markdown", contentStr)
  }
}
