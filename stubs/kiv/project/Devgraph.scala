// Stand-in for KIV (the theorem prover): the development graph of a project, as file.load_obj reads it.
package kiv.project

import kiv.spec.Spec

import scala.collection.mutable

case class Devspec(libp: Boolean, libname: String)

class Devgraph(uses: Map[String, List[String]], libraries: Map[String, Option[String]]) {
  val specs: mutable.LinkedHashMap[String, Spec] = mutable.LinkedHashMap()

  def getokdevspecs: List[(String, Spec)] = specs.toList

  def devget_spec(name: String): Devspec = Devspec(libraries(name).isDefined, libraries(name).getOrElse(""))

  /** The specs that name uses, directly or through others. */
  def devallusing(name: String): Set[String] = uses.getOrElse(name, Nil).toSet.flatMap((used: String) => devallusing(used) + used)

  def get_spec_dvg(name: String): Spec = specs(name)
}
