/*
 * A plain exception type whose only field is its message.
 */
package languageserver.util

case class KIVLanguageServerException(message: String) extends Exception(message)
