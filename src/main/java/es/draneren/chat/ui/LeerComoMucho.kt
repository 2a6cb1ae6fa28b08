package es.draneren.chat.ui

import java.io.ByteArrayOutputStream
import java.io.InputStream

/** Lee del flujo hasta [max] bytes como mucho; un archivo mayor se queda en [max]. */
internal fun InputStream.leerComoMucho(max: Int): ByteArray {
    val salida = ByteArrayOutputStream()
    val trozo = ByteArray(8192)
    while (salida.size() < max) {
        val n = read(trozo, 0, minOf(trozo.size, max - salida.size()))
        if (n < 0) break
        salida.write(trozo, 0, n)
    }
    return salida.toByteArray()
}
