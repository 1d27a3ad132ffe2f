// Stand-in for KIV (the theorem prover): loads a project's devgraph file and its specifications.
package kiv.fileio

import java.io.File
import java.nio.file.Files

import kiv.parser.Parser
import kiv.project.Devgraph
import kiv.signature.Sigentry
import kiv.spec.Spec

object GlobalFileDirNames {
  val specification_file_name = "specification"
}

object file {
  /**
   * Reads the devgraph file at path, one spec a line: `NAME [using NAME...] [library LIB]`, and
   * parses each `specs/NAME/specification` with the symbols of the specs it uses. Throws when the
   * file is missing or a specification does not parse.
   */
  def load_obj(unused: Option[Any], path: String): Any = {
    val lines = Files.readAllLines(new File(path).toPath).toArray.map(_.toString.trim.split("\\s+").toList)
    val entries = lines.filter(_.head.nonEmpty).map { words =>
      val (using, library) = words.tail.span(_ != "library")
      words.head -> (using.drop(1), library.drop(1).headOption)
    }.toMap
    val devgraph = new Devgraph(entries.map(e => e._1 -> e._2._1), entries.map(e => e._1 -> e._2._2))
    val specsDir = new File(new File(path).getAbsoluteFile.getParentFile, "specs")
    def load(name: String): Spec = devgraph.specs.getOrElse(name, {
      val sig = devgraph.devallusing(name).toList
        .flatMap(load(_).top_spec_symbols.productIterator.toList.flatMap(_.asInstanceOf[List[Sigentry]]))
      val specFile = new File(new File(specsDir, name), GlobalFileDirNames.specification_file_name)
      val spec = Parser.parse_specification(Files.readString(specFile.toPath), sig).toSpec
      devgraph.specs(name) = spec
      spec
    })
    entries.keys.foreach(load)
    devgraph
  }
}
