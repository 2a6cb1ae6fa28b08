/*
 * Builds the main chat screen: a modal side drawer wrapping a scaffold with top bar, bottom bar
 * and chat content, plus dialogs for context, moving, files, renaming and deleting. State is read
 * from Estado and every user action goes out through Acciones callbacks. Each dialog is driven by
 * a local boolean flag: a top-bar callback sets it and the dialog's close callback clears it. A
 * private helper turns an offset timestamp into a day-age group label.
 */
package es.draneren.chat.ui

import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.draneren.chat.Estado
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/** Sugerencias rápidas del panel inicial: título, detalle y mensaje completo. */
private val SUGERENCIAS = listOf(
    Triple(
        "Explícame algo",
        "cómo funciona la memoria RAM, en sencillo",
        "Explícame en sencillo cómo funciona la memoria RAM."
    ),
    Triple(
        "Ayúdame a escribir",
        "un correo para pedir un día libre",
        "Ayúdame a escribir un correo breve y educado para pedir un día libre."
    )
)

/** Pantalla principal: cajón lateral + panel de chat. */
@Composable
fun PantallaPrincipal(e: Estado, a: Acciones) {
    // The same drawer state goes to the drawer content and the top bar, so both can open or close
    // the drawer.
    val cajon = rememberDrawerState(DrawerValue.Closed)
    // Opening and closing a drawer are suspend calls, so click handlers launch them in this
    // composition-bound scope.
    val ambito = rememberCoroutineScope()

    ModalNavigationDrawer(
        drawerState = cajon,
        drawerContent = {
            ModalDrawerSheet(
                modifier = Modifier.width(300.dp),
                drawerContainerColor = MaterialTheme.colorScheme.surfaceContainerLow
            ) { contenidoCajon(e, a, ambito, cajon) }
        }
    ) {
        // These flags use plain remember, so a configuration change resets them and closes any
        // open dialog.
        var mostrarOtro by remember { mutableStateOf(false) }
        var mostrarRenombrar by remember { mutableStateOf(false) }
        var mostrarBorrar by remember { mutableStateOf(false) }
        var mostrarContexto by remember { mutableStateOf(false) }
        var mostrarMover by remember { mutableStateOf(false) }
        var mostrarArchivos by remember { mutableStateOf(false) }
        // El usuario tiene la herramienta de archivos o la de código.
        val herramientasUtiles = e.yo?.herramientas?.any { it == "archivos" || it == "codigo" } == true

        // The top bar takes its arguments by position, so their order matters: files, context and
        // other callbacks, then the tools flag, actions, and the rename, move and delete
        // callbacks.
        Scaffold(
            containerColor = MaterialTheme.colorScheme.background,
            topBar = { barraSuperior(e, ambito, cajon, { mostrarArchivos = true }, { mostrarContexto = true }, { mostrarOtro = true }, herramientasUtiles, a, { mostrarRenombrar = true }, { mostrarMover = true }, { mostrarBorrar = true }) },
            bottomBar = { barraInferior(e, a) },
            content = { padding -> contenidoPrincipal(e, a, padding) }
        )

        // Información de contexto.
        if (mostrarContexto) {
            // Nothing is drawn when there is no current chat or it has no context.
            val ctx = e.chat?.contexto
            if (ctx != null) {
                // Actions are disabled while a response is streaming; compacting closes the dialog
                // before calling a.compactar.
                DialogoContexto(
                    contexto = ctx,
                    puedeActuar = !e.respuestaActiva,
                    onCompactar = { mostrarContexto = false; a.compactar() },
                    onCerrar = { mostrarContexto = false }
                )
            }
        }

        // Mover a proyecto.
        if (mostrarMover) {
            // a.mover is passed through unchanged; only onCerrar clears the flag.
            DialogoMover(
                proyectos = e.proyectos,
                proyectoActual = e.chat?.proyecto,
                onMover = a.mover,
                onCerrar = { mostrarMover = false }
            )
        }

        // Archivos del chat.
        if (mostrarArchivos && e.chat != null) {
            // The files dialog needs an open chat, and deleting is allowed only with the files or
            // code tool.
            DialogoArchivos(
                archivos = e.archivos,
                puedeBorrar = herramientasUtiles,
                onDescargar = a.descargarArchivo,
                onBorrar = a.borrarArchivo,
                onSubir = a.subirArchivo,
                onAviso = a.avisar,
                onCerrar = { mostrarArchivos = false }
            )
        }

        if (mostrarRenombrar) {
            // The title is seeded from the current chat, or empty without one; because it lives
            // inside the if, reopening the dialog seeds it again.
            var titulo by rememberSaveable { mutableStateOf(e.chat?.titulo ?: "") }
            AlertDialog(
                onDismissRequest = { mostrarRenombrar = false },
                confirmButton = { ConfirmarRenombrar(a, titulo) { mostrarRenombrar = false } },
                dismissButton = { CancelarRenombrar { mostrarRenombrar = false } },
                title = { TituloRenombrar() },
                text = { TextoRenombrar(titulo) { titulo = it } }
            )
        }

        // Confirmación de borrado.
        if (mostrarBorrar) {
            // Deletion runs only through the confirm button; dismissing just clears the flag.
            AlertDialog(
                onDismissRequest = { mostrarBorrar = false },
                confirmButton = { ConfirmarBorrar(a) { mostrarBorrar = false } },
                dismissButton = { CancelarBorrar { mostrarBorrar = false } },
                title = { TituloBorrar() },
                text = { TextoBorrar() }
            )
        }
    }
}

/** Agrupa un chat por antigüedad: Hoy, Ayer, últimos 7 días, últimos 30 días y Anteriores. */
private fun grupo(actualizado: String): String {
    // An unparsable timestamp lands in "Anteriores".
    val dia = runCatching {
        // The instant is converted to the device zone first, so day boundaries follow local
        // midnight rather than the stored offset.
        OffsetDateTime.parse(actualizado).atZoneSameInstant(ZoneId.systemDefault()).toLocalDate()
    }.getOrNull() ?: return "Anteriores"
    // Counts whole days up to today; a future date gives a negative count and falls into "Hoy".
    val dias = ChronoUnit.DAYS.between(dia, LocalDate.now())
    return when {
        dias <= 0L -> "Hoy"
        dias == 1L -> "Ayer"
        // For example, 2 days gives "Últimos 7 días", 7 days gives "Últimos 30 días" and 30 days
        // gives "Anteriores".
        dias < 7L -> "Últimos 7 días"
        dias < 30L -> "Últimos 30 días"
        else -> "Anteriores"
    }
}
