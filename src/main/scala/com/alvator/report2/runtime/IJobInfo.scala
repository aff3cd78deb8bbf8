package com.alvator.report2.runtime

/**
 * The figures of one job, read by name.
 */
trait IJobInfo {
  def getString(name: String): String
  def getInteger(name: String): Int
  def getLong(name: String): Long
  def getPropertyNames: Array[String]
}
