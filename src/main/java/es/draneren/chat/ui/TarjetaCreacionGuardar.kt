/*
 * Fetches a creation's bytes and writes them to the chosen Uri through the content resolver,
 * reporting each outcome with acciones.avisar.
 */
package es.draneren.chat.ui

import android.content.Context
import android.net.Uri
import es.draneren.chat.Creacion

// Guarda el archivo en la ruta que se elija.
internal suspend fun guardarCreacion(
    acciones: AccionesEstudio,
    cr: Creacion,
    ctx: Context,
    uri: Uri
) {
    val bytes = acciones.archivo(cr.id)
    if (bytes == null) {
        acciones.avisar("No se pudo bajar el archivo.")
        return
    }

    runCatching {
        // `use` closes the stream even if write throws, and that exception then reaches onFailure.
        ctx.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
    }.onSuccess {
        acciones.avisar("Guardado.")
    }.onFailure {
        acciones.avisar("No se pudo guardar.")
    }
}
