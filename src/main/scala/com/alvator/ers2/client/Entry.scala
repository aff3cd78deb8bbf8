/*
 * Named job value readable as a string, int or long.
 */
package com.alvator.ers2.client

trait Entry {
  val name: String
  def getString: String
  def getInt: Int
  def getLong: Long
}
