/*
 * Models a tree of text ranges in which each node has inclusive start and end offsets, line and
 * column positions, and a list of integer links. Callers build the tree with addChild and must set
 * parent themselves, because addChild does not. getContext walks down to the innermost node
 * covering an offset. getLink joins the links of every node from the root down to this one.
 */
package kiv.communication

import kiv.parser.{Location, ZeroLocation}

import scala.collection.mutable

object ContextNode {
  def printChildren(childs: List[ContextNode]): String = childs.foldLeft("")((res, child) => res + child.printCtree())
  /**
   * Both bounds are -1, which is_empty checks for, so to_loc and to_endloc of this node return
   * ZeroLocation.
   */
  def generateEmptyContext(ln : List[Int] = List()) = new ContextNode(-1,-1, ln)
}

//start and end are both inclusive
class ContextNode(val start: Int, var end: Int, val link: List[Int] = List()) {
  var startLine: Int = 0
  var startColumn: Int = 0
  var endLine: Int = 0
  var endColumn: Int = 0
  var parent: ContextNode = null
  val children = mutable.ListBuffer[ContextNode]()

  def to_loc: Location = {
    if(is_empty) ZeroLocation
    else Location(startLine, startColumn, start, getLength)
  }

  def to_endloc: Location = {
    if(is_empty) ZeroLocation
    else Location(endLine, endColumn, end, 0)
  }

  /**
   * Testing either bound is enough, because an unset or empty node carries -1.
   */
  def is_empty: Boolean = start == -1 || end == -1

  def contains(index: Int): Boolean  = start <= index && index <= end
  def contains(index1: Int, index2: Int): Boolean  = contains(index1) && contains(index2)
  def contains(ctx: ContextNode):Boolean = contains(ctx.start,ctx.end)

  /**
   * Both bounds count, so start 3 and end 5 give a length of 3.
   */
  def getLength: Int = end - start + 1

  def addChild(child: ContextNode): Unit = children += child

  override def toString(): String = {
    "[start: " + start + ", end: " + end + ", link: " + link + "]"
  }

  /**
   * The copy holds the same child objects rather than copies of them, and those children still
   * point to the original node as their parent.
   */
  def copyWithNewLink(ln : List[Int], par : ContextNode = parent) : ContextNode = {
    val result = new ContextNode(this.start, this.end, ln)
    result.startLine = this.startLine
    result.startColumn = this.startColumn
    result.endLine = this.endLine
    result.endColumn = this.endColumn
    result.parent = par
    children.foreach(child => result.children.append(child))
    result
  }

  /**
   * Searches depth-first, and the first child in insertion order that covers pos wins. For a root
   * [0,10] with child [2,5], pos 3 returns the child, pos 7 returns the root and pos 11 returns
   * null.
   */
  def getContext(pos: Int) : ContextNode = {
    if(!contains(pos)) null
    else {
      children.foreach(child => {
        val maybe: ContextNode = child.getContext(pos)
        if (maybe != null) return maybe
      })
      this
    }
  }

  def printLink(): String = link.mkString(" ")

  def getRawLink : List[Int] = link

  /**
   * A parent with an empty link string is skipped so no leading space appears. A parent link of "1
   * 2" and an own link of List(3) give "1 2 3".
   */
  def getLink : String = {
    if(parent == null) printLink()
    else {
      val parLink = parent.getLink
      if(parLink == "") printLink()
      else parLink + " " + printLink()
    }
  }

  def printCtree(): String = "[" + start + "  " + end + " <" + printLink() + ">{"+ContextNode.printChildren(children.toList) + "}]"
}
