// Stand-in SSTP server for the tests: one call on localhost.
package melvizo.opensstpclient

import java.io.*
import java.net.InetAddress
import java.util.Random
import javax.net.ssl.*

class SstpServer(private val auth: Int, private val password: String) : Thread() {
    private val server = SSLServerSocketFactory.getDefault().createServerSocket(0, 1, InetAddress.getLoopbackAddress())
    val port = server.localPort
    private val clientAddress = byteArrayOf(10, 0, 0, 2)
    private val challenge = ByteArray(16).also(Random()::nextBytes)

    init {
        start()
    }

    override fun run() {
        val socket = server.accept()
        val input = DataInputStream(socket.getInputStream())
        val out = socket.getOutputStream()
        input.skipHeaders()
        out.write("HTTP/1.1 200 OK\r\n\r\n".toByteArray())
        while (true) {
            val body = input.readNBytes((input.readInt() and 0xFFF) - 4)
            // On a disconnect message (type 6) this stub just returns without acknowledging,
            // whereas an SSTP server answers with a disconnect acknowledgement.
            if (body.word(0) == 6) return
            if (body.word(0) == 1) out.write(sstp(1, byteArrayOf(0, 2, 0, 1, 0, 4, 0, 40, 0, 0, 0, 2) + ByteArray(32).also(Random()::nextBytes)) +
                ppp(LCP, 1, 1, if (auth == PAP) PAP_OPTION else CHAP_OPTION))
            if (body.word(0) != 0xFF03) continue
            val data = body.copyOfRange(8, body.size)
            fun reply(protocol: Int, code: Int, data: ByteArray) = out.write(ppp(protocol, code, body[5].toInt(), data))
            fun check(ok: Boolean) = if (ok) reply(auth, body[4] + 1, ByteArray(1)) else out.write(ppp(LCP, 5, 2, ByteArray(0)))
            when (body.word(2) to body[4].toInt()) {
                PAP to 1 -> check(String(data, data[0] + 2, data[data[0] + 1].toInt()) == password)
                CHAP to 2 -> check(ntResponse(challenge, data.copyOfRange(1, 17), String(data, 50, data.size - 50), password) contentEquals data.copyOfRange(25, 49))
                LCP to 1 -> reply(LCP, 2, data)
                LCP to 2 -> if (auth == CHAP) reply(CHAP, 1, byteArrayOf(16) + challenge)
                IPCP to 1 -> reply(IPCP, if (data.copyOfRange(2, 6) contentEquals clientAddress) 2 else 3, byteArrayOf(3, 6) + clientAddress)
            }
        }
    }
}
