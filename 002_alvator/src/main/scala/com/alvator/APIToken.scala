package com.alvator

/**
 * Credentials holding one token string; equality compares the token.
 */
final case class APIToken(token: String) extends Credentials
