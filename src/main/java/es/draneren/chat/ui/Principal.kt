/*
 * Builds the main chat screen: a modal side drawer wrapping a scaffold with top bar, bottom bar
 * and chat content, plus dialogs for context, moving, files, renaming and deleting. State is read
 * from Estado and every user action goes out through Acciones callbacks. Each dialog is driven by
 * a local boolean flag: a top-bar callback sets it and the dialog's close callback clears it. A
 * private helper turns an offset timestamp into a day-age group label.
 */
package es.draneren.chat.ui

import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.MutableState
import es.draneren.chat.Archivo
import es.draneren.chat.Chat
import es.draneren.chat.Proyecto
import kotlinx.coroutines.CoroutineScope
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
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import es.draneren.chat.PERMISOS_ESTUDIO
import kotlinx.coroutines.delay
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Surface
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.text.style.TextAlign
import es.draneren.chat.Mensaje
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Photo
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import es.draneren.chat.ModeloUsuario
import es.draneren.chat.NIVELES
import android.content.SharedPreferences
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox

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
            val contexto = e.chat?.contexto
            if (contexto != null) {
                // Actions are disabled while a response is streaming; compacting closes the dialog
                // before calling a.compactar.
                DialogoContexto(
                    c = contexto,
                    puedeCompactar = !e.respuestaActiva,
                    alCompactar = { mostrarContexto = false; a.compactar() },
                    alCerrar = { mostrarContexto = false }
                )
            }
        }

        // Mover a proyecto.
        if (mostrarMover) {
            // a.mover is passed through unchanged; only onCerrar clears the flag.
            DialogoMover(
                proyectos = e.proyectos,
                actual = e.chat?.proyecto,
                alMover = a.mover,
                alCerrar = { mostrarMover = false }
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

/** El cajón lateral: el panel Lateral con un cierre del cajón al navegar. */
@Composable
private fun ColumnScope.contenidoCajon(e: Estado, a: Acciones, ambito: CoroutineScope, cajon: DrawerState) =
    with(PantallaPrincipalCajon(e, a, ambito, cajon)) { Content() }

/**
 * Barra de arriba: botón del cajón, título, medidor de contexto, archivos del chat (con las
 * herramientas de archivos o código), chat nuevo y el menú del chat abierto.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun barraSuperior(
    e: Estado, ambito: CoroutineScope, cajon: DrawerState, alArchivos: () -> Unit, alContexto: () -> Unit,
    alOtro: () -> Unit, herramientasUtiles: Boolean, a: Acciones, alRenombrar: () -> Unit, alMover: () -> Unit,
    alBorrar: () -> Unit,
) {
    val c = LocalColores.current
    var menu by remember { mutableStateOf(false) }
    TopAppBar(
        navigationIcon = { BotonCajon(ambito, cajon).Content() },
        title = { TituloPantalla(e).Content() },
        actions = {
            e.chat?.contexto?.let { Medidor(it, alContexto) }
            if (e.chat != null && herramientasUtiles) IconButton(alArchivos) {
                Icon(iconoDraneren("carpeta"), "Archivos del chat", Modifier.size(20.dp), tint = c.suave)
            }
            IconButton(a.nuevoChat) { Icon(iconoDraneren("nuevo"), "Nuevo chat", Modifier.size(20.dp), tint = c.suave) }
            if (e.chat != null) Box {
                IconButton({ menu = true; alOtro() }) { Icon(Icons.Filled.MoreVert, "Más opciones", tint = c.suave) }
                DropdownMenu(menu, { menu = false }) {
                    DropdownMenuItem({ Text("Renombrar") }, { menu = false; alRenombrar() }, leadingIcon = { IconoMenu("lapiz") })
                    DropdownMenuItem({ Text("Mover a un proyecto") }, { menu = false; alMover() }, leadingIcon = { IconoMenu("carpeta") })
                    if (e.chat.proyecto != null) DropdownMenuItem(
                        { Text("Actualizar la memoria del proyecto") }, { menu = false; a.recordar() },
                        leadingIcon = { IconoMenu("memoria") },
                    )
                    DropdownMenuItem(
                        { Text("Borrar", color = c.peligro) }, { menu = false; alBorrar() },
                        leadingIcon = { IconoMenu("papelera", c.peligro) },
                    )
                }
            }
        },
    )
}

/** Barra de abajo: el aviso de versión nueva y, en la conversación, el redactor. */
@Composable
private fun barraInferior(e: Estado, a: Acciones) {
    Column {
        e.actualizacion?.let { AvisoVersion(it, a.posponerVersion, a.quitarAvisoVersion) }
        if (e.laboratorio == null && e.estudio == null && e.proyecto == null) Redactor(e, a)
    }
}

/** El área central, en el mismo orden que TituloPantalla: laboratorio, estudio, proyecto o conversación. */
@Composable
private fun contenidoPrincipal(e: Estado, a: Acciones, padding: PaddingValues) {
    val m = Modifier.padding(padding)
    when {
        e.laboratorio != null -> PantallaLaboratorio(e.laboratorio, a, m)
        e.estudio != null -> PantallaEstudio(e.estudio, e.yo?.herramientas.orEmpty(), e.aviso, a.estudio, m)
        e.proyecto != null -> VistaProyecto(e.proyecto, e.chatsProyecto, e.aviso, a, m)
        else -> Conversacion(e, a, m)
    }
}

/**
 * Los archivos del chat: descargar (al documento que se elija), borrar y subir uno nuevo.
 */
@Composable
private fun DialogoArchivos(
    archivos: List<Archivo>, puedeBorrar: Boolean, onDescargar: (String, (ByteArray) -> Unit) -> Unit,
    onBorrar: (String) -> Unit, onSubir: (String, ByteArray) -> Unit, onAviso: (String) -> Unit, onCerrar: () -> Unit,
) {
    val ctx = LocalContext.current
    val c = LocalColores.current
    // Ruta que se está guardando mientras el selector de documentos está abierto.
    var guardando by rememberSaveable { mutableStateOf<String?>(null) }
    val guardar = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val ruta = guardando
        guardando = null
        if (uri != null && ruta != null) onDescargar(ruta) { bytes ->
            runCatching { ctx.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } }
                .onSuccess { onAviso("«$ruta» guardado.") }
                .onFailure { onAviso("No se pudo guardar «$ruta».") }
        }
    }
    val subir = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        val nombre = ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cur -> if (cur.moveToFirst()) cur.getString(0) else null } ?: "archivo"
        val datos = runCatching { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
        if (datos == null) onAviso("No se pudo leer «$nombre».") else onSubir(nombre, datos)
    }
    AlertDialog(
        onDismissRequest = onCerrar,
        confirmButton = { TextButton(onCerrar) { Text("Cerrar") } },
        dismissButton = { TextButton({ subir.launch("*/*") }) { Text("Subir archivo") } },
        title = { Text("Archivos del chat") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (archivos.isEmpty()) Text("Este chat aún no tiene archivos.", color = c.suave, fontSize = 14.sp)
                archivos.forEach { f ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(f.ruta, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text("${f.bytes} bytes", color = c.suave, fontSize = 12.sp)
                        }
                        TextButton({ guardando = f.ruta; guardar.launch(f.ruta.substringAfterLast('/')) }) { Text("Descargar") }
                        if (puedeBorrar) TextButton({ onBorrar(f.ruta) }) { TextoBorrar(c) }
                    }
                }
            }
        },
    )
}

