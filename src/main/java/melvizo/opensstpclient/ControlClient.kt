/*
 * Runs one SSTP client session on a background thread. connect opens TLS, sends the HTTP duplex
 * request and loops over SSTP packets. Control packets are answered there, and PPP frames go to
 * onPpp, which steps through LCP, PAP or MS-CHAPv2 and IPCP. Once IPCP is acked, establish opens
 * the tun, and a second thread feeds tun reads back through send. kill ends all of it once and
 * reports the reason.
 */
package melvizo.opensstpclient

import android.os.ParcelFileDescriptor
import android.preference.PreferenceManager
import melvizo.opensstpclient.PreferenceKey.*
import org.bouncycastle.crypto.digests.MD4Digest
import java.io.*
import java.net.*
import java.security.*
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.*
import kotlin.concurrent.thread

const val LCP = 0xC021
const val PAP = 0xC023
const val CHAP = 0xC223
const val IPCP = 0x8021
/**
 * LCP option 3 (authentication protocol), length 4, protocol 0xC023; CHAP_OPTION adds the
 * algorithm byte 0x81 for MS-CHAPv2.
 */
val PAP_OPTION = byteArrayOf(3, 4, -64, 0x23)
val CHAP_OPTION = byteArrayOf(3, 5, -62, 0x23, -127)

/**
 * Big-endian low 16 bits, e.g. short(1500) gives 0x05 0xDC.
 */
fun short(n: Int) = byteArrayOf((n shr 8).toByte(), n.toByte())

fun ByteArray.word(i: Int) = (this[i].toInt() and 0xFF shl 8) + (this[i + 1].toInt() and 0xFF)

/**
 * Version byte 0x10, type 0 for data or 1 for control, then a length that counts the 4 header
 * bytes.
 */
fun sstp(type: Int, body: ByteArray) = byteArrayOf(0x10, type.toByte()) + short(body.size + 4) + body

/**
 * PPP address 0xFF and control 0x03, then protocol, code and id, and a length that counts code,
 * id, length and data.
 */
fun ppp(protocol: Int, code: Int, id: Int, data: ByteArray) =
    sstp(0, byteArrayOf(-1, 3) + short(protocol) + code.toByte() + id.toByte() + short(data.size + 4) + data)

fun DataInputStream.skipHeaders() {
    var last = 0
    // The Int keeps only the last four bytes read, so the loop stops just after the CR LF CR LF
    // that ends the headers.
    while (last != 0x0D0A0D0A) last = last shl 8 or readUnsignedByte()
}

fun ntResponse(serverChallenge: ByteArray, peerChallenge: ByteArray, user: String, password: String): ByteArray {
    val challengeHash = MessageDigest.getInstance("SHA-1").digest(peerChallenge + serverChallenge + user.toByteArray()).copyOf(8)
    val secret = password.toByteArray(Charsets.UTF_16LE)
    // MD4 fills 16 bytes, and the 5 trailing zeros pad the hash to the 21 bytes that three 7-byte
    // DES keys need.
    val hash = ByteArray(21).also { MD4Digest().run { update(secret, 0, secret.size); doFinal(it, 0) } }
    return (0..2).map { i ->
        val bits = hash.copyOfRange(7 * i, 7 * i + 7).fold(0L) { v, b -> v shl 8 or (b.toLong() and 0xFF) }
        // Spreads 56 bits over 8 key bytes, 7 bits each in the high bits: j = 0 takes bits 55..49
        // and j = 7 takes bits 6..0.
        val key = ByteArray(8) { j -> ((bits shr 49 - 7 * j).toInt() shl 1).toByte() }
        Cipher.getInstance("DES/ECB/NoPadding").run { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "DES")); doFinal(challengeHash) }
    }.reduce(ByteArray::plus)
}

class ControlClient(private val service: SstpVpnService) {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(service)
    private var port = 0
    private var mru = 0
    private var mtu = 0
    private var prefix = 0
    private var socket: Socket? = null
    private var tun: ParcelFileDescriptor? = null
    private lateinit var tunOut: OutputStream
    private lateinit var output: OutputStream
    private lateinit var nonce: ByteArray
    private var killed = false
    /**
     * Bit 1 is set when the server acks our LCP request and bit 2 when we ack its request, so 3
     * means LCP is open.
     */
    private var phase = 0
    private var auth = 0
    private var nextId = 1
    private var address = ByteArray(4)

