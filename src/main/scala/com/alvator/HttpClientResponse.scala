/*
 * Holds a finished HTTP reply's status, body bytes and headers, and classifies it by status.
 */
package com.alvator

final case class HttpClientResponse(statusCode: Int, body: Array[Byte], headers: Map[String,String]) {
  /**
   * Only 2xx counts, e.g. 204 is ok and 304 is not.
   */
  def isOk: Boolean = statusCode >= 200 && statusCode < 300

  def bodyUtf8: String = new String(body, HttpClientRequest.UTF_8)

  def toEither: Either[HttpClientResponse, HttpClientResponse] = if (isOk) Right(this) else Left(this)
}
