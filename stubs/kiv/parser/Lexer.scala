// Stand-in for KIV (the theorem prover): locations and the lexer of the subset of KIV syntax in the README.
package kiv.parser

/** Line and column count from 0; position is the character offset in the file. */
case class Location(line: Int, column: Int, position: Int, length: Int) {
  def toRange: Range = Range(position, position + length)
}

object ZeroLocation extends Location(0, 0, 0, 0)

case class StringAndLocation(str: String, loc: Location)

case class SymbolAndLocation(sym: Symbol, loc: Location)

object Terminals {
  val EOF = 0
  val ID = 1
  val SYMBOL = 2
  /** `comment:` TEXT `;` of a theorem, read as one terminal. */
  val COMMENT = 3
}

case class Terminal(id: Int, text: String, loc: Location) {
  def getId: Int = id
  def getPosition: Int = loc.position
  def getLength: Int = loc.length
}

/** Splits a text into terminals; `;;` line comments and `(: ... :)` block comments are skipped. */
class Lexer(text: String) {
  private var pos = 0
  private var line = 0
  private var column = 0

  private def advanceTo(end: Int): Unit = while (pos < end) {
    if (text(pos) == '\n') { line += 1; column = 0 } else column += 1
    pos += 1
  }

  private def isIdChar(i: Int): Boolean =
    i < text.length && (text(i).isLetterOrDigit || "_#'".contains(text(i)))

  private def endOf(closing: String, from: Int): Int = text.indexOf(closing, from) match {
    case -1 => text.length
    case i => i + closing.length
  }

  def nextToken(): Terminal = {
    var skipped = true
    while (skipped) {
      if (pos < text.length && text(pos).isWhitespace) advanceTo(pos + 1)
      else if (text.startsWith(";;", pos)) advanceTo(endOf("\n", pos))
      else if (text.startsWith("(:", pos)) advanceTo(endOf(":)", pos + 2))
      else skipped = false
    }
    var end = pos
    val id =
      if (pos == text.length) Terminals.EOF
      else if (isIdChar(pos)) {
        while (isIdChar(end) || (text.startsWith("-", end) && isIdChar(end + 1))) end += 1
        if (text.substring(pos, end) == "comment" && text.startsWith(":", end)) {
          end = endOf(";", end)
          Terminals.COMMENT
        } else Terminals.ID
      } else {
        end += List("<->", "->", "|-", ":=").find(text.startsWith(_, pos)).map(_.length).getOrElse(1)
        Terminals.SYMBOL
      }
    val terminal = Terminal(id, text.substring(pos, end), Location(line, column, pos, end - pos))
    advanceTo(end)
    terminal
  }
}
