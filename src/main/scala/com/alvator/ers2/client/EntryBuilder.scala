/*
 * Turns a header into a typed Entry chosen by the header name, parsing numeric values; unknown
 * names and values that fail to parse give None.
 */
package com.alvator.ers2.client

object EntryBuilder {
  def apply(header: Header): Option[Entry] = header.name match {
    // toIntOption gives None for text such as "abc" or numbers beyond the Int range, such as
    // "3000000000".
    case "StatusCode"  => header.value.toIntOption.map(s => IntEntry("status-code", s))
    case "PageCount"   => header.value.toIntOption.map(s => IntEntry("page-count", s))
    case "RecordCount" => header.value.toIntOption.map(s => IntEntry("record-count", s))
    // MimeType is kept as raw text, so it never yields None.
    case "MimeType"    => Some(StringEntry("mime-type", header.value))
    case "ByteCount"   => header.value.toLongOption.map(s => LongEntry("byte-size", s))
    case "ElapsedTime" => header.value.toLongOption.map(s => LongEntry("elapsed-time", s))
    case _             => None
  }
}
