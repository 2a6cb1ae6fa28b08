/*
 * Checks the lab screen, which lists the server's running and queued work. A reply in progress
 * shows under "En marcha (1)" with its text. An idle server shows zero running and two empty
 * queues, and a stopped server shows a connection error after refresh.
 */
package es.draneren.chat

import org.junit.Assert.assertEquals
import org.junit.Test

/** La pantalla del laboratorio: lo que el servidor tiene en marcha y en cola. */
class LaboratorioTest : PruebaApp() {
    private fun abrirLaboratorio() {
        entrar("leo")
        esperar("Hola, Leo", parcial = true)
        abrirCajon()
        pulsar("Laboratorio")
        esperar("En cola", parcial = true)
    }

    @Test
    fun unaRespuestaEnCursoSaleEnMarcha() {
        entrar("leo")
        esperar("Hola, Leo", parcial = true)
        // A one-second pause keeps the reply running while the drawer and the lab screen open.
        servidor.pausaMs = 1_000
        empezarRespuesta("faros del norte")
        abrirCajon()
        pulsar("Laboratorio")
        esperar("En marcha (1)")
        esperar("faros del norte")
        esperar("chat · ", parcial = true)
    }

    @Test
    fun sinTrabajoDiceQueNoHayNadaYUnFalloSeVe() {
        abrirLaboratorio()
        esperar("En marcha (0)")
        // Two separate queue sections each show the empty message.
        assertEquals(2, cuantos("Nada en cola."))
        servidor.parar()
        pulsar("Actualizar")
        esperar("No hay conexión con el servidor", parcial = true)
    }
}