// Partes del diálogo de renombrar.
@Composable
private fun ConfirmarRenombrar(a: Acciones, titulo: String, cerrar: () -> Unit) =
    TextButton({ cerrar(); a.renombrar(titulo) }, enabled = titulo.isNotBlank()) { Text("Renombrar") }

@Composable
private fun CancelarRenombrar(cerrar: () -> Unit) = TextButton(cerrar) { Text("Cancelar") }

@Composable
private fun TituloRenombrar() = Text("Renombrar el chat")

@Composable
private fun TextoRenombrar(titulo: String, alCambiar: (String) -> Unit) =
    OutlinedTextField(titulo, alCambiar, singleLine = true, label = { Text("Título") })

// Partes del diálogo de borrar el chat.
@Composable
private fun ConfirmarBorrar(a: Acciones, cerrar: () -> Unit) = TextButton({ cerrar(); a.borrar() }) { TextoBorrar(LocalColores.current) }

@Composable
private fun CancelarBorrar(cerrar: () -> Unit) = TextButton(cerrar) { Text("Cancelar") }

@Composable
private fun TituloBorrar() = Text("¿Borrar este chat?")

@Composable
private fun TextoBorrar() = Text("Se borrarán el chat y todos sus mensajes. No se puede deshacer.")

/*
 * Builds the app's side panel as one Compose function that reads a shared Estado snapshot and
 * sends every user action to Acciones. From top to bottom it shows a header, a new-chat button,
 * Estudio and Laboratorio buttons that depend on permissions, a search field that waits 300 ms
 * after typing stops, a scrollable list of chats and projects, and a user row that opens settings.
 * After each action that changes the view, it calls onNavegar once the matching Acciones call has
 * run. The panel keeps no state of its own except the search text and the dialog flag. Everything
 * else is redrawn from estado whenever it changes.
 */
