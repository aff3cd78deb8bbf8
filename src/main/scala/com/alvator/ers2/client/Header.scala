/*
 * Immutable name and value pair, compared and hashed by both fields.
 */
package com.alvator.ers2
package client

final case class Header(name: String, value: String)
