/*
 * Copies every byte from a stream or channel to another through one reused 16 KiB direct buffer,
 * wrapping streams as NIO channels.
 */
package com.alvator

import java.io.{InputStream, OutputStream}
import java.nio.ByteBuffer
import java.nio.channels.{Channels, ReadableByteChannel, WritableByteChannel}

object Util {

  def channelCopy(src: ReadableByteChannel, dest: WritableByteChannel): Unit = {
    val buffer = ByteBuffer.allocateDirect(16 * 1024)
    while (src.read(buffer) != -1) {
      buffer.flip()
      dest.write(buffer)
      // Compact keeps any bytes the write left unsent, so the next round sends them first.
      buffer.compact()
    }
    buffer.flip()
    while (buffer.hasRemaining) {
      dest.write(buffer)
    }
  }

  def copy(is: InputStream, os: OutputStream): Unit = {
    val inputChannel = Channels.newChannel(is)
    val outputChannel = Channels.newChannel(os)
    channelCopy(inputChannel, outputChannel)
  }
}