@Composable
fun Lateral(estado: Estado, acciones: Acciones, onNavegar: () -> Unit) {
    // Palette from a composition local; borde, marca, suave and superficie are its fields
    // used below.
    val colores = LocalColores.current
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            Modifier.padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Marca(22)
            Spacer(Modifier.width(10.dp))
            Text("Draneren Chat", fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
        }
        Spacer(Modifier.height(14.dp))
        // Runs nuevoChat first and onNavegar second, the same order every navigating control in
        // this panel uses.
        OutlinedButton(
            onClick = { acciones.nuevoChat(); onNavegar() },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            border = BorderStroke(1.dp, colores.borde),
            contentPadding = PaddingValues(12.dp),
        ) {
            Icon(Icons.Filled.Add, null)
            Spacer(Modifier.width(8.dp))
            Text("Nuevo chat", fontWeight = FontWeight.Medium)
        }
        // botón Estudio: sólo a quien tiene algún permiso de estudio
        val puedeEstudio = estado.yo?.herramientas?.any { it in PERMISOS_ESTUDIO.values } == true
        if (puedeEstudio) {
            Spacer(Modifier.height(8.dp))
            OutlinedButton(
                onClick = { acciones.abrirEstudio(); onNavegar() },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, if (estado.estudio != null) colores.marca else colores.borde),
                contentPadding = PaddingValues(12.dp),
            ) {
                Icon(Icons.Filled.AutoAwesome, null, tint = colores.marca)
                Spacer(Modifier.width(8.dp))
                Column {
                    Text("Estudio", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                    Text(
                        "la biblioteca",
                        fontSize = 11.sp,
                        color = colores.suave,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // botón Laboratorio: sólo a quien tiene el flag de laboratorio
        if (estado.yo?.laboratorio == true) {
            Spacer(Modifier.height(8.dp))
            OutlinedButton(
                onClick = { acciones.abrirLaboratorio(); onNavegar() },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, if (estado.laboratorio != null) colores.marca else colores.borde),
                contentPadding = PaddingValues(12.dp),
            ) {
                Icon(Icons.Filled.Science, null, tint = colores.marca)
                Spacer(Modifier.width(8.dp))
                Column {
                    Text("Laboratorio", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                    Text(
                        "bancos y makers", fontSize = 11.sp, color = colores.suave,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Buscador: estado local; la búsqueda se lanza 300 ms después
        // de la última tecla.
        var textoBusqueda by rememberSaveable { mutableStateOf(estado.busqueda) }
        // Keying the effect on the text restarts it on every keystroke, which cancels the pending
        // delay. buscar therefore runs only after 300 ms with no further change. For example,
        // typing "ab" quickly sends one search for "ab", not one for "a".
        LaunchedEffect(textoBusqueda) {
            delay(300)
            // sólo si sigue siendo distinto
            if (textoBusqueda != estado.busqueda) acciones.buscar(textoBusqueda)
        }
        TextField(
            value = textoBusqueda,
            onValueChange = { textoBusqueda = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Buscar") },
            shape = RoundedCornerShape(10.dp),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = colores.superficie,
                unfocusedContainerColor = colores.superficie,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
            singleLine = true,
        )

        // Diálogo de nombre mientras se crea un proyecto nuevo.
        val creandoProyecto = remember { mutableStateOf(false) }
        // The dialog is composed only while creandoProyecto is true, and cancelling clears the
        // flag so it disappears on the next recomposition.
        if (creandoProyecto.value) {
            DialogoNombre(
                titulo = "Proyecto nuevo",
                alAceptar = { nombre -> acciones.crearProyecto(nombre); onNavegar() },
                alCerrar = { creandoProyecto.value = false },
            )
        }

        // weight(1f) lets the list take all leftover height, which keeps the user row fixed at the
        // bottom of the column.
        LazyColumn(Modifier.weight(1f).padding(top = 6.dp)) {
            listaLateral(estado, colores, creandoProyecto, acciones, onNavegar)
        }

        // usuario actual + acceso a ajustes
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { acciones.ajustes(); onNavegar() }
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank nombreVisible becomes null so that nombre is used instead, and a missing
            // user gives "". For example, nombreVisible "  " with nombre "zeta" gives "zeta", and
            // the avatar then shows "Z".
            val inicial = (estado.yo?.nombreVisible?.ifBlank { null } ?: estado.yo?.nombre ?: "")
            Box(
                Modifier
                    .size(30.dp)
                    .background(MaterialTheme.colorScheme.primary, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // take(1) on an empty string gives "", so the avatar circle stays blank when there
                // is no name.
                Text(
                    inicial.take(1).uppercase(),
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 14.sp,
                )
            }
            // The same fallback chain as the initial above, so the label and the avatar letter
            // always come from the same name.
            Text(
                (estado.yo?.nombreVisible?.ifBlank { null } ?: estado.yo?.nombre ?: ""),
                modifier = Modifier.weight(1f).padding(start = 10.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The icon has no click handler of its own. Tapping anywhere on the row, icon
            // included, triggers the row's ajustes action.
            Icon(
                Icons.Filled.Settings,
                "Ajustes",
                Modifier.size(18.dp),
                tint = colores.suave,
            )
        }
    }
}

/*
 * Fills a lazy side list with a projects header, one entry per project, then the chats, adding a
 * date-group header wherever the group changes. ItemChat draws a single chat row. Every entry
 * receives the same Estado, Acciones and navigation callback passed in.
 */
private fun LazyListScope.listaLateral(
    estado: Estado, colores: Colores, creandoProyecto: MutableState<Boolean>,
    acciones: Acciones, onNavegar: () -> Unit,
) {
    item(key = "cab-proyectos") { CabProyectosItem(colores, creandoProyecto) }
    for (p in estado.proyectos) {
        // Keys carry a kind prefix, "p-" for projects and "g-" for group headers, while chats use
        // their bare id.
        item(key = "p-${p.id}") { ProyectoItem(p, estado, acciones, onNavegar) }
    }

    // Una cabecera de grupo cada vez que cambia el grupo de fecha
    var grupoActual = ""
    for (c in estado.chats) {
        val g = grupo(c.actualizado)
        // A header appears only when the group differs from the previous chat's, so chats in
        // groups A, A, B give header A, two chats, header B, one chat.
        if (g != grupoActual) {
            grupoActual = g
            item(key = "g-$g") { GrupoItem(g, colores) }
        }
        item(key = c.id) { ChatItem(c, estado, acciones, onNavegar) }
    }
    // With no chats, one placeholder item with no key follows the project entries.
    if (estado.chats.isEmpty()) item { VacioItem(estado, colores) }
}

// ───────── Lateral: un chat en la lista ─────────

@Composable
private fun LazyItemScope.CabProyectosItem(colores: Colores, creandoProyecto: MutableState<Boolean>) = LateralItem(colores, creandoProyecto)(this)

@Composable
private fun ProyectoItem(p: Proyecto, estado: Estado, acciones: Acciones, onNavegar: () -> Unit) =
    ProyectoLateralItem(p, estado, acciones, onNavegar).Content()

@Composable
private fun GrupoItem(g: String, colores: Colores) = EtiquetaLateral(g, colores).Content()

@Composable
private fun ChatItem(c: Chat, estado: Estado, acciones: Acciones, onNavegar: () -> Unit) =
    ChatLateralItem(c, estado, acciones, onNavegar).Content()

@Composable
private fun VacioItem(estado: Estado, colores: Colores) = MensajeVacioLateral(estado, colores).Content()

@Composable
internal fun ItemChat(chat: Chat, seleccionado: Boolean, onClick: () -> Unit) {
    val colores = LocalColores.current
    // The click handler comes before the padding, so the whole padded area responds.
    Row(
        Modifier.fillMaxWidth()
            .background(if (seleccionado) colores.superficie else Color.Transparent, RoundedCornerShape(9.dp))
            .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A title of only spaces also shows "Nuevo chat".
        val titulo = chat.titulo.ifBlank { "Nuevo chat" }
        // Weight gives the title the leftover width, so the dot after it keeps its space.
        Text(
            titulo, fontSize = 15.sp,
            fontWeight = if (seleccionado) FontWeight.Medium else null,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // The dot marks a chat whose generando flag is set.
        if (chat.generando) Box(Modifier.size(7.dp).background(colores.suave, CircleShape))
    }
}

/*
 * Draws the chat transcript: with no messages it shows a greeting and suggestion cards, and
 * otherwise a lazy list that hands each message to ConversacionItemContent. A keyed effect keeps the list
 * pinned to its bottom. The indexes of the last user and last assistant turns are worked out once
 * per composition and passed down, so each item can tell whether it may be edited, regenerated or
 * shown as live.
 */
@Composable
private fun Conversacion(estado: Estado, acciones: Acciones, modifier: Modifier) {
    // A missing chat yields an empty list, which leads to the greeting branch below.
    val mensajes = estado.chat?.mensajes.orEmpty()
    val lista = rememberLazyListState()
    // Baja al final al cambiar de chat, al llegar mensajes o al avanzar la respuesta en vivo;
    // espera un frame para que la lista ya tenga sus ítems.
    LaunchedEffect(
        estado.chat?.id, mensajes.size, estado.vivo?.texto?.length,
        estado.vivo?.pensamiento?.length, estado.vivo == null, mensajes.lastOrNull()?.estado,
    ) {
        // Without this guard the target index would be totalItemsCount - 1 = -1.
        if (mensajes.isEmpty()) return@LaunchedEffect
        withFrameNanos { }
        // The very large offset asks for a position past the start of the last item; the list
        // clamps it to the maximum scroll, so the bottom of a long final message stays in view.
        lista.scrollToItem(lista.layoutInfo.totalItemsCount - 1, scrollOffset = Int.MAX_VALUE / 2)
    }

    if (mensajes.isEmpty()) {
        // Saludo + sugerencias (solo en la conversación vacía).
        val yo = estado.yo
        // A blank display name falls back to nombre. If both are null, the name is empty and the
        // greeting reads "Hola, . ¿En qué te ayudo?".
        val nombre = (yo?.nombreVisible?.takeIf { it.isNotBlank() } ?: yo?.nombre).orEmpty()
        Column(
            modifier = modifier.fillMaxSize().padding(20.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Marca(44)
            Spacer(Modifier.height(16.dp))
            Text("Hola, $nombre. ¿En qué te ayudo?", fontSize = 24.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(20.dp))
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each suggestion is unpacked into title, detail and prompt. The equal weight
                // gives every card the same width. A tap sends the prompt with an empty completion
                // callback.
                SUGERENCIAS.forEach { (titulo, detalle, prompt) ->
                    Surface(
                        onClick = { acciones.enviar(prompt) {} },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(14.dp),
                        color = MaterialTheme.colorScheme.background,
                        border = BorderStroke(1.dp, LocalColores.current.borde),
                    ) {
                        Column(
                            modifier = Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Text(titulo, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            Text(detalle, color = LocalColores.current.suave, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
        return
    }

    // Cuál es el último turno del usuario y cuál del asistente.
    val idxUltimoUsuario = mensajes.indexOfLast { it.rol == "usuario" }
    val idxUltimoAsistente = mensajes.indexOfLast { it.rol == "asistente" }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = lista,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        // Keying rows by message id lets rows keep their state when messages are inserted.
        // Compose's LazyColumn requires these ids to be unique within the list.
        items(mensajes.size, key = { mensajes[it].id }) { i ->
            ConversacionItemContent(mensajes, mensajes, idxUltimoUsuario, estado, acciones, idxUltimoAsistente)(this, i)
        }
    }
}

/*
 * Builds the chat input area at the bottom of the screen: banners above the box, attachment chips,
 * the text field, and a row of controls to attach files, pick a model and reasoning level, and
 * send or stop. Redactor reads everything from the Estado snapshot and reports every user action
 * through Acciones callbacks. It also holds its own local state: the typed text, the models
 * accepted this session, the model whose warning dialog is open, and whether a send is waiting for
 * that acceptance. An experimental model must be accepted, either in memory or through a
 * "exp:"-prefixed SharedPreferences flag, before a message is sent with it, and AvisoExperimental
 * is the dialog that records that acceptance.
 */
@Composable
private fun Redactor(e: Estado, a: Acciones) {
    val c = LocalColores.current
    // Only the draft text uses rememberSaveable, so it survives configuration changes; the
    // acceptance and dialog state below start again empty.
    var texto by rememberSaveable { mutableStateOf("") }
    val ctx = LocalContext.current
    // Acceptances persist here under keys of the form "exp:" plus the model name, and necesita
    // reads the same keys.
    val prefs = ctx.getSharedPreferences("draneren", Context.MODE_PRIVATE)
    // In-memory record of models accepted this session, so a second check does not reopen the
    // dialog even when the preference was never written.
    val aceptados = remember { mutableStateListOf<String>() }
    var modeloAviso by remember { mutableStateOf<ModeloUsuario?>(null) }
    // Set only by the send button when it opens the dialog, so that accepting goes on to send the
    // pending text; choosing a model opens the dialog without setting it.
    var enviarTrasAceptar by remember { mutableStateOf(false) }

    // Un modelo experimental pide aceptar el aviso antes de usarlo, salvo que ya se aceptara.
    fun necesita(m: ModeloUsuario?): Boolean =
        m != null && m.experimental && m.nombre !in aceptados && !prefs.getBoolean("exp:" + m.nombre, false)

    // The dialog is shown whenever modeloAviso is non-null, and clearing it is what closes it.
    modeloAviso?.let { m ->
        val aceptar: (Boolean) -> Unit = remember(m, prefs, a, texto) {
            { recordar: Boolean ->
                aceptados.add(m.nombre)
                // recordar comes from the dialog's "no volver a mostrar" box; when set, the flag is
                // stored and the model is not asked about again after a restart.
                if (recordar) prefs.edit().putBoolean("exp:" + m.nombre, true).apply()
                modeloAviso = null
                if (enviarTrasAceptar) {
                    enviarTrasAceptar = false
                    // The remember keys include texto, so this callback sends the current draft;
                    // the second lambda clears the field once a.enviar has dealt with it.
                    a.enviar(texto) { texto = "" }
                }
            }
        }
        // Cancelling also drops the pending send, so a later acceptance reached by another path
        // will not send the old text.
        val cancelar = remember { { modeloAviso = null; enviarTrasAceptar = false } }
        AvisoExperimental(m, aceptar, cancelar)
    }
    Column(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background)
            .navigationBarsPadding()
            .imePadding()
            .padding(start = 10.dp, end = 10.dp, bottom = 8.dp),
    ) {
        // The project banner only appears while no chat is open, when e.proyectoNuevo matches a
        // known project.
        val nuevo = e.proyectos.firstOrNull { it.id == e.proyectoNuevo }.takeIf { e.chat == null }
        if (nuevo != null) AvisoConAccion("Nuevo chat en el proyecto «${nuevo.nombre}».", "Quitar", a.quitarProyectoNuevo)
        // The compaction banner is hidden while a response is streaming and while another notice
        // is showing, so only one banner of this kind competes for space.
        val caliente = e.chat?.contexto?.takeIf { contextoLleno(it) && !e.respuestaActiva && e.aviso == null }
        if (caliente != null) AvisoConAccion(
            if (caliente.mensajesFuera > 0) "${caliente.mensajesFuera} mensajes antiguos ya no caben y el modelo no los ve." else "Este chat casi no cabe en el contexto del modelo.",
            "Compactar", a.compactar,
        )
        e.aviso?.let {
            // The maintenance style applies when the user profile flags maintenance or when the
            // notice text itself contains "mantenimiento".
            val mant = e.yo?.mantenimiento == true || it.contains("mantenimiento")
            Text(
                it, Modifier.fillMaxWidth().padding(bottom = 8.dp).background(if (mant) c.avisoFondo else c.superficie, RoundedCornerShape(12.dp))
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = if (mant) c.aviso else c.suave, fontSize = 14.sp,
            )
        }
        val actual = e.modeloActual
        // This banner shows for any experimental current model, even one already accepted, while
        // the dialog only opens automatically for models that necesita still flags.
        if (actual != null && actual.experimental) {
            // Aviso fijo de que el modelo no está considerado apto; al pulsarlo se abre el aviso completo.
            val abrirAviso = remember(actual) {
                {
                    modeloAviso = actual
                }
            }
            Text(
                "⚠ Modelo experimental: ${actual.mostrar} no está considerado apto. " +
                    "Puede equivocarse o dar respuestas inapropiadas. Más información",
                Modifier
                    .fillMaxWidth().padding(bottom = 6.dp)
                    .clip(RoundedCornerShape(10.dp)).background(c.avisoFondo)
                    .clickable(onClick = abrirAviso)
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                color = c.aviso, fontSize = 12.sp, lineHeight = 16.sp,
            )
        }
        Surface(
            shape = RoundedCornerShape(24.dp), border = BorderStroke(1.dp, c.borde),
            color = MaterialTheme.colorScheme.background, shadowElevation = 6.dp,
        ) {
            Column(Modifier.padding(start = 6.dp, top = 2.dp, end = 8.dp, bottom = 8.dp)) {
                // The chip row exists only while there are attachments or uploads in progress, and
                // it scrolls horizontally so many chips do not widen the box.
                if (e.adjuntos.isNotEmpty() || e.subiendo > 0) {
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()).padding(start = 8.dp, top = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top,
                    ) {
                        e.adjuntos.forEach { adj ->
                            val quitar = remember(a, adj) { { a.quitarAdjunto(adj.id) } }
                            FichaAdjunto(adj.nombre, adj.tipo, quitar)
                        }
                        // A single summary chip stands for all pending uploads and has no remove
                        // button because quitar is null.
                        if (e.subiendo > 0) FichaAdjunto("Subiendo ${e.subiendo}…", "", null)
                    }
                }
                // The height is capped at 180 dp so long drafts scroll inside the field instead of
                // pushing the controls off screen.
                TextField(
                    texto, { texto = it }, Modifier.fillMaxWidth().heightIn(max = 180.dp),
                    placeholder = { Text("Pregunta lo que quieras…") },
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                        focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
                    ),
                )
                Row(Modifier.padding(start = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    BotonAdjuntar(a.adjuntar, a.avisar)
                    val aviso = if (e.modeloActual?.experimental == true) "⚠ " else ""
                    // The ⚠ prefix is added before ifBlank, so an experimental model named "X"
                    // shows as "⚠ X", while no current model with a blank e.modelo shows "Sin
                    // modelos".
                    val nomModelo = aviso + (e.modeloActual?.mostrar ?: e.modelo).ifBlank { "Sin modelos" }
                    // The model is chosen first and then looked up in the user's model list; if it
                    // still needs acceptance the dialog opens, and enviarTrasAceptar stays false
                    // so accepting does not send anything.
                    val elegirModelo: (String) -> Unit = remember(a, e, prefs) {
                        { nombre ->
                            a.elegirModelo(nombre)
                            val lista = e.yo?.modelos
                            if (lista != null) {
                                val elegido = lista.firstOrNull { it.nombre == nombre }
                                if (elegido != null && necesita(elegido)) {
                                    modeloAviso = elegido
                                }
                            }
                        }
                    }
                    val muestraSelectorModelo = e.yo?.modelos?.isNotEmpty() == true
                    // Each option pairs the model name, returned as the id, with a label such as
                    // "Name · k(contexto) de k(contextoMax) de contexto"; the "de" part is left
                    // out when contextoMax is 0.
                    Selector(nomModelo, e.yo?.modelos?.map { it.nombre to (it.mostrar + " · " + k(it.contexto) + (if (it.contextoMax > 0) " de " + k(it.contextoMax) else "") + " de contexto") }
                        ?: emptyList(), muestraSelectorModelo, elegirModelo, Modifier.weight(1f, false))
                    Spacer(Modifier.width(6.dp))
                    val soportaPiensa = e.modeloActual?.piensa == true
                    // NIVELES holds pairs of level id and label; the label shown is the one whose
                    // id equals e.nivel, and the selector is disabled with a fixed label when the
                    // model does not reason.
                    Selector(if (soportaPiensa) NIVELES.first { it.first == e.nivel }.second else "Sin razonamiento", NIVELES, soportaPiensa, a.elegirNivel)
                    Spacer(Modifier.weight(1f))
                    // While a response is active, the send button is replaced by a stop button, so
                    // sending and stopping can never both be offered.
                    if (e.respuestaActiva) {
                        FilledIconButton(a.parar, Modifier.size(38.dp)) {
                            Icon(Icons.Rounded.Stop, contentDescription = "Parar", Modifier.size(20.dp))
                        }
                    } else {
                        // Sending needs text or at least one attachment, no uploads in flight, a
                        // chosen model, and no maintenance; an empty draft with one attachment
                        // still counts as sendable.
                        val puedeEnviar = (texto.isNotBlank() || e.adjuntos.isNotEmpty()) && e.subiendo == 0 && e.modelo.isNotBlank() && e.yo?.mantenimiento != true
                        val enviar = remember(prefs, e, a, texto) {
                            {
                                // If the current model still needs acceptance, the send is
                                // deferred: the dialog opens and aceptar sends the text
                                // afterwards.
                                if (necesita(e.modeloActual)) {
                                    modeloAviso = e.modeloActual; enviarTrasAceptar = true
                                } else {
                                    a.enviar(texto) { texto = "" }
                                }
                                // Gives the lambda a Unit result whichever branch runs, so it fits
                                // the button's () -> Unit onClick.
                                Unit
                            }
                        }
                        FilledIconButton(
                            enviar, Modifier.size(38.dp), enabled = puedeEnviar, colors = IconButtonDefaults.filledIconButtonColors(
                                disabledContainerColor = c.borde,
                            ),
                        ) {
                            Icon(Icons.Rounded.ArrowUpward, contentDescription = "Enviar", Modifier.size(18.dp))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows a compact attachment chip with the name cut to one line within 150 dp, an optional type
 * line that is skipped when tipo is empty, and a remove button only when quitar is given.
 */
@Composable
private fun FichaAdjunto(nombre: String, tipo: String, quitar: (()->Unit)?) {
    val c = LocalColores.current
    Row(
        Modifier.clip(RoundedCornerShape(12.dp)).background(c.superficie).border(1.dp, c.borde, RoundedCornerShape(12.dp))
            .padding(start = 8.dp, end = 8.dp, top = 6.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.widthIn(max = 150.dp)) {
            Text(nombre, color = c.texto, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (tipo.isNotEmpty()) Text(tipo, color = c.suave, fontSize = 11.sp)
        }
        if (quitar != null) IconButton(quitar, Modifier.size(24.dp)) {
            Icon(Icons.Rounded.Close, contentDescription = "Quitar", Modifier.size(14.dp), tint = c.suave)
        }
    }
}

/**
 * A tappable label that opens a dropdown of (id, label) pairs and passes the chosen id to elegir;
 * when disabled, the label cannot be tapped and the arrow icon is hidden.
 */
@Composable
fun Selector(etiqueta: String, opciones: List<Pair<String,String>>, habilitado: Boolean, elegir: (String) -> Unit, modifier: Modifier = Modifier) {
    val c = LocalColores.current
    var abierto by remember { mutableStateOf(false) }
    Box(modifier) {
        Row(
            Modifier.clip(RoundedCornerShape(10.dp)).clickable(enabled = habilitado) { abierto = true }
                .padding(horizontal = 6.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight without fill lets a long label shrink with an ellipsis instead of pushing
            // the arrow out of the row.
            Text(etiqueta, color = c.texto, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
            if (habilitado) Icon(Icons.Rounded.ExpandMore, contentDescription = null, tint = c.suave, modifier = Modifier.size(18.dp))
        }
        DropdownMenu(abierto, { abierto = false }) {
            opciones.forEach { (id, nombre) ->
                DropdownMenuItem(
                    { Text(nombre, fontSize = 14.sp, color = c.texto) }, {
                        // The menu closes after every choice, including picking the option that is
                        // already selected.
                        elegir(id); abierto = false
                    }, Modifier.background(MaterialTheme.colorScheme.background),
                )
            }
        }
    }
}

/*
 * Helpers here read and write Compose state for a message composer, and they gate sending behind a
 * one-time notice for experimental users. redactorNecesita decides whether the notice is due.
 * Picking a user stores it in a state slot. redactorAlConfirmar records that the notice was seen,
 * clears that slot and sends any deferred text. IconoMenu draws a small tinted icon.
 */
private fun redactorTexto(state: MutableState<String>): String = state.value

private fun redactorUsuario(state: MutableState<ModeloUsuario?>): ModeloUsuario? = state.value

private fun redactorFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setRedactorFlag(state: MutableState<Boolean>, valor: Boolean) { state.value = valor }

private fun setRedactorUsuario(state: MutableState<ModeloUsuario?>, valor: ModeloUsuario?) { state.value = valor }

private fun setRedactorTexto(state: MutableState<String>, valor: String) { state.value = valor }

// True when the user is experimental and its notice has been neither shown this session nor dismissed for good.
private fun redactorNecesita(list: SnapshotStateList<String>, preferences: SharedPreferences, usuario: ModeloUsuario?): Boolean = usuario != null && usuario.experimental && !list.contains(usuario.nombre) && !preferences.getBoolean("experimental-visto:" + usuario.nombre, false)

/**
 * Uses the same "experimental-visto:" key that redactorNecesita reads, so after confirming, that
 * check returns false for this name.
 */
internal fun redactorAlConfirmar(
    list: SnapshotStateList<String>,
    usuario: ModeloUsuario,
    preferences: SharedPreferences,
    acciones: Acciones,
    seleccionado: MutableState<ModeloUsuario?>,
    pendiente: MutableState<Boolean>,
    texto: MutableState<String>,
    recordar: Boolean,
) {
    // The name is added before anything else, so the notice counts as seen for this session even
    // when recordar is false.
    list.add(usuario.nombre)
    // Only when recordar is true is the flag persisted, via an asynchronous apply, so the notice
    // stays dismissed across sessions.
    if (recordar) preferences.edit().putBoolean("experimental-visto:" + usuario.nombre, true).apply()
    // Setting the selected user to null is what ends the notice state that redactorSeleccionar
    // started.
    setRedactorUsuario(seleccionado, null)
    if (redactorFlag(pendiente)) {
        // The pending flag is reset before sending, so a repeated confirm cannot send the same
        // text twice.
        setRedactorFlag(pendiente, false)
        // The current text is sent, and the field is cleared only inside the callback handed to
        // enviar.
        acciones.enviar(redactorTexto(texto)) { setRedactorTexto(texto, "") }
    }
}

/**
 * Stores the user in the slot that redactorAlConfirmar later resets to null.
 */
private fun redactorSeleccionar(usuario: ModeloUsuario, state: MutableState<ModeloUsuario?>) { setRedactorUsuario(state, usuario) }

/**
 * The null content description leaves the icon unlabelled for accessibility services, and the
 * default tint comes from the current colour scheme.
 */
@Composable internal fun IconoMenu(icono: String = "menu", color: Color = LocalColores.current.suave) {
    Icon(iconoDraneren(icono), null, Modifier.size(20.dp), tint = color)
}

/*
 * A button for chat attachments that opens the system multi-file picker. It reads each chosen file
 * fully into memory under a 5 MiB cap and hands every result to the caller's callbacks. It keeps
 * no attachment state, so the caller owns the list.
 */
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
                    it.leerComoMucho(5 * 1024 * 1024 + 1)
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

/*
 * Shows a blocking warning dialog before a test-phase model is used, with the model's name, its
 * reason text and fixed risk bullets. A local checkbox flag is passed only to the confirm
 * callback. Cancel, back and tapping outside all route to alCancelar. The dialog itself stores
 * nothing.
 */
// Notice shown before using an experimental model; alAceptar receives whether the notice
// should stop being shown for this model.
@Composable
private fun AvisoExperimental(
    m: ModeloUsuario,
    alAceptar: (Boolean) -> Unit,
    alCancelar: () -> Unit
) {
    val c = LocalColores.current
    // The flag lives only while the dialog is composed and resets to false each time it appears,
    // so the caller must store what alAceptar receives for the choice to last.
    var noVolver by remember { mutableStateOf(false) }
    // Only the confirm button reports noVolver; every other way out discards it.
    AlertDialog(
        onDismissRequest = alCancelar,
        confirmButton = { TextButton(onClick = { alAceptar(noVolver) }) { Text("Entiendo, continuar") } },
        dismissButton = { TextButton(onClick = alCancelar) { Text("Cancelar") } },
        title = { Text("Modelo en fase de pruebas") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The sentence ends with a space, so motivo is appended to it directly.
                Text("El administrador te ha dado acceso a «${m.mostrar}» para que lo pruebes, pero es un modelo en fase de pruebas. ${m.motivo}")
                // The fixed warnings are drawn as bullet lines in a smaller font than the intro
                // sentence.
                listOf(
                    "Puede equivocarse o inventarse cosas con total seguridad. Comprueba siempre lo importante.",
                    "No ha superado (o aún no ha pasado) las pruebas de seguridad del laboratorio: puede dar respuestas inapropiadas, ofensivas o peligrosas.",
                    "No lo uses para decisiones médicas, legales o económicas, y no le des datos personales, contraseñas ni datos de otras personas.",
                    "Está prohibido usarlo para hacer daño: nada ilegal, acoso, engaños, suplantaciones ni contenido que perjudique a otros."
                ).forEach { Text("• $it", fontSize = 14.sp, lineHeight = 19.sp) }
                // The whole row toggles the flag, so tapping the label works like tapping the box.
                Row(
                    Modifier.clickable { noVolver = !noVolver },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The checkbox sets the new value it receives instead of flipping the flag, so
                    // the row and the box stay in agreement.
                    Checkbox(checked = noVolver, onCheckedChange = { noVolver = it })
                    // suave is the only colour this dialog takes from LocalColores.
                    Text(
                        "No volver a mostrar este aviso para este modelo",
                        color = c.suave, fontSize = 13.sp
                    )
                }
            }
        }
    )
}
