/*
 * Hosts the single Compose screen: it reads the stored appearance from the "ajustes" preferences
 * and collects the ViewModel's state while the UI is visible. The theme and the appearance-menu
 * flag live as remembered state here, and are handed down to ContenidoPrincipal with setters,
 * together with the same preferences and ViewModel.
 */
package es.draneren.chat

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import es.draneren.chat.ui.TemaDraneren
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.draneren.chat.ui.LocalColores
import java.text.NumberFormat
import java.util.Locale

class MainActivity : ComponentActivity() {
    /**
     * Obtained lazily through viewModels(), so the same instance survives configuration changes
     * such as rotation.
     */
    private val vm: AppVM by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Que la interfaz se extienda también por la barra de estado y la del sistema
        // (no tapa ninguna barra, sencillamente las deja transparentes y usa toda la pantalla).
        enableEdgeToEdge()
        // Una sola copia de las preferencias, compartida con el contenido.
        val prefs = getSharedPreferences(
            "ajustes", MODE_PRIVATE
        )

        // remember keeps the theme across recompositions only; if the activity is recreated, it is
        // read again from prefs.
        setContent {
            // Apariencia elegida; por defecto, "sistema" (seguir al móvil).
            var tema by remember { mutableStateOf(prefs.getString("tema", "sistema") ?: "sistema") }
            // Si está abierto el menú de apariencia.
            var menuApariencia by remember { mutableStateOf(false) }

            // Collection stops below STARTED, so no updates arrive while the app is in the
            // background.
            val estado by vm.estado.collectAsStateWithLifecycle()
            // Avisos al ViewModel al volver a la app y al salir de ella
            LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.alVolver() }
            // Every resume is paired with a later pause, so alVolver and alIrse alternate.
            LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) { vm.alIrse() }

            // Setting tema through cambiarTema recomposes from here down, so the new mode applies
            // at once.
            TemaDraneren(preferencia = tema) {
                ContenidoPrincipal(
                    activity = this,
                    prefs = prefs,
                    estado = estado,
                    menuApariencia = menuApariencia,
                    cambiarMenuApariencia = { menuApariencia = it },
                    temaActual = tema,
                    cambiarTema = { tema = it },
                    vm = vm,
                )
            }
        }
    }

}

/*
 * Builds the settings dialog in Compose. Ajustes holds no state of its own: it draws what the
 * caller passes in (theme, versions, usage as Gasto, account as Yo, update-check state as
 * BuscarVersion) and reports every choice through callbacks, so nothing on screen changes until
 * the caller recomposes with new values. Each usage row is drawn by FilaGasto, which formats token
 * counts and draws a progress bar against a limit.
 */
