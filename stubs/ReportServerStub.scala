// A stand-in for the report server, for the tests and the README's run. It renders nothing for real:
// it logs in one user, checks the session cookie or the API token, and answers each engine call
// with the posted JSON's top-level fields as name=value lines and the job headers computed from it.
package stubs

import java.net.InetAddress
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import scala.jdk.CollectionConverters._

import org.apache.hc.core5.http.ContentType
import org.apache.hc.core5.http.impl.bootstrap.{HttpServer, ServerBootstrap}
import org.apache.hc.core5.http.io.HttpRequestHandler
import org.apache.hc.core5.http.io.entity.{EntityUtils, StringEntity}
import org.apache.hc.core5.net.URIBuilder
import org.apache.hc.core5.util.TimeValue
import org.json4s._
import org.json4s.native.JsonMethods.{compact, parseOpt, render}
import org.json4s.native.Serialization.write

object ReportServerStub {
  implicit val formats: DefaultFormats.type = DefaultFormats

  val CookieName = "ERSSESSION"
  val NotParameters = Set("rml", "docx", "ds", "mimeType", "renderDetails")

  def start(port: Int, user: String, password: String, token: String): HttpServer = {
    val sessions = ConcurrentHashMap.newKeySet[String]()

    val login: HttpRequestHandler = (request, response, _) => {
      val form = EntityUtils.parse(request.getEntity).asScala.map(p => p.getName -> p.getValue).toMap
      if (form.get("username").contains(user) && form.get("password").contains(password)) {
        val session = UUID.randomUUID.toString
        sessions.add(s"$CookieName=$session")
        val json = Map("id" -> "1", "username" -> user, "email" -> s"$user@localhost",
          "roles" -> List("user"), "privileges" -> List("render"),
          "cookieName" -> CookieName, "cookieValue" -> session)
        response.setEntity(new StringEntity(write(json), ContentType.APPLICATION_JSON))
      } else response.setCode(401)
    }

    val engine: HttpRequestHandler = (request, response, _) => {
      val started = System.currentTimeMillis
      val cookies = Option(request.getFirstHeader("Cookie")).map(_.getValue.split(";").map(_.trim).toSet)
      val tokens = new URIBuilder(request.getUri).getQueryParams.asScala
        .filter(_.getName == "elx.token").map(_.getValue)
      if (!cookies.exists(_.exists(sessions.contains)) && !tokens.contains(token)) {
        response.setCode(401)
        response.setEntity(new StringEntity("Not logged in", ContentType.TEXT_PLAIN))
      } else parseOpt(EntityUtils.toString(request.getEntity, StandardCharsets.UTF_8)) match {
        case Some(JObject(fields)) =>
          val text = fields.sortBy(_._1).map {
            case (name, JString(s)) => s"$name=$s\n"
            case (name, value)      => s"$name=${compact(render(value))}\n"
          }.mkString
          response.setEntity(new StringEntity(text, ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8)))
          response.addHeader("X-elxjob.StatusCode", "1")
          fields.collectFirst { case ("mimeType", JString(m)) => response.addHeader("X-elxjob.MimeType", m) }
          response.addHeader("X-elxjob.RecordCount", fields.count(f => !NotParameters(f._1)).toString)
          response.addHeader("X-elxjob.ByteCount", text.getBytes(StandardCharsets.UTF_8).length.toString)
          response.addHeader("X-elxjob.ElapsedTime", (System.currentTimeMillis - started).toString)
        case _ => response.setCode(400)
      }
    }

    val server = ServerBootstrap.bootstrap
      .setLocalAddress(InetAddress.getLoopbackAddress)
      .setListenerPort(port)
      .register("/remote-access/login", login)
      .register("/rml-engine/api/v1/render", engine)
      .register("/docx-engine/api/v1/render", engine)
      .register("/ds-engine/api/v1/generate", engine)
      .create
    server.start()
    server
  }

  def main(args: Array[String]): Unit = {
    val Array(port, user, password, token) = args
    val server = start(port.toInt, user, password, token)
    println(s"Report server stand-in listening on http://localhost:${server.getLocalPort}")
    server.awaitTermination(TimeValue.MAX_VALUE)
  }
}
