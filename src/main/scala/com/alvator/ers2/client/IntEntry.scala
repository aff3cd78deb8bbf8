/*
 * Entry holding an Int: the String and Int getters return it, while getLong throws
 * IllegalArgumentException.
 */
package com.alvator.ers2
package client

final case class IntEntry(name: String, content: Int) extends Entry {

  override def getString = content.toString

  override def getInt = content

  override def getLong: Long = throw new IllegalArgumentException("Expected type Int")
}
