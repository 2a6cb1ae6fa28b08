/*
 * Composables for chat attachments: a chip that shows an attachment's name with an optional remove
 * control, and a button that opens the system multi-file picker. The button reads each chosen file
 * fully into memory under a 5 MiB cap and hands every result to the caller's callbacks. Neither
 * composable keeps attachment state, so the caller owns the list and decides what the chip shows.
 */
package es.draneren.chat.ui

import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Ficha visual de un adjunto (borde + nombre + "✕" si se puede quitar). */
@Composable
private fun FichaAdjunto(nombre: String, tipo: String, alQuitar: (() -> Unit)?) {
    val c = LocalColores.current
    Row(
        Modifier.border(1.dp, c.borde, RoundedCornerShape(10.dp))
            .padding(start = 8.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The type string picks a prefix for the name, and any value other than the two handled
        // ones gets no prefix.
        val icono = when (tipo) { "imagen" -> "\ud83d\uddbc "; "texto" -> "\ud83d\udcc4 "; else -> "" }
        Text(icono + nombre, Modifier.widthIn(max = 180.dp), maxLines = 1,
            overflow = TextOverflow.Ellipsis, softWrap = false, fontSize = 13.sp)
        if (alQuitar != null) {
            // The remove mark appears only when a callback is passed, so passing null gives a
            // read-only chip.
            Text("✕", Modifier.clickable { alQuitar() }.padding(horizontal = 6.dp),
                color = c.suave, fontSize = 13.sp)
        }
    }
}

/** Botón de adjuntar: abre el selector del sistema (cualquier tipo, hasta 5 archivos)
 *  y entrega nombre y bytes de cada uno; los ilegibles o de más de 5 MiB se avisan por onError. */
@Composable
private fun BotonAdjuntar(
    onPick: (nombre: String, datos: ByteArray) -> Unit,
    onError: (String) -> Unit,
) {
    val ctx = LocalContext.current
    // Runs after the user returns from the picker. Only the first five URIs are handled and the
    // rest are dropped without any notice, and a file with no display name is called "adjunto".
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        uris.take(5).forEach { uri ->
            val nombre = ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: "adjunto"
            // Se lee un byte de más para detectar si el archivo supera el límite
            val datos = runCatching {
                // A null stream or an exception during opening or reading both leave datos null,
                // which is reported as unreadable.
                ctx.contentResolver.openInputStream(uri)?.use {
                    leerComoMucho(it, 5 * 1024 * 1024 + 1)
                }
            }.getOrNull()
            when {
                datos == null -> onError("No se pudo leer «$nombre».")
                // With a limit of 5,242,880 bytes, a file of exactly that size passes, while a
                // larger one reads 5,242,881 bytes and is rejected.
                datos.size > 5 * 1024 * 1024 ->
                    onError("«$nombre» pasa de 5 MiB.")
                else -> onPick(nombre, datos)
            }
        }
    }
    // The MIME filter accepts any file type.
    IconButton(
        onClick = { launcher.launch("*/*") },
        Modifier.size(36.dp),
    ) {
        Icon(Icons.Outlined.AttachFile, contentDescription = "Adjuntar", Modifier.size(20.dp))
    }
}
