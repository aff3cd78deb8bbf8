/*
 * Sends GET, form-encoded POST and raw-byte POST requests through the shared pooled client in
 * HttpExecutor, and turns each reply into an HttpClientResponse. Each request method first parses
 * the URI with buildURI. On failure it logs the returned LogMessage and throws a RuntimeException,
 * so a malformed URI never reaches the network. exec applies the optional response timeout held in
 * object-wide state, so a value set through setResponseTimeout(Option) affects every later request
 * from any caller. buildResponse reads the status, the full body bytes and the headers.
 */
package com.alvator

import java.io.ByteArrayOutputStream
import java.net.URISyntaxException
import java.nio.charset.{Charset, StandardCharsets}

import scala.collection.immutable.Map
import scala.util.{Failure, Success, Try}

import com.alvator.repclient.{LogMessage, LoggingHelper}
import org.apache.hc.client5.http.fluent.{Request, Response}
import org.apache.hc.core5.http.{HttpEntityContainer, HttpResponse}
import org.apache.hc.core5.http.message.BasicNameValuePair
import org.apache.hc.core5.net.URIBuilder
import org.apache.hc.core5.util.Timeout

object HttpClientRequest extends LoggingHelper {
  val UTF_8: Charset = StandardCharsets.UTF_8

  val EmptyBytes: Array[Byte] = Array[Byte]()

  /**
   * None means no per-request timeout is applied, leaving the client's own setting in force.
   */
  private var optResponseTimeout: Option[Timeout] = None

  /**
   * Replaces the timeout for all later requests; passing None clears it.
   */
  def setResponseTimeout(t: Option[Timeout]): Unit = optResponseTimeout = t

  def get(
    uriString: String,
    data: Map[String, String] = Map.empty,
    headers: Map[String, String] = Map.empty
  ): HttpClientResponse = {
    buildURI(uriString) match {
      case Right(uriBuilder) =>
        // addParameter appends, so a name already present in uriString's query ends up in the URI
        // twice.
        data.foreach { kv =>
          uriBuilder.addParameter(kv._1, kv._2)
        }

        val request = Request.get(uriBuilder.build)

        headers.foreach { kv =>
          request.addHeader(kv._1, kv._2)
        }
        buildResponse(exec(request))
      case Left(msg) =>
        msg.log(this)
        // The logged message text is repeated in the exception so callers see why the URI was
        // rejected.
        throw new RuntimeException(s"HttpClientRequest get failed: ${msg.msg}")
    }
  }

  def postForm(
    uriString: String,
    data: Map[String, String] = Map.empty,
    headers: Map[String, String] = Map.empty
  ): HttpClientResponse = {
    import scala.jdk.CollectionConverters._
    buildURI(uriString) match {
      case Right(uriBuilder) =>
        val nameValuePairs = data.map { kv =>
          new BasicNameValuePair(kv._1, kv._2)
        }
        val request = Request.post(uriBuilder.build)
          .bodyForm(nameValuePairs.asJava)

        headers.foreach { kv =>
          request.addHeader(kv._1, kv._2)
        }
        buildResponse(exec(request))
      case Left(msg) =>
        msg.log(this)
        throw new RuntimeException(s"HttpClientRequest post failed: ${msg.msg}")
    }
  }

  def postBytes(
    uriString: String,
    data: Array[Byte],
    headers: Map[String, String] = Map.empty
  ): HttpClientResponse = {
    buildURI(uriString) match {
      case Right(uriBuilder) =>
        val request = Request.post(uriBuilder.build)
          .bodyByteArray(data)

        headers.foreach { kv =>
          request.addHeader(kv._1, kv._2)
        }
        buildResponse(exec(request))
      case Left(msg) =>
        msg.log(this)
        throw new RuntimeException(s"HttpClientRequest post failed: ${msg.msg}")
    }
  }

  def buildResponse(response: Response): HttpClientResponse = {
    val ret = response.returnResponse()

    val code = ret.getCode

    // A response without an entity yields an empty array, never null, so bodyUtf8 returns an empty
    // string.
    val body: Array[Byte] = getEntity(ret).getOrElse(EmptyBytes)

    // toMap keeps only the last value of a repeated header name, e.g. two Set-Cookie headers
    // become one entry; keys keep their received case.
    new HttpClientResponse(code, body, ret.getHeaders.map(h => (h.getName, h.getValue)).toMap)
  }

  /**
   * Reads the whole entity into memory; None when the response carries no entity or its entity is
   * null.
   */
  def getEntity(response: HttpResponse): Option[Array[Byte]] = {
    response match {
      case c: HttpEntityContainer =>
        Option(c.getEntity).map { e =>
          val baos = new ByteArrayOutputStream
          Util.copy(e.getContent, baos)
          baos.toByteArray
        }
      case _ => None
    }
  }

  /**
   * A URISyntaxException gives a plain Error with its text; any other failure gives ErrorEx that
   * also carries the exception.
   */
  def buildURI(uriString: String): Either[LogMessage, URIBuilder] = {
    Try(new URIBuilder(uriString)) match {
      case Success(uriBuilder) => Right(uriBuilder)
      case Failure(e) => e match {
        case ex: URISyntaxException =>
          Left(LogMessage.Error(s"$uriString $ex"))
        case _ =>
          Left(LogMessage.ErrorEx(s"$uriString $e", e))
      }
    }
  }

  def exec(request: Request): Response = setResponseTimeout(request).execute(HttpExecutor.Client)

  /**
   * Called by exec for each request, so the timeout current at send time is the one used.
   */
  def setResponseTimeout(request: Request): Request = {
    optResponseTimeout.map(request.responseTimeout(_)).getOrElse(request)
  }
}
