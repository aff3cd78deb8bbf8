/*
 * Turns an HTTP response into job information. Headers starting with "X-elxjob." lose that prefix
 * and become entries through EntryBuilder, alongside a status-code entry derived from the HTTP
 * status. The variant taking a received time also adds received, ended and, when the elapsed
 * header is numeric, started timestamps. JobInfo serves these entries by name and throws
 * IllegalArgumentException for unknown names.
 */
package com.alvator.ers2.client

import com.alvator.HttpClientResponse
import com.alvator.report2.runtime.IJobInfo

import scala.collection.mutable

object JobInfo {
def buildJobInfo(res: HttpClientResponse): JobInfo = {
    // keep only job headers and strip the "X-elxjob." prefix
    val headers = res.headers.filter(a => a._1.startsWith("X-elxjob."))
      .map(a => Header(a._1.drop(9), a._2))
    val map: Map[String, Entry] = Map[String, Entry](("status-code", IntEntry("status-code", getStatusCode(res.statusCode))))
    // Header entries come after the map in ++, so a header named status-code replaces the value
    // derived from the HTTP status.
    new JobInfo(map ++ headers.flatMap(h => EntryBuilder(h)).map(e => (e.name, e)).toMap)
  }

  def buildJobInfo(res: HttpClientResponse, received: Long): JobInfo = {
    val now = System.currentTimeMillis
    val headers = res.headers.filter(a => a._1.startsWith("X-elxjob."))
      .map(a => Header(a._1.drop(9), a._2))
    val map: Map[String, Entry] = Map[String, Entry](("status-code", IntEntry("status-code", getStatusCode(res.statusCode))))
    val extras = new mutable.HashMap[String, Entry]
    extras += ("received" -> LongEntry("received", received))
    extras += ("ended" -> LongEntry("ended", now))
    // Started is back-computed from the end time: with now = 10000 and elapsed "250" it is 9750,
    // and a non-numeric value adds no started entry.
    headers.find(h => h.name == "elapsed-time" || h.name == "ElapsedTime")
      .flatMap(h => h.value.toLongOption)
      .foreach(elapsed =>
        extras += ("started" -> LongEntry("started", now - elapsed))
      )
    // Later operands win on equal keys, so header entries override the computed received, ended
    // and started values.
    new JobInfo(map ++ extras ++ headers.flatMap(h => EntryBuilder(h)).map(e => (e.name, e)).toMap)
  }

  // maps an HTTP status to a job status: 1 success, 8 client error, 4 server error
  def getStatusCode(s: Int): Int = {
    // For example, 200 gives 1, 404 gives 8 and 503 gives 4. Every status below 300, including
    // 1xx, counts as success, and 3xx falls into the client-error group.
    if (s < 300) {
      1
    } else if (s >= 500) {
      4
    } else {
      8
    }

  }
}

class JobInfo(headers: Map[String, Entry]) extends IJobInfo {

  def getEntries: List[String] = {
    // One "name: value" line per entry, in the map's iteration order.
    headers.values.map(e => e.name + ": " + e.getString).toList
  }

  @throws[IllegalArgumentException]
  override def getString(name: String) = {
    headers.get(name).map(e => e.getString).getOrElse(throw new IllegalArgumentException(name + " not found"))
  }

  @throws[IllegalArgumentException]
  override def getInteger(name: String): Int = {
    headers.get(name).map(e => e.getInt).getOrElse(throw new IllegalArgumentException(name + " not found"))
  }

  @throws[IllegalArgumentException]
  override def getLong(name: String): Long = {
    headers.get(name).map(e => e.getLong).getOrElse(throw new IllegalArgumentException(name + " not found"))
  }

  override def getPropertyNames: Array[String] = headers.keySet.toArray
}
