package com.nortania.scalac

trait StdAttachments {
  this: Global ⇒

  /**
   * A member's type as cached earlier; a caller may attach it to the member's symbol.
   */
  case class CachedType(tpe: Type)
}
