/*
 * Adds the sketch-mode options to scalac's settings: the -Ysketch flag and the -Ysketch-late
 * choice of always or never.
 */
package com.nortania.scalac

/**
 * scalac's settings, with those of sketch mode.
 */
class Settings(errorFn: String ⇒ Unit) extends scala.tools.nsc.Settings(errorFn) {
  val YsketchLate = ChoiceSetting("-Ysketch-late", "when", "Whether sketch mode replaces member bodies.", List("always", "never"), "always")
  val Ysketch = BooleanSetting("-Ysketch", "Compile in sketch mode: member bodies become ???.")
}
