/*
 * Holds a target URL and headers, defaulting to no headers.
 */
package com.alvator

final case class RequestInfo(url: String, headers: Map[String, String] = Map.empty)
