/*
 * Entry holding a Long: the String and Long getters return it, while getInt throws
 * IllegalArgumentException.
 */
package com.alvator.ers2
package client

final case class LongEntry(name: String, content: Long) extends Entry {

  override def getString = content.toString

  override def getInt: Int = throw new IllegalArgumentException("Expected type Long")

  override def getLong = content
}
