/*
 * Covers the studio screen, where images, speech and cloned voices are created, followed until
 * they finish, played, saved and deleted. Every test signs in and opens the studio from the
 * drawer. Playback relies on Robolectric's ShadowMediaPlayer, which is given a media-info provider
 * because it cannot read real audio. One test holds the fake server's private lock through
 * reflection to delay the audio download.
 */
package es.draneren.chat

import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import es.draneren.chat.stubs.ServidorFalso
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Imagen, voz y voz clonada: se crean, se siguen hasta acabar, se oyen, se guardan y se borran.
 * Una pantalla alta deja ver a la vez el formulario y las tarjetas de la lista.
 */
@Config(qualifiers = "w411dp-h1400dp")
class EstudioTest : PruebaApp() {
    /**
     * Waits for both the list header and the create button, so the list and the form are both on
     * screen.
     */
    private fun abrirEstudio() {
        entrar("sara")
        esperar("Hola, Sara", parcial = true)
        abrirCajon()
        pulsar("Estudio")
        esperar("Tus creaciones")
        esperar("Crear imagen")
    }

    /**
     * The play control appears only once the speech item has finished, so crearVoz returns with a
     * playable item.
     */
    private fun crearVoz() {
        abrirEstudio()
        pulsar("Voz")
        escribir("Texto a locutar", "Hola a todos")
        pulsar("Crear voz")
        esperar("▶ Escuchar")
    }

    @Test
    fun unaImagenSeCreaSeGuardaYSeBorra() {
        abrirEstudio()
        // Sin texto no se puede crear.
        regla.onNodeWithText("Crear imagen").assertIsNotEnabled()
        escribir("Describe la imagen", "Un faro al atardecer")
        pulsar("Crear imagen")
        // The image is done when a node described by the prompt text appears.
        esperarQue { regla.onAllNodes(hasContentDescription("Un faro al atardecer")).fetchSemanticsNodes().isNotEmpty() }
        val destino = File.createTempFile("imagen", ".png")
        pulsar("Descargar")
        elegirDocumento(Uri.fromFile(destino))
        // Waits until more than 8 bytes have been written, then compares the first four with the
        // expected header.
        esperarQue { destino.length() > 8 }
        assertArrayEquals(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47), destino.readBytes().copyOf(4))
        pulsar("Borrar")
        // confirmar presses the last "Borrar", the dialog's button, not the card's button with the
        // same text.
        confirmar("Borrar")
        esperar("Aún no has creado nada. Escribe arriba y pulsa Crear.")
    }

    @Test
    fun unaVozSeCreaYSeOye() {
        crearVoz()
        // El MediaPlayer de Robolectric no lee audio: se le dice que cualquier fuente dura 1 s.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(1_000, 0) }
        pulsar("▶ Escuchar")
        esperar("❚❚ Pausa")
    }

    @Test
    fun dosToquesMientrasBajaElAudioHacenUnSoloReproductor() {
        crearVoz()
        // A ten-minute duration keeps playback from ending by itself during the test.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(600_000, 0) }
        val reproductores = mutableListOf<MediaPlayer>()
        // Records every MediaPlayer the app creates, so any duplicate is caught by the final
        // check.
        ShadowMediaPlayer.setCreateListener { p, _ -> reproductores += p }
        // Con el servidor parado en su cerrojo el audio no llega hasta después del segundo toque.
        val cerrojo = ServidorFalso::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(servidor) as ReentrantLock
        cerrojo.lock()
        pulsar("▶ Escuchar")
        pulsar("▶ Escuchar")
        cerrojo.unlock()
        pulsar("❚❚ Pausa")
        esperar("▶ Escuchar")
        // With a single player, pausing leaves nothing playing; a second player started by the
        // repeat tap would still be playing here.
        assertFalse(reproductores.any { it.isPlaying })
    }

    @Test
    fun unaMuestraSubidaSirveParaClonarYSeBorra() {
        abrirEstudio()
        pulsar("Clonar voz")
        // 4,000 bytes repeating 0 to 63, enough for an upload but not real audio.
        val muestra = File.createTempFile("muestra", ".wav").apply { writeBytes(ByteArray(4_000) { (it % 64).toByte() }) }
        escribir("Nombre de la voz", "Mi voz")
        pulsar("Elegir muestra de audio…")
        elegirDocumento(Uri.fromFile(muestra))
        pulsar("Es mi voz", parcial = true)
        pulsar("Subir voz")
        esperar("🎙 Mi voz")
        pulsar("🎙 Mi voz")
        escribir("Texto a locutar", "Esto lo digo yo")
        pulsar("Crear con esta voz")
        esperar("▶ Escuchar")
        // The ✕ removes the cloned voice; the confirmation dialog must be accepted before it goes.
        pulsar("✕")
        confirmar("Borrar")
        esperarQue { regla.onAllNodesWithText("🎙 Mi voz").fetchSemanticsNodes().isEmpty() }
    }
}
