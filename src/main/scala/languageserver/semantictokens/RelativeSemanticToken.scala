package languageserver.semantictokens

/**
  * Represents a semantic token, but with the line and start character given relative to a previous token.
  */
case class RelativeSemanticToken(deltaLine: Int,
                                 deltaStartChar: Int,
                                 length: Int,
                                 tokenType: Int,
                                 tokenModifiers: Int) {}
