/*
 * Entry holding a String, returned by getString; getInt and getLong throw IllegalArgumentException
 * instead of parsing it.
 */
package com.alvator.ers2
package client

final case class StringEntry(name: String, content: String) extends Entry {

  override def getString = content

  override def getInt: Int = throw new IllegalArgumentException("Expected type String")

  override def getLong: Long = throw new IllegalArgumentException("Expected type String")
}
