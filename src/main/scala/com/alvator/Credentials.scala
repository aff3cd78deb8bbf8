/*
 * Two credential kinds: user and password with an optional totp value, or an API token.
 */
package com.alvator

sealed trait Credentials

final case class UserPassword(user: String, password: String, totp: Option[String]) extends Credentials

final case class APIToken(token: String) extends Credentials
