/*
 * Wraps a procedure use as a highlightable token showing its name and printed procedure type in
 * hover markdown.
 */
package languageserver.parser

import kiv.parser.{Location, PreProc}
import kiv.printer.Prettyprint.xpp
import org.eclipse.lsp4j.MarkupContent

case class ProcedureToken(preproc: PreProc) extends KIVToken {
  /**
   * Throws NoSuchElementException if the parser left the location empty.
   */
  override val location: Location = preproc.location.get
  override val canHighlight: Boolean = true
  override def stringPresentation: String = s"${preproc.proc.procsym.name} : ${xpp(preproc.proc.proctype)}"
  override def isOccurrenceOf(token: KIVToken): Boolean = {
    token match {
      // Only other ProcedureToken values with an equal proc match here.
      case t:ProcedureToken => preproc.proc == t.preproc.proc
      case _ => false
    }
  }

  override def hoverContent: MarkupContent = {
    val contentStr = s"**Procedure** &nbsp; " + this.stringPresentation
    new MarkupContent("markdown", contentStr)
  }
}
