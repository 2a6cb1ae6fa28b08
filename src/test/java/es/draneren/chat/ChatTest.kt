/*
 * Drives the chat screen through PruebaApp's helpers against the fake server, whose model echoes
 * each message as "Me dices: «…»." so every test can recognise its own reply. mandar waits until
 * the ViewModel state counts one more finished reply. empezarRespuesta waits only for the stop
 * button. servidor.pausaMs slows the server so a reply is still streaming when a test acts on it.
 * File tests answer the system picker by returning a result to the pending activity through
 * Robolectric shadows.
 */
package es.draneren.chat

import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboCursor

/** Enviar, parar, regenerar, editar, modelo y nivel, panel lateral, contexto, adjuntos y archivos. */
class ChatTest : PruebaApp() {
    private fun dentro() {
        entrar("ana")
        esperar("Hola, Ana", parcial = true)
    }

    /** Alta, para que las dos respuestas quepan a la vez en la lista. */
    @Test @Config(qualifiers = "w411dp-h1400dp")
    fun dosMensajesTerminanConSuModelo() {
        dentro()
        // Sin texto el botón de enviar sigue apagado.
        regla.onNode(hasContentDescription("Enviar")).assertIsNotEnabled()
        mandar("Hola mundo")
        mandar("Y otra cosa")
        esperar("Me dices: «Hola mundo».", parcial = true)
        esperar("Me dices: «Y otra cosa».", parcial = true)
        // Counted by substring: each finished reply carries one label with the default model's
        // name.
        assertEquals(2, cuantos("Rápido · "))
    }

    @Test
    fun pararDejaLaRespuestaDetenida() {
        dentro()
        // Slows the fake server so the reply is still running when the stop button is pressed.
        servidor.pausaMs = 400
        empezarRespuesta("Cuéntame algo largo")
        regla.onNode(hasContentDescription("Parar")).performClick()
        esperar("Respuesta detenida.")
    }

    @Test
    fun regenerarSustituyeLaRespuesta() {
        dentro()
        mandar("Hola mundo")
        // Slows regeneration so the button's disappearance can be seen before it returns.
        servidor.pausaMs = 100
        pulsar("Regenerar")
        esperarQueNo("Regenerar")
        esperar("Regenerar")
        // A single echo proves the old reply was replaced rather than a second one appended.
        assertEquals(1, cuantos("Me dices: «Hola mundo»."))
    }

    @Test
    fun editarElUltimoMensajeCortaElChat() {
        dentro()
        mandar("Hola mundo")
        pulsar("Editar")
        // The edit field is the node that both holds the old text and accepts input.
        regla.onNode(hasText("Hola mundo") and hasSetTextAction()).performTextReplacement("Adiós mundo")
        pulsar("Enviar")
        esperar("Me dices: «Adiós mundo».", parcial = true)
        // The old reply disappears, so editing the last message discards what followed it.
        esperarQueNo("Me dices: «Hola mundo».", parcial = true)
    }

    @Test
    fun conModeloQuePiensaYNivelAltoHayRazonamiento() {
        dentro()
        // Opens the model picker from the current model's label, picks the model labelled "Listo ·
        // ", then raises the reasoning level from off to high.
        pulsar("Rápido")
        pulsar("Listo · ", parcial = true)
        pulsar("Apagado")
        pulsar("Alto")
        mandar("¿Qué tal estás?")
        esperar("Pensó durante", parcial = true)
    }

    @Test
    fun unModeloExperimentalPideAceptarAntesDeEnviar() {
        dentro()
        pulsar("Rápido")
        pulsar("Nuevo · ", parcial = true)
        esperar("Modelo en fase de pruebas")
        pulsar("Cancelar")
        escribir("Pregunta lo que quieras…", "Hola")
        regla.onNode(hasContentDescription("Enviar")).performClick()
        // El envío espera a que se acepte el aviso.
        esperar("Modelo en fase de pruebas")
        // The send is held back, so no echo exists until the warning is accepted.
        assertEquals(0, cuantos("Me dices"))
        pulsar("Entiendo, continuar")
        esperar("Me dices: «Hola».", parcial = true)
    }

