package com.telsavex.afterglow

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

/*

Plain HTTP over a raw socket, only to private IPv4 addresses (10/8, 172.16/12, 192.168/16).
*/
object LanHttp {

    fun isHome(host : String) : Boolean {
        val p = host.split('.').mapNotNull {it.toIntOrNull()}
        if (p.size != 4) return false
        if (p.any {it < 0 || it >= 256}) return false
        return p[0] == 10
                || (p[0] == 172 && p[1] in 16..31)
                || (p[0] == 192 && p[1] == 168)
    }

    // Sends one HTTP/1.1 request and returns the status code and the body
    fun request (method : String, host : String, port : Int, path : String, token : String, body : String) : Pair<Int, String> {
        require(isHome(host) && port in 1..65535 && path.startsWith("/api/")) {"Not a home network address"}
        return Socket().use {s ->
            s.connect(InetSocketAddress(InetAddress.getByName(host), port), 4000)
            s.soTimeout = 20000
            val raw = body.toByteArray(Charsets.UTF_8)
            val head = buildString {
                append("$method $path HTTP/1.1\r\n")
                append("Host: $host:$port\r\n")
                append("Content-Type: application/json\r\n")
                append("Content-Length: ${raw.size}\r\n")
                append("Connection: close\r\n")
                if (token.isNotEmpty()) append("Authorization: Bearer $token\r\n")
                append("\r\n")
            }
            val out = s.getOutputStream()
            out.write(head.toByteArray(Charsets.US_ASCII))
            out.write(raw)
            out.flush()

            val input = BufferedInputStream(s.getInputStream())
            val status = readLine(input).split(' ').getOrNull(1)?.toIntOrNull() ?: 0
            var need = -1
            var chunked = false
            while (true) {
                val line = readLine(input)
                if (line.isEmpty()) break
                val colon = line.indexOf(':')
                if (colon > 0 && line.substring(0, colon).trim().equals("Content-Length", true)) {
                    need = line.substring(colon + 1).trim().toIntOrNull() ?: -1
                }
                if (colon > 0 && line.substring(0, colon).trim().equals("Transfer-Encoding", true)) {
                    chunked = line.substring(colon + 1).contains("chunked", true)
                }
            }
            val received = ByteArrayOutputStream()
            val buf = ByteArray(1 shl 14)
            var left = if (chunked) chunkSize(input) else if (need >= 0) need else (1 shl 24)
            var seen = 0
            while (seen < left && seen >= 0) {
                val r = input.read(buf, 0, minOf(buf.size, left - seen))
                if (r < 0) break
                received.write(buf, 0, r)
                seen += r
                if (chunked && seen == left) {
                    readLine(input)
                    left = chunkSize(input)
                    seen = 0
                }
            }
            status to received.toString("UTF-8")
        }
    }

    // The size line of the next chunk of a chunked body; 0 at its end
    private fun chunkSize(input : BufferedInputStream) : Int =
        readLine(input).substringBefore(';').trim().toIntOrNull(16) ?: 0

    private fun readLine(input : BufferedInputStream) : String {
        val line = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0 || b == '\n'.code) break
            if (b != '\r'.code) line.write(b)
            if (line.size() > 1 shl 13) break
        }
        return line.toString("UTF-8")
    }
}
