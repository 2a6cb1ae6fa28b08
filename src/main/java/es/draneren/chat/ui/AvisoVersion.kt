/*
 * Renders a version-update card in Compose from a VersionApp: a title with the app name and
 * version, a bulleted list of its first notes and two buttons anchored to the right. The
 * composable keeps no state of its own. The caller decides what "Más tarde" and "Descargar" do
 * through the two callbacks. "Descargar" first tries to open app.url through the platform URI
 * handler and then always calls its callback.
 */
package es.draneren.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.draneren.chat.R
import es.draneren.chat.VersionApp

/**
 * Aviso de "hay una versión nueva": una tarjeta con la versión, hasta [MAX_NOTAS] notas
 * y los botones "Más tarde" y "Descargar".
 *
 *  - "Más tarde" solo llama a [alMasTarde].
 *  - "Descargar" abre la URL de la versión y luego llama a [alDescargar].
 *  - Spacer(weight 1f) empuja los botones a la derecha.
 */
@Composable
fun AvisoVersion(app: VersionApp, alMasTarde: () -> Unit, alDescargar: () -> Unit) {
    // c supplies the card's superficie background and the suave colour used for notes and the "Más
    // tarde" label.
    val c = LocalColores.current
    val handler = LocalUriHandler.current

    // Modifier order matters: the first padding is an outer margin left outside the rounded
    // background, and the second padding applies inside the card around its content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, end = 12.dp, bottom = 6.dp)
            .background(c.superficie, RoundedCornerShape(12.dp))
            .padding(start = 14.dp, top = 10.dp, end = 6.dp, bottom = 2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The title joins the nombre_completo string resource with app.version, so the app name
        // follows the current locale's resources.
        Text(
            "Hay una versión nueva de ${stringResource(R.string.nombre_completo)}: ${app.version}",
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(end = 8.dp),
        )
        // Como mucho MAX_NOTAS notas.
        app.notas.take(MAX_NOTAS).forEach { nota ->
            Text(
                "• $nota",
                color = c.suave,
                fontSize = 13.sp,
                lineHeight = 17.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(end = 8.dp, top = 2.dp),
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Todo el hueco sobrante a la izquierda → botones anclados a la derecha.
            Spacer(Modifier.weight(1f))
            TextButton(onClick = alMasTarde) { Text("Más tarde", color = c.suave) }
            // Keyed on handler, app and alDescargar, the click lambda is rebuilt only when one of
            // them changes, so the same lambda is reused across recompositions.
            val onDescargar = remember(handler, app, alDescargar) {
                {
                    // Si no se puede abrir la URL, el fallo se ignora y se avisa al caller igual.
                    runCatching { handler.openUri(app.url) }
                    alDescargar()
                }
            }
            TextButton(onClick = onDescargar) { Text("Descargar") }
        }
    }
}

/**
 * With six notes, take(4) shows only the first four, and each note is cut with an ellipsis after
 * two lines.
 */
private const val MAX_NOTAS = 4