    @Test
    fun elPanelBuscaAbreRenombraYBorra() {
        dentro()
        mandar("ballenas azules")
        // Starts a separate chat, so the two messages live in different conversations for the
        // search.
        regla.onNode(hasContentDescription("Nuevo chat")).performClick()
        mandar("gatos negros")
        abrirCajon()
        escribir("Buscar", "ballenas")
        // Ya solo queda la burbuja del chat abierto: el de gatos no sale en el panel.
        esperarQue { regla.onAllNodesWithText("gatos negros").fetchSemanticsNodes().size == 2 }
        pulsar("ballenas azules")
        esperar("Me dices: «ballenas azules».", parcial = true)
        regla.onNode(hasContentDescription("Más opciones")).performClick()
        pulsar("Renombrar")
        escribir("Título", "Cetáceos")
        // Requiring a click action skips any non-clickable node with the same text.
        regla.onNode(hasText("Renombrar") and androidx.compose.ui.test.hasClickAction()).performClick()
        esperar("Cetáceos")
        regla.onNode(hasContentDescription("Más opciones")).performClick()
        // The first press picks the menu entry; the second presses the confirmation that follows.
        pulsar("Borrar")
        pulsar("Borrar")
        esperar("Hola, Ana", parcial = true)
        esperarQueNo("Cetáceos")
    }

    @Test
    fun compactarDejaLaTarjetaDeResumen() {
        dentro()
        mandar("Primera pregunta")
        mandar("Segunda pregunta")
        pulsar("≈", parcial = true)
        // Picks the compaction option from the menu opened by the "≈" control.
        pulsar("compactar Copilot")
        esperar("Chat compactado aquí", parcial = true)
    }

    @Test
    fun unaImagenAdjuntaAvisaSiElModeloNoVe() {
        dentro()
        val png = File.createTempFile("foto", ".png").apply {
            // A temp .png with eight fixed leading bytes and 64 zero bytes; the test expects its
            // chip to read "imagen".
            writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) + ByteArray(64))
        }
        regla.onNode(hasContentDescription("Adjuntar")).performClick()
        // Answers the document picker that the attach button just opened.
        elegirDocumento(Uri.fromFile(png))
        esperar("imagen")
        esperar("Rápido no ve imágenes: elige un modelo con visión.")
        regla.onNode(hasContentDescription("Quitar")).performClick()
        esperarQue { cuantos("imagen") == 0 }
    }

    @Test
    fun unaLineaConUnNumeroMuyLargoSaleComoTexto() {
        dentro()
        // El modelo de prueba empieza una línea de su respuesta con el nombre del adjunto de texto.
        val uri = Uri.parse("content://pruebas/notas")
        // Through the ContentResolver shadow, the URI gets a one-row cursor with only a display
        // name and a byte stream, so the app can read both without a real provider.
        escena.onActivity { act ->
            Shadows.shadowOf(act.contentResolver).apply {
                setCursor(uri, RoboCursor().apply {
                    setColumnNames(listOf(OpenableColumns.DISPLAY_NAME))
                    setResults(arrayOf(arrayOf<Any>("20261218063000. notas.txt")))
                })
                registerInputStream(uri, "uno dos tres".byteInputStream())
            }
        }
        regla.onNode(hasContentDescription("Adjuntar")).performClick()
        elegirDocumento(uri)
        esperar("20261218063000. notas.txt")
        mandar("Mira esto")
        // The whole name must appear inside the sentence, so the line starting with the long
        // number is shown as plain text with the number intact.
        esperar("20261218063000. notas.txt tiene 1 línea(s)", parcial = true)
    }

    @Test
    fun losArchivosDelChatSeSubenBajanYBorran() {
        dentro()
        mandar("Hola")
        // "uno dos tres" is 12 ASCII characters, hence the 12 bytes expected in the listing.
        val origen = File.createTempFile("notas", ".txt").apply { writeText("uno dos tres") }
        regla.onNode(hasContentDescription("Archivos del chat")).performClick()
        pulsar("Subir archivo")
        elegirDocumento(Uri.fromFile(origen))
        esperar("12 bytes")
        val destino = File.createTempFile("bajado", ".txt")
        pulsar("Descargar")
        // The second picker answers the save location; the app writes the download into this file.
        elegirDocumento(Uri.fromFile(destino))
        // Waits for the write to finish before comparing contents byte for byte.
        esperarQue { destino.length() == 12L }
        assertArrayEquals(origen.readBytes(), destino.readBytes())
        pulsar("Borrar")
        esperar("Este chat aún no tiene archivos.")
    }

    @Test
    fun alVolverALaAppSigueLaRespuesta() {
        dentro()
        servidor.pausaMs = 150
        empezarRespuesta("Hola de nuevo")
        // CREATED sends the activity to the background while the reply streams. After a second of
        // real time, resuming must show the finished echo and its token metrics.
        escena.moveToState(Lifecycle.State.CREATED)
        Thread.sleep(1_000)
        escena.moveToState(Lifecycle.State.RESUMED)
        esperar("Me dices: «Hola de nuevo».", parcial = true)
        esperar(" tokens", parcial = true)
    }
}
