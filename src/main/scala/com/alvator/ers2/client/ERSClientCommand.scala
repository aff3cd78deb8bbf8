/*
 * Command-line tool that parses options with joptsimple, checks the required ones, renders a
 * report on the server through ERSClient into a local file, then prints the job's statistics. main
 * parses the arguments and hands the parser and option set to run. run prints help for empty
 * arguments, the help flag or any missing required option, and otherwise calls render. render
 * builds the server URL, writes the rendered report to the output file and passes the returned job
 * info to printJob. The process exits with -2 when rendering throws and with -1 when the job
 * status is not success.
 */
package com.alvator.ers2.client

import java.io._
import java.util.Properties

import com.alvator.report2.runtime.IJobInfo
import joptsimple._

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

object ERSClientCommand {

  def main(args: Array[String]): Unit = {

    val parser: OptionParser = new OptionParser

    parser.accepts("host", "host name or IP, default localhost").withRequiredArg.ofType(classOf[String])
    parser.accepts("port", "port number, default 8080").withRequiredArg.ofType(classOf[Integer])
    parser.accepts("user", "user name (required)").withRequiredArg.ofType(classOf[String])
    parser.accepts("password", "user password (required)").withRequiredArg.ofType(classOf[String])
    parser.accepts("secure", "use if the server is running in secure mode")
    parser.accepts("mimetype", "mimetype (required)").withRequiredArg.ofType(classOf[String])
    parser.accepts("report", "full report path (required)").withRequiredArg.ofType(classOf[String])
    parser.accepts("param", "name=value parameter (multiple param options allowed)").withRequiredArg.ofType(classOf[String])
    parser.accepts("output", "output file (required)").withRequiredArg.ofType(classOf[String])
    parser.accepts( "help", "this help text")

    println("Elixir Repertoire Client Report Rendering Utility")

    // Parsing throws for input such as an unknown option, and the handler then echoes each
    // argument in quotes before the error and the help text.
    Try(parser.parse(args: _*)) match {
      case Success(options: OptionSet) =>
        run(args, parser, options)
      case Failure(ex) =>
        args.foreach(arg => print("\"" + arg + "\" "))
        println()
        println("Error: " + ex)
        parser.printHelpOn(System.out)
    }
  }

  def run(args: Array[String], parser: OptionParser, options: OptionSet): Unit = {
    // Empty arguments count as a request for help, so running the tool bare prints usage instead
    // of a list of missing options.
    if (args.length == 0 || options.has("help")) {
      parser.printHelpOn(System.out)
    } else {
      // Every check runs and sets the flag rather than returning early, so one run reports all
      // missing required options at once.
      var failed = false
      if (!options.hasArgument("user")) {
        println("User required")
        failed = true
      }
      if (!options.hasArgument("password")) {
        println("Password required")
        failed = true
      }
      if (!options.hasArgument("mimetype")) {
        println("Mimetype required")
        failed = true
      }
      if (!options.hasArgument("report")) {
        println("Report required")
        failed = true
      }
      if (!options.hasArgument("output")) {
        println("Output required")
        failed = true
      }

      if (failed) {
        parser.printHelpOn(System.out)
      } else
        render(options)
    }
  }

  private def render(options: joptsimple.OptionSet): Unit = {

    val host: String = if (options.hasArgument("host")) String.valueOf(options.valueOf("host")) else "localhost"
    val port: String = if (options.hasArgument("port")) String.valueOf(options.valueOf("port")) else "8080"
    val secure: Boolean = options.has("secure")
    val url: String = if (secure) "https://" + host + ":" + port else "http://" + host + ":" + port

    val user: String = String.valueOf(options.valueOf("user"))
    val password: String = String.valueOf(options.valueOf("password"))
    val ersClient = new ERSClient(user, password, url)

    // Making the path absolute gives a bare name such as "out.pdf" the working directory as its
    // parent, so getParentFile is not null.
    val f: File = new File(String.valueOf(options.valueOf("output"))).getAbsoluteFile
    val parentFile: File = f.getParentFile
    if (!parentFile.exists) {
      parentFile.mkdirs()
    }

    val fos = new FileOutputStream(f)

    try {
      val mimeType: String = String.valueOf(options.valueOf("mimetype"))
      var report: String = String.valueOf(options.valueOf("report"))
      // The server path must be rooted, so "sales/q1" becomes "/sales/q1".
      if (!report.startsWith("/")) report = "/" + report
      val props = new Properties()
      if (options.hasArgument("param")) {
        // each param is "name=value", split at the first "="; entries without "=" are ignored
        options.valuesOf("param").asScala.foreach(pair => {
          // Limit 2 keeps any later "=" in the value, so "a=b=c" stores key "a" with value "b=c",
          // while "flag" yields no second element and is skipped.
          val kv = String.valueOf(pair).split("=", 2)
          kv.headOption.flatMap(key => kv.lift(1).map(value => {
            props.put(key, value)
          }))
        })
      }

      // The rendered output is written into fos, and the call returns the job metadata.
      val job: IJobInfo = ersClient.renderReport(report, mimeType, fos, props)

      // The stream is closed before printJob, because printJob can end the process with
      // System.exit.
      fos.close()
      printJob(job)
    }
    catch {
      // Any failure while rendering, writing or printing is reported with a stack trace and ends
      // the process with -2.
      case ex: Exception => {
        ex.printStackTrace()
        System.exit(-2)
      }
    }
  }

  def printJob(jobInfo: IJobInfo): Unit = {
    // Read outside any Try, so a missing status code throws to the caller instead of being
    // skipped.
    val statusCode: Int = jobInfo.getInteger("status-code")

    // Each value is printed in its own Try, so a missing entry, which makes JobInfo throw, drops
    // only that line.
    Try {
      println("Page Count: " + jobInfo.getInteger("page-count"))
    }
    Try {
      println("Record Count: " + jobInfo.getInteger("record-count"))
    }
    Try {
      println("Byte Size: " + jobInfo.getLong("byte-size"))
    }
    Try {
      println("Elapsed Time: " + jobInfo.getLong("elapsed-time"))
    }
    Try {
      println("Status Code: " + statusCode)
    }

    // 1 is the success status code
    if (statusCode != 1) System.exit(-1)
  }
}
