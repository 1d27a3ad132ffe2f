package languageserver.documents

import java.io.File
import java.net.URI

import kiv.signature.Sigentry
import languageserver.KIVLanguageServer
import languageserver.old.KIVDocumentType
import languageserver.parser._
import languageserver.project.KIVProject
import languageserver.providers.HoverProvider
import org.eclipse.lsp4j.Position

/**
  * An open file of a KIV project: the specification specName of project, with its current text.
  */
class KIVDocument(val uri: URI, val project: KIVProject, val specName: String, var text: String,
                  val docType: KIVDocumentType) extends HoverProvider {

  /** Line -> column range (end-exclusive) -> token; empty until buildKIVTokens parses the text. */
  var kivTokensPerLine: Map[Int, Map[Range, KIVToken]] = Map()

  def projectDir: File = project.projectDir

  /** The signature handed to the parser: the entries of the spec and of the specs it uses, and
    * the variables of the spec and of the specs that define those entries. */
  def signature: List[Sigentry] = {
    val defSpecs = project.getSignatureEntriesDefSpecs(specName)
    val varSpecs = defSpecs.values.toSet + specName
    defSpecs.keys.toList ++ project.getDevgraphSpecs.filter(spec => varSpecs(spec._1)).flatMap(_._2.top_spec_symbols._5)
  }

  /** Parses the text; a parse error is logged and leaves no tokens. */
  def buildKIVTokens(): Unit = {
    kivTokensPerLine = try {
      docType.parse(text, this)
      val content = docType.content
      val preSpec = docType.getPreSpec
      val labels = content.labelMap.values.toList.sortBy(_.loc.position).groupBy(_.str).values
        .flatMap(places => LabelDefToken(places.head) :: places.tail.map(LabelRefToken))
      val definitions: List[KIVToken] = content.opdefMap.values.toList.map(OperationDefinitionToken) ++
        preSpec.toList.flatMap(_.procsigs).map(ProcedureDefinitionToken) ++
        preSpec.flatMap(_.machinename).map(MachineNameToken) ++ labels
      definitions.foldLeft(docType.getTokenMap) { (tokens, token) =>
        val loc = token.location
        tokens.updated(loc.line, tokens.getOrElse(loc.line, Map()) + (Range(loc.column, loc.column + loc.length) -> token))
      }
    } catch {
      case e: Exception =>
        KIVLanguageServer.logWarningMessage(s"WARNING: could not parse '$uri': ${e.getMessage}")
        Map()
    }
  }

  def findEntryAtPosition(position: Position): Option[KIVToken] =
    kivTokensPerLine.getOrElse(position.getLine, Map()).collectFirst {
      case (range, token) if range.contains(position.getCharacter) => token
    }
}
