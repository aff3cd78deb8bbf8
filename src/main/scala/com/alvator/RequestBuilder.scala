/*
 * Adds authentication to a RequestInfo by returning a changed copy of it. The user/password
 * builder logs in once, when it is constructed. It posts a form to the login path, decodes the
 * JSON reply field by field into a LoginResponse and keeps a cookie string, which apply adds as a
 * Cookie header. The token builder appends the token to the URL as a query parameter.
 */
package com.alvator

import org.json4s._
import org.json4s.native.JsonParser

trait RequestBuilder {
  def apply(ri: RequestInfo): RequestInfo
}

object UserPasswordRequestBuilder {

  final case class LoginResponse(id: String, username: String, email: String,
							  roles: Set[String], privileges: Set[String],
                			  cookieName: String, cookieValue: String)
}

class UserPasswordRequestBuilder(baseUrl: String, up: UserPassword) extends RequestBuilder {

	import java.io.IOException
	import java.nio.charset.StandardCharsets

	/**
	 * This runs at construction, so creating the builder makes the network call, and it throws
	 * IOException on a non-200 status or an undecodable reply.
	 */
	val cookieValue = authenticate()

	def apply(ri: RequestInfo): RequestInfo = ri.copy(headers = ri.headers + (("Cookie", cookieValue)))

	def authenticate(): String = {
		val body = Map("username" -> up.user, "password" -> up.password, "totp" -> up.totp.getOrElse(""))
		val response: HttpClientResponse = HttpClientRequest.postForm(baseUrl + "/remote-access/login", body)
		if (response.statusCode != 200) throw new IOException("Access Denied")
		val responseText = new String(response.body, StandardCharsets.UTF_8)
		decode(responseText) match {
			case Right(responseObject) =>
				// A cookieName of "SID" with a cookieValue of "abc" gives the header value
				// "SID=abc".
				s"${responseObject.cookieName}=${responseObject.cookieValue}"
			case Left(err) =>
				throw new IOException(s"$err: ${responseText}")
		}
	}

	/**
	 * Each step stops at the first Left, so the error names the first missing or non-string field,
	 * and later fields are not checked.
	 */
	def decode(s: String): Either[String, UserPasswordRequestBuilder.LoginResponse] =
		for {
			json <- getJson(s)
			id <- getString(json, "id")
			username <- getString(json, "username")
			email <- getString(json, "email")
			roles <- getJStringSet(json, "roles")
			privileges <- getJStringSet(json, "privileges")
			cookieName <- getString(json, "cookieName")
			cookieValue <- getString(json, "cookieValue")
		} yield UserPasswordRequestBuilder.LoginResponse(id, username, email, roles, privileges, cookieName, cookieValue)

	def getJStringSet(json: JValue, s: String): Either[String, Set[String]] = json \ s match {
			case JArray(set) => extractString(set)
			case _           => Left(s"Unable to find $s in json")
	}

	def extractString(value: List[JValue]): Either[String, Set[String]] = {
		val result = value.collect{ case JString(s) => s }
		// Any element that is not a string makes the lengths differ, so the whole set is rejected;
		// for example, ["a", 1] collects one of two. Duplicates collapse in toSet.
		if (result.length != value.length) Left(s"Unable to extract string from set $value")
		else Right(result.toSet)
	}

	def getString(json: JValue, s: String): Either[String, String] = json \ s match {
			case JString(str)   => Right(str)
			case _              => Left(s"Unable to find $s in Json")
	}

	def getJson(s: String): Either[String, JValue] = {
		val parse = JsonParser.parse(s)
		if (JNothing == parse) Left("Unable to parse response as Json")
		else Right(parse)
	}

  	implicit val formats: DefaultFormats.type = DefaultFormats
}

class APITokenRequestBuilder(api: APIToken) extends RequestBuilder {

	def apply(ri: RequestInfo): RequestInfo = {
		// "/x" becomes "/x?elx.token=…", while "/x?a=1" becomes "/x?a=1&elx.token=…".
		if (ri.url.contains("?"))
			ri.copy(url = s"${ri.url}&elx.token=${api.token}")
		else
			ri.copy(url = s"${ri.url}?elx.token=${api.token}")
	}
}