// Panel de ajustes: uso, tema, cambiar contraseña y correo, buscar actualización y salir.
@Composable
fun Ajustes(
    tema: String,
    versionServidor: String,
    versionApp: String,
    gasto: Gasto?,
    yo: Yo?,
    alElegirTema: (String) -> Unit,
    alSalir: () -> Unit,
    alCerrar: () -> Unit,
    alCambiarContrasena: () -> Unit,
    alCambiarCorreo: () -> Unit,
    version: BuscarVersion
) {
    // The palette comes from LocalColores; peligro marks the logout action and any usage bar at
    // 90% or more.
    val c = LocalColores.current
    // The URI handler is read here, during composition, because openUri is later called from a
    // click lambda, where composition locals cannot be read.
    val enlaces = LocalUriHandler.current
    // Tapping outside the dialog and pressing "Cerrar" both call alCerrar, while the button in the
    // dismiss slot logs out through alSalir.
    AlertDialog(
        onDismissRequest = alCerrar,
        confirmButton = { TextButton(onClick = alCerrar) { Text("Cerrar") } },
        dismissButton = {
            TextButton(onClick = alSalir) { Text("Cerrar sesión", color = c.peligro) }
        },
        title = { Text("Ajustes") },
        text = {
            Column {
                // When gasto is null, the whole usage block, including its trailing spacer, is
                // skipped.
                if (gasto != null) {
                    Text("Tu uso", fontWeight = FontWeight.SemiBold)
                    // Usage is input plus output tokens, so hoyEntrada 1200 and hoySalida 300 show
                    // 1.500 against limiteDia.
                    FilaGasto("Hoy", gasto.hoyEntrada + gasto.hoySalida, gasto.limiteDia)
                    FilaGasto("Este mes", gasto.mesEntrada + gasto.mesSalida, gasto.limiteMes)
                    Text(
                        "${gasto.respuestas} respuestas este mes. Cuentan los tokens que lee el " +
                            "modelo (tu conversación) y los que escribe.",
                        color = c.suave,
                        fontSize = 12.sp
                    )
                    Spacer(Modifier.height(12.dp))
                }
                Text("Tema", color = c.suave, fontSize = 13.sp)
                // Each pair maps a stored theme value to its label. Both the row and the radio
                // button call alElegirTema, so tapping the label also selects the theme, but the
                // mark only moves once the caller passes back the new tema.
                listOf("sistema" to "Del sistema", "claro" to "Claro", "oscuro" to "Oscuro").forEach { (v, t) ->
                    Row(
                        Modifier
                            .selectable(selected = tema == v, onClick = { alElegirTema(v) })
                            .padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) { RadioButton(selected = tema == v, onClick = { alElegirTema(v) }); Text(t) }
                }
                Spacer(Modifier.height(6.dp))
                TextButton(onClick = alCambiarContrasena, contentPadding = PaddingValues(0.dp)) {
                    Text("Cambiar contraseña")
                }
                // The email line and button appear only when yo is present and correoActivo is
                // set; an empty correo reads "Sin correo".
                if (yo != null && yo.correoActivo) {
                    Text(
                        if (yo.correo.isEmpty()) "Sin correo" else "Correo: ${yo.correo}",
                        color = c.suave, fontSize = 13.sp
                    )
                    TextButton(onClick = alCambiarCorreo, contentPadding = PaddingValues(0.dp)) {
                        Text("Cambiar correo")
                    }
                }
                Spacer(Modifier.height(6.dp))
                Text("App $versionApp · servidor $versionServidor", color = c.suave, fontSize = 12.sp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The button is disabled while version.buscando is true, so a second search
                    // cannot start while one is running.
                    TextButton(
                        onClick = version.alBuscar,
                        enabled = !version.buscando,
                        contentPadding = PaddingValues(0.dp)
                    ) { Text(if (version.buscando) "Buscando…" else "Buscar actualizaciones") }
                    // The download button appears only when version.nueva is not null, and its
                    // label shows that version.
                    version.nueva?.let { v ->
                        Spacer(Modifier.width(12.dp))
                        TextButton(
                            onClick = {
                                // Abre la descarga; un fallo al abrir el enlace no impide avisar.
                                runCatching { enlaces.openUri(v.url) }
                                version.alDescargar()
                            },
                            contentPadding = PaddingValues(0.dp)
                        ) {
                            Text("Descargar ${v.version}", fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
                // Any result message from the last search is shown as small status text under the
                // buttons.
                version.resultado?.let {
                    Text(it, color = c.suave, fontSize = 12.sp)
                }
            }
        }
    )
}

// Una línea de uso con barra: "Hoy  123 de 200.000".
@Composable
private fun FilaGasto(nombre: String, usado: Long, limite: Long) {
    val c = LocalColores.current
    // The Spanish locale groups digits with dots, so 200000 is formatted as "200.000".
    val esp = NumberFormat.getIntegerInstance(Locale.forLanguageTag("es-ES"))
    Row(Modifier.fillMaxWidth().padding(top = 6.dp), verticalAlignment = Alignment.Top) {
        Text(nombre, fontSize = 14.sp, modifier = Modifier.weight(1f))
        // A limite of zero or less is treated as no limit: the row reads "1.500 tokens" and no bar
        // is drawn.
        val resumen = if (limite > 0) "${esp.format(usado)} de ${esp.format(limite)}" else "${esp.format(usado)} tokens"
        Text(resumen, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
    if (limite > 0) {
        // toFloat avoids integer division, and the clamp keeps the bar full when usage is over the
        // limit, so 250000 of 200000 gives 1.25, which is drawn as 1.0.
        val frac = (usado.toFloat() / limite).coerceIn(0f, 1f)
        // The bar turns to the peligro color from 90%, so 180000 of 200000 (0.9) is already shown
        // as a warning.
        LinearProgressIndicator(
            progress = { frac },
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            color = if (frac >= 0.9f) c.peligro else c.marca,
            trackColor = c.borde
        )
    }
}
