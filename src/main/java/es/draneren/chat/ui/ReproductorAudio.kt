/*
 * Fetches a creation's audio, writes it to a cache file named after its id and plays it with a new
 * MediaPlayer, reporting state through the caller's cargando and sonando flags.
 */
package es.draneren.chat.ui

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import java.io.File

// Baja el audio y lo reproduce.
internal suspend fun descargarYReproducir(
    acciones: AccionesEstudio,
    id: String,
    ctx: Context,
    cargando: MutableState<Boolean>,
    sonando: MutableState<Boolean>,
    player: Array<MediaPlayer?>
) {
    val bytes = acciones.archivo(id)
    // Cleared before the null check so loading ends on every path.
    cargando.value = false
    if (bytes == null) {
        acciones.avisar("No se pudo bajar el audio.")
        return
    }

    // Lo escribimos en la caché y lo reproducimos desde ese archivo
    val archivo = File(ctx.cacheDir, "creacion-$id.wav")
    archivo.writeBytes(bytes)

    val reproductor = MediaPlayer()
    runCatching {
        reproductor.setDataSource(archivo.absolutePath)
        reproductor.setOnCompletionListener { sonando.value = false }
        reproductor.prepare()
        reproductor.start()
    }.onSuccess {
        // The player is stored only after start succeeds, so the disposer only ever releases a
        // started player; one already in the slot is released first.
        player[0]?.release()
        player[0] = reproductor
        sonando.value = true
    }.onFailure {
        // This runs when any step from setDataSource to start fails; the player is released here
        // because it was never stored.
        reproductor.release()
        acciones.avisar("No se pudo reproducir.")
    }
}
