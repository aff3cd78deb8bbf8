/*
 * Unit-tests the parts that need no server. These are how HTTP codes and `X-elxjob.` headers
 * become job figures, how each header becomes a typed entry, how the API token is joined to a URL,
 * how the login JSON is decoded, how log messages merge, and how a malformed URI is rejected.
 */
package com.alvator

import com.alvator.ers2.client._
import com.alvator.repclient.LogMessage
import com.alvator.repclient.LogMessage.{Debug, Info, LogMessageList, Warn}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class RulesTest {
  /**
   * Builds a response with an empty body; `toMap` keeps the last value if a header name repeats.
   */
  def response(code: Int, headers: (String, String)*) = HttpClientResponse(code, Array.emptyByteArray, headers.toMap)

  @Test def jobInfoFigures(): Unit = {
    // These are the boundary cases: 299 still counts as success (1), both 300 and 499 give 8, and
    // 500 gives 4.
    for ((http, job) <- Seq(299 -> 1, 300 -> 8, 499 -> 8, 500 -> 4))
      assertEquals(job, JobInfo.getStatusCode(http), s"HTTP $http")
    // A `StatusCode` header takes precedence over the HTTP code, turning a 500 into status 1.
    assertEquals(1, JobInfo.buildJobInfo(response(500, "X-elxjob.StatusCode" -> "1")).getInteger("status-code"))

    // The second argument becomes `received`. `started` is derived as `ended` minus the elapsed
    // time, here 2500 ms earlier, and the unknown `Other` header adds no figure.
    val info = JobInfo.buildJobInfo(response(200, "X-elxjob.ElapsedTime" -> "2500", "Other" -> "x"), 1234L)
    assertEquals(1234L, info.getLong("received"))
    assertEquals(info.getLong("ended") - 2500, info.getLong("started"))
    assertEquals(Set("status-code", "received", "ended", "started", "elapsed-time"), info.getPropertyNames.toSet)
    // A figure that is absent throws instead of returning a default.
    assertThrows(classOf[IllegalArgumentException], () => info.getString("page-count"))
  }

  @Test def entryBuilderNamesAndTypes(): Unit = {
    assertEquals(Some(IntEntry("status-code", 1)), EntryBuilder(Header("StatusCode", "1")))
    assertEquals(Some(IntEntry("page-count", 2)), EntryBuilder(Header("PageCount", "2")))
    assertEquals(Some(IntEntry("record-count", 3)), EntryBuilder(Header("RecordCount", "3")))
    assertEquals(Some(StringEntry("mime-type", "text/plain")), EntryBuilder(Header("MimeType", "text/plain")))
    // 5000000000 is above the `Int` range, so the byte count must be a `Long`.
    assertEquals(Some(LongEntry("byte-size", 5000000000L)), EntryBuilder(Header("ByteCount", "5000000000")))
    assertEquals(Some(LongEntry("elapsed-time", 6L)), EntryBuilder(Header("ElapsedTime", "6")))
    assertEquals(None, EntryBuilder(Header("PageCount", "many")))
    // A value that is not a number, or a name in the wrong case, gives no entry.
    assertEquals(None, EntryBuilder(Header("statuscode", "1")))
  }

  @Test def apiTokenJoinsQuery(): Unit = {
    val builder = new APITokenRequestBuilder(APIToken("t"))
    assertEquals("http://h/r?elx.token=t", builder(RequestInfo("http://h/r")).url)
    // The token is joined with `?` when the URL has no query and with `&` when it already has one.
    assertEquals("http://h/r?a=1&elx.token=t", builder(RequestInfo("http://h/r?a=1")).url)
  }

  @Test def loginResponseDecoding(): Unit = {
    val builder = new UserPasswordRequestBuilder(JobsTest.url, UserPassword("alice", "secret", None))
    val fields = """"id":"1","username":"a","email":"e","privileges":[],"cookieName":"S","cookieValue":"x""""
    assertEquals(Right("S=x"), builder.decode(s"""{$fields,"roles":["r"]}""").map(r => s"${r.cookieName}=${r.cookieValue}"))
    // `roles` is required, and every element in it must be a string.
    assertTrue(builder.decode(s"""{$fields}""").isLeft)
    assertTrue(builder.decode(s"""{$fields,"roles":["r",1]}""").isLeft)
  }

  @Test def logMessagesMerge(): Unit = {
    // `None` entries are dropped, and a single remaining message comes back unwrapped. Lists are
    // flattened with their order kept.
    assertEquals(LogMessage.None, LogMessage.merge(Nil))
    assertEquals(Info("a"), LogMessage.merge(Seq(LogMessage.None, Info("a"), LogMessage.None)))
    assertEquals(LogMessageList(List(Info("a"), Debug("b"), Warn("c"))),
      LogMessage.merge(Seq(Info("a"), LogMessageList(List(Debug("b"))), LogMessageList(List(Warn("c"))))))
  }

  @Test def badUriThrows(): Unit = {
    // The space in the host makes the URI invalid, and the call throws before any connection is
    // made.
    assertThrows(classOf[RuntimeException], () => HttpClientRequest.postBytes("http://bad host/x", Array.emptyByteArray))
  }
}
