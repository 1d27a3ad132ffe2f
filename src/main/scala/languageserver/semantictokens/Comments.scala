/*
 * Finds where comments lie in a KIV source file, as locations that each cover one source line.
 * extractCommentTokens runs the lexer to EOF and treats any non-blank text between consecutive
 * tokens, or after the last one, as comment text. getKivCommentLocation handles a comment the
 * parser keeps as a string, restoring its "comment:" keyword and ";" terminator first. Both pass
 * the text and its absolute offset to multiLineCommentConvert, which uses the line end offsets to
 * split it per line.
 */
package languageserver.semantictokens

import kiv.parser.{Lexer, Location, StringAndLocation, Terminal, Terminals}

import scala.collection.mutable.ListBuffer

object Comments {
  def getKivCommentLocation(kivComment: StringAndLocation,
                            lines: Array[String],
                            lineEndPositions: Array[Int]): List[Location] = {
    // The keyword and semicolon are added back so that the measured length matches the text as
    // written in the file.
    val realCommentStr = "comment:" + kivComment.str + ";"
    multiLineCommentConvert(realCommentStr,
                            kivComment.loc.position,
                            lines,
                            lineEndPositions)
  }

  def extractCommentTokens(lexer: Lexer,
                           fileContent: String,
                           lines: Array[String],
                           lineEndPositions: Array[Int]): List[Location] = {
    var token: Terminal = null
    // Holds the offset just past the previous token, so the next substring is exactly the gap the
    // lexer skipped.
    var currentPos = 0
    val comments = ListBuffer[Location]()

    do {
      token = lexer.nextToken().asInstanceOf[Terminal]

      val potentialComment = fileContent.substring(currentPos, token.getPosition)
      if (!potentialComment.isBlank) {
        comments ++= multiLineCommentConvert(potentialComment,
                                             currentPos,
                                             lines,
                                             lineEndPositions)
      }

      // Setup for next iteration
      currentPos = token.getPosition + token.getLength
    } while (token.getId != Terminals.EOF)

    // There might be some whitespace or comments left at the end of the file
    val potentialFinalComment = fileContent.substring(currentPos)
    if (!potentialFinalComment.isBlank) {
      comments ++= multiLineCommentConvert(potentialFinalComment,
                                           currentPos,
                                           lines,
                                           lineEndPositions)
    }
    comments.toList
  }

  private def multiLineCommentConvert(potentialComment: String,
                                      potentialStartPos: Int,
                                      lines: Array[String],
                                      lineEndPositions: Array[Int]): List[Location] = {
    val commentLocations = ListBuffer[Location]()
    val leadingWhitespaces = potentialComment.length - potentialComment.stripLeading.length
    val absoluteStartPos = potentialStartPos + leadingWhitespaces
    val startLine = lineEndPositions.indexWhere(absoluteStartPos < _)
    val lineStartPos = if (startLine == 0) absoluteStartPos
                       else absoluteStartPos - lineEndPositions(startLine - 1)
    val trimmedLength = potentialComment.trim.length

    // The text is split only if it runs past the end of its start line.
    if (lineStartPos + trimmedLength > lines(startLine).length) {
      val comLines = potentialComment.trim.split("\\r?\\n")
      // The comment spans multiple lines
      if (!comLines.head.isBlank) {
        // The first piece starts at lineStartPos, because trim has already removed its
        // indentation.
        commentLocations += new Location(startLine,
                                         lineStartPos,
                                         0,
                                         comLines(0).trim.length)
      }

      for (cl <- 1 until comLines.length) {
        if (!comLines(cl).isBlank)
          // Later pieces begin at their own indentation, and blank lines are skipped but still
          // move the line index on.
          commentLocations += new Location(startLine + cl,
                                           comLines(cl).length - comLines(cl).stripLeading.length,
                                           0,
                                           comLines(cl).trim.length)
      }
    }
    else {
      commentLocations += new Location(startLine, lineStartPos, 0, trimmedLength)
    }

    commentLocations.toList
  }
}
