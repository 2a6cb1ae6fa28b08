// Studio files made from the request: a PNG drawn from a hash of the text (written by hand with
// Deflater and CRC32), a 16-bit mono WAV of tones derived from the characters, and a "clone" that
// re-times the chosen sample over the text's length and mixes it with those tones.
package es.draneren.chat.stubs

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import java.util.zip.CRC32
import java.util.zip.Deflater

internal object Medios {
    const val TASA = 16000

    fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)

    fun png(texto: String, formato: String, modelo: String): ByteArray {
        val (w, h) = when (formato) { "vertical" -> 192 to 256; "horizontal" -> 256 to 192; else -> 256 to 256 }
        val hs = sha256("$modelo|$texto".toByteArray())
        fun b(k: Int) = hs[k % hs.size].toInt() and 255
        val colores = List(4) { k -> intArrayOf(b(3 * k), b(3 * k + 1), b(3 * k + 2)) }
        val ancho = 8 + b(12) % 32
        val inclinacion = b(13) % 5 - 2
        // One disc per word (up to 8), placed and coloured by the word's own hash.
        val discos = texto.split(Regex("\\s+")).filter { it.isNotBlank() }.take(8).map { p ->
            val q = sha256(p.lowercase().toByteArray())
            intArrayOf((q[0].toInt() and 255) * w / 256, (q[1].toInt() and 255) * h / 256, 10 + (q[2].toInt() and 255) % 40,
                q[3].toInt() and 255, q[4].toInt() and 255, q[5].toInt() and 255)
        }
        val crudo = ByteArrayOutputStream()
        for (y in 0 until h) {
            crudo.write(0)
            val luz = 0.65 + 0.35 * y / h
            for (x in 0 until w) {
                var c = colores[Math.floorMod(Math.floorDiv(x + inclinacion * y, ancho), 4)]
                for (d in discos) {
                    val dx = x - d[0]; val dy = y - d[1]
                    if (dx * dx + dy * dy <= d[2] * d[2]) c = intArrayOf(d[3], d[4], d[5])
                }
                for (k in 0..2) crudo.write((c[k] * luz).toInt().coerceIn(0, 255))
            }
        }
        val def = Deflater(9)
        def.setInput(crudo.toByteArray()); def.finish()
        val comprimido = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (!def.finished()) comprimido.write(buf, 0, def.deflate(buf))
        def.end()

        val salida = ByteArrayOutputStream()
        salida.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        val cabecera = ByteArrayOutputStream().also {
            DataOutputStream(it).apply { writeInt(w); writeInt(h); writeByte(8); writeByte(2); writeByte(0); writeByte(0); writeByte(0) }
        }
        trozo(salida, "IHDR", cabecera.toByteArray())
        trozo(salida, "IDAT", comprimido.toByteArray())
        trozo(salida, "IEND", ByteArray(0))
        return salida.toByteArray()
    }

    private fun trozo(o: ByteArrayOutputStream, tipo: String, datos: ByteArray) {
        val d = DataOutputStream(o)
        d.writeInt(datos.size)
        val t = tipo.toByteArray(Charsets.US_ASCII)
        d.write(t); d.write(datos)
        val crc = CRC32(); crc.update(t); crc.update(datos)
        d.writeInt(crc.value.toInt())
    }

    /** 70 ms per character: letters and digits sound as tones above base, the rest as silence. */
    fun tonos(texto: String, base: Double): ShortArray {
        val porLetra = TASA * 70 / 1000
        val fundido = TASA * 5 / 1000
        val m = ShortArray(maxOf(1, texto.length) * porLetra)
        texto.forEachIndexed { n, ch ->
            if (!ch.isLetterOrDigit()) return@forEachIndexed
            val f = base * Math.pow(2.0, (ch.lowercaseChar().code % 24) / 12.0)
            for (i in 0 until porLetra) {
                val env = minOf(1.0, i.toDouble() / fundido, (porLetra - i).toDouble() / fundido)
                m[n * porLetra + i] = (Math.sin(2 * Math.PI * f * i / TASA) * env * 9000).toInt().toShort()
            }
        }
        return m
    }

    fun voz(texto: String, motor: String, voz: String): ByteArray {
        val h = sha256("$motor/$voz".toByteArray())
        return wav(tonos(texto, 110.0 + (h[0].toInt() and 255) % 120))
    }

    /** The sample's audio stretched over the text's duration, mixed half and half with its tones. */
    fun clonar(texto: String, muestra: ByteArray): ByteArray {
        val fuente = pcm(muestra)
        val base = 100.0 + (muestra.fold(0) { a, x -> a + (x.toInt() and 255) } % 150)
        val t = tonos(texto, base)
        if (fuente.isEmpty()) return wav(t)
        val out = ShortArray(t.size) { i ->
            val j = (i.toLong() * fuente.size / t.size).toInt()
            ((t[i] + fuente[j]) / 2).toShort()
        }
        return wav(out)
    }

    /** 16-bit samples of a WAV (first channel), or the raw bytes taken as signed 8-bit audio. */
    private fun pcm(b: ByteArray): ShortArray {
        fun le32(i: Int) = (b[i].toInt() and 255) or ((b[i + 1].toInt() and 255) shl 8) or
            ((b[i + 2].toInt() and 255) shl 16) or ((b[i + 3].toInt() and 255) shl 24)
        fun le16(i: Int) = (b[i].toInt() and 255) or ((b[i + 1].toInt() and 255) shl 8)
        if (b.size > 12 && String(b, 0, 4, Charsets.US_ASCII) == "RIFF" && String(b, 8, 4, Charsets.US_ASCII) == "WAVE") {
            var canales = 1; var bits = 16; var i = 12
            while (i + 8 <= b.size) {
                val id = String(b, i, 4, Charsets.US_ASCII); val tam = le32(i + 4)
                if (id == "fmt " && i + 24 <= b.size) { canales = maxOf(1, le16(i + 10)); bits = le16(i + 22) }
                if (id == "data") {
                    val fin = minOf(b.size, i + 8 + maxOf(0, tam))
                    val paso = canales * maxOf(1, bits / 8)
                    return ShortArray((fin - i - 8) / paso) { k ->
                        val p = i + 8 + k * paso
                        if (bits == 8) (((b[p].toInt() and 255) - 128) shl 8).toShort() else le16(p).toShort()
                    }
                }
                if (tam < 0) break
                i += 8 + tam + (tam and 1)
            }
        }
        return ShortArray(b.size) { (b[it].toInt() shl 8).toShort() }
    }

    fun wav(m: ShortArray): ByteArray {
        val o = ByteArrayOutputStream(44 + m.size * 2)
        fun i32(v: Int) { for (k in 0..3) o.write(v shr (8 * k) and 255) }
        fun i16(v: Int) { o.write(v and 255); o.write(v shr 8 and 255) }
        o.write("RIFF".toByteArray()); i32(36 + m.size * 2); o.write("WAVE".toByteArray())
        o.write("fmt ".toByteArray()); i32(16); i16(1); i16(1); i32(TASA); i32(TASA * 2); i16(2); i16(16)
        o.write("data".toByteArray()); i32(m.size * 2)
        for (s in m) i16(s.toInt())
        return o.toByteArray()
    }
}
