package com.nortania.scalac

import scala.collection.mutable
import scala.tools.nsc.io.AbstractFile

/**
 * The names of methods that are targets of super calls, by the source file that defines them.
 */
class PickleStore {
  private val superCallTargets = mutable.Map.empty[AbstractFile, Set[String]].withDefaultValue(Set.empty)

  def addMethodCallingSuper(file: AbstractFile, name: String): Unit =
    superCallTargets(file) += name

  def getMethodsCallingSuper(file: AbstractFile): Set[String] = superCallTargets(file)
}
