package languageserver.providers

import languageserver.documents.KIVDocument
import languageserver.util.KIVLanguageServerException
import org.eclipse.lsp4j._

/**
  * Provides the hover information for a KIV source file.
  */
trait HoverProvider {
  // Can only be mixed into a KIVDocument, which supplies the tokens, uri and position lookup.
  this: KIVDocument =>

  /**
    * Returns the hover information for the token at the given position.
    */
  def getHoverContent(position: Position): MarkupContent = {
    buildKIVTokens()
    // An empty token list after building is treated as an internal error rather than as "no
    // hover".
    if (kivTokensPerLine.isEmpty) {
      throw KIVLanguageServerException(
        s"INTERNAL ERROR: token information of document '$uri' was not initialized properly!")
    }

    val matchingToken = findEntryAtPosition(position)
    // A position with no token gets the shared placeholder text instead of null.
    if (matchingToken.isEmpty) return HoverProvider.noHoverContent

    matchingToken.get.hoverContent
  }
}

object HoverProvider {
  val noHoverContent =
    new MarkupContent("markdown", "*No hover information available.*")
}
