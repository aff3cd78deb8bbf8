/*
 * Defines a closed set of log messages that send themselves to a LoggingHelper at a fixed level,
 * either as is or prefixed as "context: msg". None logs nothing, ErrorCode builds its text from a
 * code and its arguments, and LogMessageList passes both calls to each element in order. merge
 * folds a sequence into one message by dropping None and splicing lists together.
 */
package com.alvator.repclient

sealed trait LogMessage extends Product with Serializable {
  def log(helper: LoggingHelper): Unit

  def log(context: String, helper: LoggingHelper): Unit

  def msg: String
}

object LogMessage {
  case object None extends LogMessage {
    val msg = ""

    def log(helper: LoggingHelper): Unit = {}

    def log(context: String, helper: LoggingHelper): Unit = {}

    override def toString: String = "LogMessage.None"
  }

  final case class Debug(msg: String) extends LogMessage {
    def log(helper: LoggingHelper) = helper.debug(msg)
    def log(context: String, helper: LoggingHelper) = helper.debug(s"$context: $msg")
  }

  final case class Info(msg: String) extends LogMessage {
    def log(helper: LoggingHelper) = helper.info(msg)
    def log(context: String, helper: LoggingHelper) = helper.info(s"$context: $msg")
  }

  final case class Warn(msg: String) extends LogMessage {
    def log(helper: LoggingHelper) = helper.warn(msg)
    def log(context: String, helper: LoggingHelper) = helper.warn(s"$context: $msg")
  }

  final case class Error(msg: String) extends LogMessage {
    def log(helper: LoggingHelper): Unit = helper.error(msg)
    def log(context: String, helper: LoggingHelper) = helper.error(s"$context: $msg")
  }

  final case class ErrorEx(msg: String, ex: Throwable) extends LogMessage {
    def log(helper: LoggingHelper) = helper.error(msg, ex)
    def log(context: String, helper: LoggingHelper) = helper.error(s"$context: $msg", ex)
  }

  final case class ErrorCode(code: Int, args: Any*) extends LogMessage {
    /**
     * Built on first use, for example ErrorCode(42, "a", 7) gives "42[a,7]", and with no arguments
     * it gives "42[]".
     */
    lazy val msg: String = s"$code${args.mkString("[", ",", "]")}"
    def log(helper: LoggingHelper) = helper.error(msg)
    def log(context: String, helper: LoggingHelper) = helper.error(s"$context: $msg")
  }

  final case class LogMessageList(logs: List[LogMessage]) extends LogMessage {
    def log(helper: LoggingHelper): Unit = logs.foreach(_.log(helper))

    def log(context: String, helper: LoggingHelper): Unit = logs.foreach(_.log(context, helper))

    /**
     * Each element's text goes on its own line, so a None element placed directly in the list
     * gives an empty line.
     */
    def msg: String = logs.map(_.msg).mkString("\n")
  }

  // Combines the messages into one, skipping None and flattening nested lists
  def merge(ms: Seq[LogMessage]): LogMessage = ms.foldLeft[LogMessage](None)(merge)

  /**
   * For example, folding [Info(a), None, LogMessageList(List(Warn(b)))] from None gives Info(a),
   * then Info(a) again, then LogMessageList(List(Info(a), Warn(b))). An empty sequence gives None,
   * and a single message stays unwrapped.
   */
  private def merge(m1: LogMessage, m2: LogMessage): LogMessage = (m1, m2) match {
    case (None, _) => m2
    case (_, None) => m1
    case (LogMessageList(a), LogMessageList(b)) => LogMessageList(a ::: b)
    case (LogMessageList(a), _) => LogMessageList(a :+ m2)
    case (_, LogMessageList(b)) => LogMessageList(m1 :: b)
    case _ => LogMessageList(m1 :: m2 :: Nil)
  }
}
