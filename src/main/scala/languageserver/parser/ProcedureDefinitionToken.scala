/*
 * Wraps a procedure signature definition as a highlightable token, labelled Procedure in hover
 * markdown with its name and printed procedure type.
 */
package languageserver.parser

import kiv.parser.{Location, PreSigProc}
import kiv.printer.Prettyprint.xpp
import org.eclipse.lsp4j.MarkupContent

case class ProcedureDefinitionToken(procDef: PreSigProc) extends KIVToken {
  /**
   * The location must be defined; .get throws NoSuchElementException on None.
   */
  override val location: Location = procDef.location.get
  override val canHighlight: Boolean = true
  override def stringPresentation: String = s"${procDef.symloc.sym.name} : ${xpp(procDef.preproctype)}"
  override def isOccurrenceOf(token: KIVToken): Boolean = {
    token match {
      // Compared by symbol alone, so the procedure type plays no part in matching.
      case t:ProcedureToken => procDef.symloc.sym == t.preproc.proc.procsym
      case t:ProcedureDefinitionToken => procDef.symloc.sym == t.procDef.symloc.sym
      case _ => false
    }
  }

  override def hoverContent: MarkupContent = {
    val contentStr = s"**Procedure** &nbsp; " + this.stringPresentation
    new MarkupContent("markdown", contentStr)
  }
}
