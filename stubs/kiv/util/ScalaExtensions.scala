// Stand-in for KIV (the theorem prover): its list helpers.
package kiv.util

import scala.reflect.ClassTag

object ScalaExtensions {
  implicit class ListExtensions[A](list: List[A]) {
    def filterType[T: ClassTag]: List[T] = list.collect { case t: T => t }
  }
}
