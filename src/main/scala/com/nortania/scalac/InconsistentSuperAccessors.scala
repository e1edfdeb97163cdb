/*
 * A singleton InvalidatedWorker exception that callers can match by identity, thrown without a
 * captured stack trace.
 */
package com.nortania.scalac

import scala.util.control.NoStackTrace

case object InconsistentSuperAccessors extends Exception with InvalidatedWorker with NoStackTrace
