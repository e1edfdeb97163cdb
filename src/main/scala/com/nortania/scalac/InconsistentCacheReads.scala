/*
 * Defines one shared exception instance that is also an InvalidatedWorker; NoStackTrace skips
 * recording a stack trace.
 */
package com.nortania.scalac

import scala.util.control.NoStackTrace

case object InconsistentCacheReads extends Exception with InvalidatedWorker with NoStackTrace
