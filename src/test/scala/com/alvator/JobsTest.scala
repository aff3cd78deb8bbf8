/*
 * Exercises the command-line entry point and the client classes end to end against the local
 * report-server stub, which the companion object starts on first use and every test then shares.
 * Most tests check the body the stub echoes back, one `name=value` line per posted JSON field
 * sorted by name, together with the job figures read from its response headers. `captured`
 * collects what a call prints, and the timeout test points a client at a socket that never
 * answers.
 */
package com.alvator

import java.io.{ByteArrayOutputStream, IOException, PrintStream}
import java.net.{InetAddress, ServerSocket}
import java.nio.file.{Files, Path}
import java.util.Properties

import com.alvator.ers2.client.{ERSClient, ERSClientCommand}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{Test, Timeout}
import org.junit.jupiter.api.io.TempDir
import stubs.ReportServerStub

object JobsTest {
  /**
   * Port 0 lets the operating system choose a free port, so `url` must read the bound port from
   * the server.
   */
  lazy val server = ReportServerStub.start(0, "alice", "secret", "letmein")
  def url: String = s"http://localhost:${server.getLocalPort}"
}

class JobsTest {
  import JobsTest._

  /**
   * Scala's `Console` keeps its own output stream, so `withOut` is needed as well as
   * `System.setOut` for `println` to land in `bytes`; the `finally` restores the real stream even
   * if `body` throws.
   */
  def captured(body: => Unit): String = {
    val bytes = new ByteArrayOutputStream
    val out = System.out
    System.setOut(new PrintStream(bytes, true))
    try Console.withOut(System.out)(body) finally System.setOut(out)
    bytes.toString
  }

  /**
   * The test does not create the `out` folder, so the file can only be read if the command creates
   * it.
   */
  @Test def commandRendersReportToFile(@TempDir dir: Path): Unit = {
    val output = dir.resolve("out/sales.txt")
    ERSClientCommand.main(Array("--port", server.getLocalPort.toString, "--user", "alice", "--password", "secret",
      "--mimetype", "application/pdf", "--report", "reports/sales.rml",
      "--param", "region=north", "--param", "year=2026", "--param", "filter=a=b", "--output", output.toString))
    val text = Files.readString(output)
    // Each line is matched with its trailing newline so a value cannot pass as a prefix of a
    // longer one. `filter=a=b` shows that a parameter is split at its first `=` only, and the
    // expected `/reports/sales.rml` shows that a leading slash is added to the report path.
    for (line <- Seq("rml=/reports/sales.rml", "mimeType=application/pdf", "region=north", "year=2026", "filter=a=b"))
      assertTrue(text.contains(line + "\n"), text)
  }

  /**
   * Only `--secure` is given, so all five required options are missing and the usage text must
   * follow; with `--help`, no "required" line may appear.
   */
  @Test def commandWithoutRequiredOptionsPrintsUsage(): Unit = {
    val text = captured(ERSClientCommand.main(Array("--secure")))
    for (name <- Seq("User", "Password", "Mimetype", "Report", "Output"))
      assertTrue(text.contains(s"$name required"), text)
    assertTrue(text.contains("--output <String>"), text)
    assertFalse(captured(ERSClientCommand.main(Array("--help"))).contains("required\n"))
  }

  @Test def clientRendersEachKind(): Unit = {
    val client = new ERSClient("alice", "secret", url)
    val props = new Properties
    props.setProperty("region", "north")
    val jobs = Seq[ByteArrayOutputStream => report2.runtime.IJobInfo](
      os => client.renderReport("/a.rml", "application/pdf", os, props),
      os => client.renderDocX("/b.docx", "application/pdf", os, props),
      os => client.generateData("/c.ds", os, props))
    // The three bodies differ in their fields: the report carries `renderDetails={}`, the DOCX has
    // no `renderDetails`, and the data set has no `mimeType`.
    val expected = Seq("mimeType=application/pdf\nregion=north\nrenderDetails={}\nrml=/a.rml\n",
      "docx=/b.docx\nmimeType=application/pdf\nregion=north\n", "ds=/c.ds\nregion=north\n")
    for ((job, text) <- jobs.zip(expected)) {
      val os = new ByteArrayOutputStream
      val info = job(os)
      assertEquals(text, os.toString)
      assertEquals(1, info.getInteger("status-code"))
      // `byte-size` must equal what was written because the stub's byte-count header is the UTF-8
      // length of that same body.
      assertEquals(os.size.toLong, info.getLong("byte-size"))
    }
  }

  /**
   * Authenticates with a query token instead of a login.
   */
  @Test def apiTokenIsChecked(): Unit = {
    val os = new ByteArrayOutputStream
    val ok = new RepertoireClientImpl(url, APIToken("letmein")).generateDS("/c.ds", Map.empty, os)
    assertEquals(1, ok.getInteger("status-code"))
    assertEquals("ds=/c.ds\n", os.toString)
    val denied = new ByteArrayOutputStream
    // With a wrong token the stub answers 401, which maps to job status 8, and nothing may reach
    // the output stream.
    val job = new RepertoireClientImpl(url, APIToken("wrong")).renderRML("/a.rml", "text/plain", Map.empty, Map.empty, denied)
    assertEquals(8, job.getInteger("status-code"))
    assertEquals(0, denied.size)
  }

  @Test def wrongPasswordIsDenied(): Unit = {
    // The constructor logs in at once, so a bad password fails there.
    val ex = assertThrows(classOf[IOException], () => new ERSClient("alice", "wrong", url))
    assertEquals("Access Denied", ex.getMessage)
  }

  /**
   * The listening socket never accepts, so a request would wait forever without the 200 ms
   * timeout. The 20-second JUnit limit ends the test if the client hangs anyway, and the `finally`
   * block clears the shared response timeout so later tests are unaffected.
   */
  @Test @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD) def timeoutEndsSlowCall(): Unit = {
    // The backlog accepts the connection, and nothing ever answers it.
    val silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress)
    val client = new RepertoireClientImpl(s"http://localhost:${silent.getLocalPort}", APIToken("letmein"))
    client.setTimeout(200)
    try assertThrows(classOf[IOException], () => client.generateDS("/c.ds", Map.empty, new ByteArrayOutputStream))
    finally { HttpClientRequest.setResponseTimeout(None); silent.close() }
  }
}
