/*
 * Tags a variable as declared; all other behaviour is inherited from VariableToken.
 */
package languageserver.parser

import kiv.parser.PreAnyXov

case class DeclaredVariableToken(_prexov: PreAnyXov) extends VariableToken(_prexov)
