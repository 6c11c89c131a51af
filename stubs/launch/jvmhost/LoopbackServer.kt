// Small HTTP servers on this machine (loopback) for runs and tests: files served with their request
// headers recorded, a progress-report endpoint, and an ICY radio stream with in-band titles.
package jvmhost

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

class LoopbackServer(private val files: File) : AutoCloseable {
  data class Request(val path: String, val headers: Map<String, String>, val body: String)

  val requests = java.util.concurrent.CopyOnWriteArrayList<Request>()
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  val base: String
    get() = "http://${server.address.hostString}:${server.address.port}"

  /** The ICY stream's address, sending [titles] in turn. */
  fun icyUrl(vararg titles: String) = "http://${icy.inetAddress.hostAddress}:${icy.localPort}/" + titles.joinToString("/") { java.net.URLEncoder.encode(it, "UTF-8").replace("+", "%20") }

  init {
    server.createContext("/") { exchange ->
      val headers = exchange.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.joinToString(",") }
      val path = exchange.requestURI.path
      requests.add(Request(path, headers, exchange.requestBody.readBytes().decodeToString()))
      // /media/ serves a file at once, /slow/ in 16 KB pieces 50 ms apart.
      val file = File(files, path.substringAfter('/').substringAfter('/'))
      when {
        path.startsWith("/media/") || path.startsWith("/slow/") -> if (file.isFile) {
          exchange.responseHeaders.add("Content-Type", "audio/wav")
          exchange.sendResponseHeaders(200, file.length())
          runCatching {
            exchange.responseBody.use { out ->
              file.readBytes().toList().chunked(16 * 1024).forEach {
                out.write(it.toByteArray())
                if (path.startsWith("/slow/")) Thread.sleep(50)
              }
            }
          }
        } else {
          exchange.sendResponseHeaders(404, -1)
        }
        else -> exchange.sendResponseHeaders(204, -1)
      }
      exchange.close()
    }
    server.start()
  }

  /**
   * An ICY radio stream as such servers send it (raw HTTP/1.0 with a lower-case icy-metaint header): WAV
   * audio with a StreamTitle block after every META_INT bytes, one title per block in turn.
   */
  private val icy = ServerSocket(0, 8, InetAddress.getLoopbackAddress())

  init {
    thread(isDaemon = true) {
      while (!icy.isClosed) {
        val socket = runCatching { icy.accept() }.getOrNull() ?: break
        thread(isDaemon = true) { socket.use(::stream) }
      }
    }
  }

  private fun stream(socket: Socket) {
    val request = socket.getInputStream().bufferedReader().lineSequence().takeWhile { it.isNotEmpty() }.toList()
    requests.add(Request(request.first(), request.drop(1).associate { it.substringBefore(":").lowercase() to it.substringAfter(":").trim() }, ""))
    val titles = request.first().split(" ")[1].removePrefix("/").split("/").map { java.net.URLDecoder.decode(it, "UTF-8") }
    val withTitles = request.any { it.equals("icy-metadata: 1", ignoreCase = true) }
    val out = socket.getOutputStream()
    out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\n${if (withTitles) "icy-metaint: $META_INT\r\n" else ""}\r\n".toByteArray())
    val audio = AndroidHost.writeTone(File.createTempFile("icy", ".wav"), 4.0, 330.0).readBytes()
    runCatching {
      audio.toList().chunked(META_INT).forEachIndexed { i, chunk ->
        out.write(chunk.toByteArray())
        if (withTitles) {
          val text = titles.getOrNull(i)?.let { "StreamTitle='$it';" }?.toByteArray() ?: ByteArray(0)
          val blocks = (text.size + 15) / 16
          out.write(blocks)
          out.write(text.copyOf(blocks * 16))
        }
      }
    }
  }

  override fun close() {
    server.stop(0)
    icy.close()
  }

  private companion object {
    const val META_INT = 16_000
  }
}
