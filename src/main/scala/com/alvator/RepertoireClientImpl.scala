/*
 * Sends JSON render and generate jobs to a server's ds-engine, rml-engine and docx-engine
 * endpoints, copying a 200 response body into a caller-supplied stream. Credentials pick a request
 * builder once at construction, and every call passes its endpoint RequestInfo through it before
 * posting. Each operation has a Java-friendly J variant that converts java.util.Map arguments to
 * Scala maps and delegates; JobInfo is built from the response whatever the status code.
 */
package com.alvator

import ers2.client._

import java.io.OutputStream
import java.nio.charset.StandardCharsets

import org.json4s._
import org.json4s.native.Serialization.write

final case class ServerResponse(server: String, response: String)

object RepertoireClientImpl {
  /**
   * Option(totp) turns a null totp from Java callers into None, otherwise Some(totp).
   */
  def UserPasswordJ(user: String, password: String, totp: String): Credentials =
    UserPassword(user, password, Option(totp))
}

class RepertoireClientImpl(rawUrl: String, cred: Credentials) {
  implicit val formats: DefaultFormats.type = DefaultFormats

  val url: String                           = rawUrl.stripSuffix("/")

  val requestBuilder: RequestBuilder = cred match {
    case x: UserPassword => new UserPasswordRequestBuilder(url, x)
    case x: APIToken     => new APITokenRequestBuilder(x)
  }

  def setTimeout(millis: Long): Unit = {
    // The timeout is set on HttpClientRequest itself, not on this instance.
    HttpClientRequest.setResponseTimeout(Some(org.apache.hc.core5.util.Timeout.ofMilliseconds(millis)))
  }

  import scala.jdk.CollectionConverters._

  def generateDSJ(ds: String, params: java.util.Map[String, String], os: OutputStream): JobInfo = {
    generateDS(ds, params.asScala.toMap, os)
  }

  def generateDS(ds: String, params: Map[String, String], os: OutputStream): JobInfo = {
    val ri =
      requestBuilder(RequestInfo(s"$url/ds-engine/api/v1/generate", Map("Content-Type" -> "application/json")))
    // Adding "ds" last means it overrides any "ds" key already in params.
    val body = write(params + ("ds" -> ds)).getBytes(StandardCharsets.UTF_8)

    val res = HttpClientRequest.postBytes(ri.url, body, ri.headers)
    // On a non-200 status nothing is written to os.
    if (res.statusCode != 200) {
      JobInfo.buildJobInfo(res)
    } else {
      os.write(res.body)
      JobInfo.buildJobInfo(res)
    }
  }

  def renderRMLJ(
    rml: String,
    mimeType: String,
    params: java.util.Map[String, String],
    renderDetails: java.util.Map[String, String],
    os: OutputStream
  ): JobInfo = {
    renderRML(rml, mimeType, params.asScala.toMap, renderDetails.asScala.toMap, os)
  }

  def renderRML(
    rml: String,
    mimeType: String,
    params: Map[String, String],
    renderDetails: Map[String, String],
    os: OutputStream
  ): JobInfo = {
    // Taken before the request is built and sent, then handed to buildJobInfo.
    val jobReceived = System.currentTimeMillis()
    val ri =
      requestBuilder(RequestInfo(s"$url/rml-engine/api/v1/render", Map("Content-Type" -> "application/json")))
    // renderDetails is serialized as a nested JSON object; rml and mimeType override same-named
    // keys in params.
    val body = write(params ++ Map("rml" -> rml, "mimeType" -> mimeType, "renderDetails" -> renderDetails))
      .getBytes(StandardCharsets.UTF_8)

    val res = HttpClientRequest.postBytes(ri.url, body, ri.headers)
    if (res.statusCode != 200) {
      JobInfo.buildJobInfo(res, jobReceived)
    } else {
      os.write(res.body)
      JobInfo.buildJobInfo(res, jobReceived)
    }
  }

  def renderDocXJ(docx: String, mimeType: String, params: java.util.Map[String, String], os: OutputStream): JobInfo = {
    renderDocX(docx, mimeType, params.asScala.toMap, os)
  }

  def renderDocX(docx: String, mimeType: String, params: Map[String, String], os: OutputStream): JobInfo = {
    val ri = requestBuilder(RequestInfo(s"$url/docx-engine/api/v1/render", Map("Content-Type" -> "application/json")))
    val body =
      write(params ++ Map("docx" -> docx, "mimeType" -> mimeType)).getBytes(StandardCharsets.UTF_8)

    val res = HttpClientRequest.postBytes(ri.url, body, ri.headers)
    if (res.statusCode != 200) {
      JobInfo.buildJobInfo(res)
    } else {
      os.write(res.body)
      JobInfo.buildJobInfo(res)
    }

  }

}
