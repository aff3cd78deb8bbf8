/*
 * Supplies each mixing-in class with an SLF4J logger named after its runtime class, plus helpers
 * that turn any message value into a string before logging.
 */
package com.alvator.repclient

import org.slf4j._

object LoggingHelper {
  // Scala objects compile to classes named with a trailing "$"; log under the plain name
  def logName(cls: Class[_]): String = {
    val name = cls.getName
    if (name.endsWith("$"))
      // For example com.x.Foo$ becomes com.x.Foo.
      name.substring(0, name.length - 1)
    else
      name
  }
}

trait LoggingHelper {
  /**
   * Lazy, so the logger is looked up on first use, under the concrete class's name.
   */
  lazy val log: Logger = LoggerFactory.getLogger(LoggingHelper.logName(getClass))

  /**
   * String.valueOf logs a null message as the text null.
   */
  def error(message: => AnyRef) { log.error(String.valueOf(message)) }
  def error(message: => AnyRef, t: Throwable) { log.error(String.valueOf(message), t) }
  def warn(message: => AnyRef) { log.warn(String.valueOf(message)) }
  def info(message: => AnyRef) { log.info(String.valueOf(message)) }
  def debug(message: => AnyRef) { log.debug(String.valueOf(message)) }
}
