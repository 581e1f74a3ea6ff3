// Stand-in for the network path of ffmpeg: ffmpeg resolves host names itself, not through the
// JVM's hosts file, so the tests and the start give it http_proxy=http://localhost:3128, and this
// CONNECT proxy hands every tunnel to the stand-in server on this machine's port 443.
package stand

import java.net.BindException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

object Proxy {
    fun install(s: Stand) {
        val server = try { ServerSocket(3128, 50, InetAddress.getLoopbackAddress()) } catch (e: BindException) { return }
        daemon { while (true) { val c = server.accept(); daemon { tunnel(c) } } }
    }

    private fun daemon(f: () -> Unit) = Thread { try { f() } catch (_: Exception) {} }.apply { isDaemon = true; start() }

    private fun tunnel(c: Socket) = c.use {
        val inp = c.getInputStream()
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) { val b = inp.read(); if (b < 0) return; head.append(b.toChar()) }
        if (!head.startsWith("CONNECT ")) { c.getOutputStream().write("HTTP/1.1 405 CONNECT only\r\n\r\n".toByteArray()); return }
        Socket(InetAddress.getLoopbackAddress(), 443).use { u ->
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            val back = daemon { u.getInputStream().copyTo(c.getOutputStream()); c.shutdownOutput() }
            try { inp.copyTo(u.getOutputStream()); u.shutdownOutput() } catch (_: Exception) {}
            back.join()
        }
    }
}