    private fun text(key: PreferenceKey) = prefs.getString(key.value, "")!!

    private fun allowed(key: PreferenceKey) = prefs.getBoolean(key.value, key == MSCHAPv2)

    private fun number(key: PreferenceKey, default: Int, range: IntRange) =
        text(key).ifEmpty { "$default" }.toIntOrNull()?.takeIf { it in range } ?: error("${key.value} must be in $range")

    fun prepareSetting() = runCatching {
        check(text(HOST) != "") { "No host given" }
        port = number(PORT, 6665, 1..65535)
        mru = number(MRU, DEFAULT_MRU, MIN_MRU..MAX_MRU)
        mtu = number(MTU, DEFAULT_MTU, MIN_MTU..MAX_MTU)
        prefix = number(PREFIX, 32, 0..32)
    }.onFailure { kill(it.message) }.isSuccess

    fun run() {
        thread { runCatching(::connect).onFailure { kill(if (it is IllegalStateException) it.message else "$it") } }
    }

    private fun connect() {
        val host = text(HOST)
        val plain = Socket().also { socket = it }
        // protect keeps this carrier socket out of the VPN, so the tunnel never routes itself.
        service.protect(plain)
        plain.connect(InetSocketAddress(host, port))
        val ssl = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(plain, host, port, true) as SSLSocket
        socket = ssl
        // A positive SSL setting limits TLS to the one protocol sslMap gives, and 0 keeps the
        // defaults.
        prefs.getInt(SSL.value, 0).let { if (it > 0) ssl.enabledProtocols = arrayOf(sslMap.getValue(it)) }
        ssl.startHandshake()
        check(allowed(HV_IGNORED) || HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.session)) { "Certificate not for $host" }
        val input = DataInputStream(BufferedInputStream(ssl.inputStream, INCOMING_BUFFER_SIZE))
        output = BufferedOutputStream(ssl.outputStream, CONTROL_BUFFER_SIZE)
        send(("SSTP_DUPLEX_POST /sra_{BA195980-CD49-458b-9E23-C84EE0ADCD75}/ HTTP/1.1\r\nContent-Length: 18446744073709551615\r\n" +
            "Host: $host\r\nSSTPCORRELATIONID: {${UUID.randomUUID()}}\r\n\r\n").toByteArray())
        input.skipHeaders()
        send(sstp(1, byteArrayOf(0, 1, 0, 1, 0, 1, 0, 6, 0, 1)))
        while (true) {
            val head = ByteArray(4).also(input::readFully)
            // The length is the low 12 bits and includes the header, e.g. 0x0030 leaves a 44-byte
            // body.
            val body = ByteArray((head.word(2) and 0xFFF) - 4).also(input::readFully)
            // Byte 1 is zero for data packets, which carry PPP. For control packets the first body
            // word is the message type, and types other than 2 and 8 are ignored.
            if (head[1] < 1) onPpp(body) else when (body.word(0)) {
                2 -> {
                    // Keeps the 32-byte nonce for the binding sent after authentication, then
                    // opens LCP with an MRU option.
                    nonce = body.copyOfRange(12, 44)
                    send(ppp(LCP, 1, nextId++, byteArrayOf(1, 4) + short(mru)))
                }
                8 -> send(sstp(1, byteArrayOf(0, 9, 0, 0)))
            }
        }
    }

    /**
     * Locked because the tun thread and the control thread both write.
     */
    private fun send(bytes: ByteArray) = synchronized(output) {
        output.write(bytes)
        output.flush()
    }

    private fun onPpp(frame: ByteArray) {
        val protocol = frame.word(2)
        if (protocol == 0x21) return tunOut.write(frame, 4, frame.size - 4)
        // Data ends at the length plus the 4 bytes before code, e.g. length 10 gives 6 bytes.
        val data = frame.copyOfRange(8, frame.word(6) + 4)
        fun reply(code: Int, data: ByteArray) = send(ppp(protocol, code, frame[5].toInt(), data))
        when (protocol to frame[4].toInt()) {
            LCP to 1 -> {
                val method = generateSequence(0) { it + data[it + 1] }.takeWhile { it < data.size }
                    .map { data.copyOfRange(it, it + data[it + 1]) }.find { it[0] == 3.toByte() }
                // A method that is not enabled gets a Configure-Nak proposing MS-CHAPv2 if it is
                // allowed, else PAP.
                if (method != null && !(method contentEquals PAP_OPTION && allowed(PreferenceKey.PAP) || method contentEquals CHAP_OPTION && allowed(MSCHAPv2))) {
                    return reply(3, if (allowed(MSCHAPv2)) CHAP_OPTION else PAP_OPTION)
                }
                reply(2, data)
                auth = method?.word(2) ?: 0
                lcpOpened(2)
            }
            LCP to 2 -> lcpOpened(1)
            LCP to 5 -> {
                reply(6, ByteArray(0))
                // Thrown after the Terminate-Ack, so run hands this message to kill.
                error("The server ended the link")
            }
            // Echo-Reply with magic number 0 and the rest of the data echoed.
            LCP to 9 -> reply(10, ByteArray(4) + data.copyOfRange(4, data.size))
            CHAP to 1 -> {
                val peerChallenge = ByteArray(16).also(SecureRandom()::nextBytes)
                val user = text(USERNAME)
                // 49-byte value: the peer challenge, 8 zero bytes, the 24-byte NT-Response and a
                // zero flag, followed by the name.
                reply(2, byteArrayOf(49) + peerChallenge + ByteArray(8) + ntResponse(data.copyOfRange(1, 17), peerChallenge, user, text(PASSWORD)) + 0 + user.toByteArray())
            }
            PAP to 2, CHAP to 3 -> {
                // The attribute length of 104 counts 8 leading bytes, the 32-byte nonce and 64
                // zeros.
                send(sstp(1, byteArrayOf(0, 4, 0, 1, 0, 3, 0, 104, 0, 0, 0, 2) + nonce + ByteArray(64)))
                requestAddress()
            }
            IPCP to 1 -> reply(2, data)
            IPCP to 2 -> establish()
            IPCP to 3 -> {
                address = data.copyOfRange(2, 6)
                requestAddress()
            }
        }
    }

    private fun lcpOpened(side: Int) {
        phase = phase or side
        val name = text(USERNAME).toByteArray()
        val secret = text(PASSWORD).toByteArray()
        // PAP waits until both LCP sides are open, and with CHAP the server's challenge starts
        // authentication.
        if (phase == 3 && auth == PAP) send(ppp(PAP, 1, nextId++, byteArrayOf(name.size.toByte()) + name + secret.size.toByte() + secret))
    }

    private fun requestAddress() = send(ppp(IPCP, 1, nextId++, byteArrayOf(3, 6) + address))

    private fun establish() {
        val descriptor = service.Builder().addAddress(InetAddress.getByAddress(address), prefix).setMtu(mtu)
            .addRoute(InetAddress.getByAddress(ByteArray(4)), 0).establish() ?: error("No VPN permission")
        tun = descriptor
        tunOut = FileOutputStream(descriptor.fileDescriptor)
        thread {
            val tunIn = FileInputStream(descriptor.fileDescriptor)
            val buffer = ByteArray(DATA_BUFFER_SIZE)
            // Any failure, such as read returning -1 once the tun closes, ends this thread
            // silently.
            runCatching { while (true) send(sstp(0, byteArrayOf(-1, 3, 0, 0x21) + buffer.copyOf(tunIn.read(buffer)))) }
        }
    }

    @Synchronized
    fun kill(reason: String?) {
        if (killed) return
        killed = true
        thread {
            // nonce is set only after output, so send never meets an uninitialised output here.
            runCatching { if (::nonce.isInitialized) send(sstp(1, byteArrayOf(0, 6, 0, 0))) }
            runCatching { socket?.close() }
        }
        runCatching { tun?.close() }
        prefs.edit().putBoolean(SWITCH.value, false).putString(ERRORMESSAGE.value, reason).apply()
        service.notifySwitchOff()
    }
}
