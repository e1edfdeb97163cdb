package com.nortania.scalac

import org.slf4j.{Logger, LoggerFactory}

/**
 * What the compiler shares with whoever created it.
 */
class HydraContext(val sketchModeEnabled: Boolean) {
  val pickleStore = new PickleStore
  val logger: Logger = LoggerFactory.getLogger(classOf[HydraContext])
}
