package com.nortania.scalac

/**
 * Marks a throwable that says the work of a worker no longer holds.
 */
trait InvalidatedWorker extends Throwable
