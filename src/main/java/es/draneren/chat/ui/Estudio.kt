/*
 * Builds the studio screen, where the user makes images and voice audio, clones voices from
 * uploaded samples, and plays, downloads or deletes past creations. PantallaEstudio keeps only the
 * modes allowed by the user's permissions and shows the form for the chosen mode. Below it, each
 * Creacion gets its own card. Forms and cards do no work of their own: they pass every request to
 * the AccionesEstudio callbacks and draw whatever DatosEstudio holds. Text fields and choices use
 * rememberSaveable, but picked audio, open dialogs and the MediaPlayer use plain remember. File
 * bytes are fetched through archivo only when needed: images as soon as the card shows, audio on
 * the first press of play.
 */
package es.draneren.chat.ui

import android.graphics.BitmapFactory
import android.media.MediaDataSource
import android.media.MediaPlayer
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.draneren.chat.Creacion
import es.draneren.chat.DatosEstudio
import es.draneren.chat.PERMISOS_ESTUDIO
import kotlinx.coroutines.launch

// === ESTUDIO ===

/** Nombre visible de cada modo del estudio. */
private val NOMBRES = mapOf("imagen" to "Imagen", "voz" to "Voz", "clonar" to "Clonar voz")

/**
 * Chips list the permitted modes in NOMBRES order: imagen, voz, clonar. Only the selected mode's
 * form is composed, so switching modes drops that form's saved field state.
 */
@Composable
fun PantallaEstudio(
    d: DatosEstudio,
    permisos: List<String>,
    aviso: String?,
    a: AccionesEstudio,
    modifier: Modifier = Modifier,
) {
    val colores = LocalColores.current
    // A mode is kept only if its PERMISOS_ESTUDIO entry appears in permisos. A mode with no entry
    // looks up null, which is never in the list, so it is left out. For example, permisos holding
    // only the voice permission gives ["voz"].
    val elegibles = NOMBRES.keys.filter { m -> PERMISOS_ESTUDIO[m] in permisos }
    // The first allowed mode is picked, or "" when none is allowed, and then no form is drawn.
    // This start value is worked out only on first composition, so later changes to permisos leave
    // modo as it was.
    var modo by rememberSaveable { mutableStateOf(elegibles.firstOrNull().orEmpty()) }

    LazyColumn(
        modifier = modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Column(modifier = Modifier.padding(horizontal = 4.dp)) {
                Text("Estudio", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                Text(
                    "Crea imágenes y voces. A todo lo generado se le incrusta una marca que confirma que es IA.",
                    color = colores.suave, fontSize = 14.sp,
                )
            }
        }
        item {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (m in elegibles) {
                    val activo = m == modo
                    Text(
                        text = NOMBRES[m] ?: m,
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(if (activo) colores.marca else Color.Transparent)
                            .border(1.dp, if (activo) colores.marca else colores.borde, RoundedCornerShape(999.dp))
                            .clickable { modo = m }
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        color = if (activo) colores.textoMarca else Color.Unspecified,
                    )
                }
            }
        }

        // The warning box appears only while aviso is non-null.
        if (aviso != null) item {
            Text(
                text = aviso,
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, colores.peligro, RoundedCornerShape(10.dp))
                    .padding(10.dp),
                color = colores.peligro, fontSize = 13.sp,
            )
        }

        // While d.cargando is true, the spinner takes the form's place.
        if (d.cargando) {
            item {
                Row(modifier = Modifier.padding(8.dp)) {
                    CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text("Cargando…", color = LocalColores.current.suave)
                }
            }
        } else if (modo.isNotEmpty()) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // There is no else branch, so a modo outside these three strings draws an
                    // empty column.
                    when (modo) {
                        "imagen" -> FormImagen(d, a)
                        "voz" -> FormVoz(d, a)
                        "clonar" -> FormClonar(d, a)
                    }
                }
            }
        }

        item { Text("Tus creaciones", fontWeight = FontWeight.SemiBold) }

        // The empty-list message is held back while loading, so it does not show before the
        // creations arrive.
        if (!d.cargando && d.creaciones.isEmpty()) {
            item {
                Text(
                    "Aún no has creado nada. Escribe arriba y pulsa Crear.",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(colores.superficie)
                        .padding(16.dp),
                    color = colores.suave, fontSize = 14.sp,
                )
            }
        }
        for (cr in d.creaciones) {
            // Keying by cr.id keeps each card's remembered state (player, dialog, launcher) with
            // the same creation when the list changes. Ids must be unique, because LazyColumn
            // rejects duplicate keys.
            item(key = cr.id) { TarjetaCreacion(cr, a) }
        }
        item { Spacer(Modifier.height(16.dp)) }
    }
}

/** Desplegable con forma de botón que muestra el nombre de la opción elegida. */
@Composable
private fun Elegir(
    opciones: List<Pair<String, String>>,   // valor a enviar → lo que se ve
    valor: String,
    alElegir: (String) -> Unit,
) {
    // Tracks whether the menu is open. Only this button opens it, and dismissing the menu or
    // choosing an item closes it.
    var abierto by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(
            onClick = { abierto = true },
            shape = RoundedCornerShape(12.dp),
        ) {
            // Shows the label paired with valor. If valor is not among the options, the raw value
            // is shown instead. For example, the default "sdxl" appears as-is if info.modelos has
            // no such key.
            Text(opciones.firstOrNull { it.first == valor }?.second ?: valor, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("  ▾")
        }
        DropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
            for ((v, nombre) in opciones) {
                // The menu closes before alElegir runs, so the caller's state change happens with
                // the menu already shut.
                DropdownMenuItem(
                    text = { Text(nombre) },
                    onClick = { abierto = false; alElegir(v) },
                )
            }
        }
    }
}

/**
 * The defaults "sdxl" and "cuadrada" are sent even if the server lists other options, until the
 * user picks from the menus.
 */
@Composable
internal fun FormImagen(estudio: DatosEstudio, acciones: AccionesEstudio) {
    var texto by rememberSaveable { mutableStateOf("") }
    var modelo by rememberSaveable { mutableStateOf("sdxl") }
    var formato by rememberSaveable { mutableStateOf("cuadrada") }

    OutlinedTextField(
        value = texto,
        onValueChange = { texto = it },
        modifier = Modifier.fillMaxWidth().heightIn(min = 90.dp),
        placeholder = { Text("Describe la imagen") },
        shape = RoundedCornerShape(12.dp),
    )
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each model pair is (value sent, label shown).
        Elegir(estudio.info.modelos.toList(), modelo) { modelo = it }
        // Formats have no separate labels: each label is the value with its first letter
        // capitalised, so "cuadrada" shows as "Cuadrada".
        Elegir(estudio.info.formatos.map { it to it.replaceFirstChar { ch -> ch.uppercase() } }, formato) { formato = it }
    }
    // The prompt is cleared right after it is handed to crear. The button is enabled only for
    // non-blank text and when disponible["imagen"] is exactly true; a missing key reads as null
    // and keeps it disabled.
    Button(
        onClick = {
            acciones.crear("imagen", texto, mapOf("modelo" to modelo, "formato" to formato))
            texto = ""
        },
        enabled = texto.isNotBlank() && estudio.info.disponible["imagen"] == true,
        shape = RoundedCornerShape(999.dp),
    ) { Text("Crear imagen") }
}

@Composable
internal fun FormVoz(estudio: DatosEstudio, acciones: AccionesEstudio) {
    var texto by rememberSaveable { mutableStateOf("") }
    var motor by rememberSaveable { mutableStateOf("piper") }
    // Voices for the selected engine, as (id, label) pairs. An engine missing from info.voces
    // gives an empty map.
    val vocesDelMotor = estudio.info.voces[motor].orEmpty()
    // La voz vuelve a empezar al cambiar de motor.
    var voz by rememberSaveable(motor) { mutableStateOf(vocesDelMotor.keys.firstOrNull().orEmpty()) }

    OutlinedTextField(
        value = texto,
        onValueChange = { texto = it },
        modifier = Modifier.fillMaxWidth().heightIn(min = 110.dp),
        placeholder = { Text("Texto a locutar") },
        shape = RoundedCornerShape(12.dp),
    )
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Any engine other than "piper" is labelled as Kokoro.
        Elegir(
            estudio.info.voces.keys.map { it to if (it == "piper") "Piper (rápido)" else "Kokoro (más natural)" },
            motor,
        ) { motor = it }
        Elegir(vocesDelMotor.toList(), voz) { voz = it }
    }
    // Like the image form, this sends the text, clears it, and is enabled only while
    // disponible["voz"] is true.
    Button(
        onClick = {
            acciones.crear("voz", texto, mapOf("motor" to motor, "voz" to voz))
            texto = ""
        },
        enabled = texto.isNotBlank() && estudio.info.disponible["voz"] == true,
        shape = RoundedCornerShape(999.dp),
    ) { Text("Crear voz") }
}

@Composable
internal fun FormClonar(estudio: DatosEstudio, acciones: AccionesEstudio) {
    val c = LocalColores.current
    val context = LocalContext.current
    var texto by rememberSaveable { mutableStateOf("") }
    // Starts on the first saved voice, or "" when there are none.
    var habla by rememberSaveable { mutableStateOf(estudio.voces.firstOrNull()?.id.orEmpty()) }
    var nombre by rememberSaveable { mutableStateOf("") }
    var permiso by rememberSaveable { mutableStateOf(false) }
    // Holds the picked sample as (display name, bytes). It uses plain remember, so a configuration
    // change drops it, while the text fields survive.
    var archivo by remember { mutableStateOf<Pair<String, ByteArray>?>(null) }
    // Id of the voice waiting for delete confirmation; null means no dialog is shown.
    var borrar by remember { mutableStateOf<String?>(null) }

    val elegir = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Asks the provider for the file's display name. If there is no cursor or no row, it falls
        // back to "muestra".
        val nombreArchivo = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cur -> if (cur.moveToFirst()) cur.getString(0) else null }
            ?: "muestra"
        // Se lee como mucho un byte más del límite: basta para saber si lo pasa sin cargar el archivo entero.
        val bytes = runCatching {
            // The cap is 10,485,760 bytes, so at most 10,485,761 are read. A file of exactly 10
            // MiB passes. A bigger one comes back with 10,485,761 bytes and is rejected below.
            // runCatching turns read errors into null, just like a null stream.
            context.contentResolver.openInputStream(uri)?.use { it.leerComoMucho(10 * 1024 * 1024 + 1) }
        }.getOrNull()
        when {
            bytes == null -> acciones.avisar("No se pudo leer el audio.")
            bytes.size > 10 * 1024 * 1024 -> acciones.avisar("La muestra pasa de 10 MiB.")
            else -> archivo = nombreArchivo to bytes
        }
    }

    if (estudio.voces.isEmpty()) {
        Text(
            "Aún no tienes voces. Sube una muestra de tu voz (10–30 s; WAV, FLAC, OGG o MP3).",
            color = c.suave, fontSize = 14.sp,
        )
    }
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        for (v in estudio.voces) {
            // The selected voice gets the brand-coloured border. Tapping the chip selects it.
            val activa = v.id == habla
            Row(
                modifier = Modifier
                    .border(1.dp, if (activa) c.marca else c.borde, RoundedCornerShape(10.dp))
                    .clickable { habla = v.id }
                    .padding(start = 10.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("🎙 ${v.nombre}", fontSize = 14.sp)
                // The ✕ has its own clickable, which takes the tap, so it opens the confirmation
                // dialog without selecting the voice.
                Text("✕", color = c.suave,
                    modifier = Modifier.clickable { borrar = v.id }.padding(horizontal = 6.dp))
            }
        }
    }
    OutlinedTextField(
        value = texto,
        onValueChange = { texto = it },
        modifier = Modifier.fillMaxWidth().heightIn(min = 90.dp),
        placeholder = { Text("Texto a locutar") },
        shape = RoundedCornerShape(12.dp),
    )
    // The button also needs habla to still be among estudio.voces. After that voice is deleted,
    // the old id keeps the button off until another voice is tapped.
    Button(
        onClick = {
            acciones.crear("clonar", texto, mapOf("voz" to habla))
            texto = ""
        },
        enabled = texto.isNotBlank() && habla.isNotEmpty() && estudio.voces.any { it.id == habla } &&
            estudio.info.disponible["clonar"] == true,
        shape = RoundedCornerShape(999.dp),
    ) { Text("Crear con esta voz") }
    Text(
        "Añadir una voz",
        modifier = Modifier.padding(top = 6.dp),
        color = c.marca, fontWeight = FontWeight.SemiBold,
    )
    OutlinedTextField(
        value = nombre,
        onValueChange = { nombre = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("Nombre de la voz") },
        shape = RoundedCornerShape(12.dp),
        singleLine = true,
    )
    // Opens the system picker filtered to audio types; the result goes to the elegir callback.
    OutlinedButton(
        onClick = { elegir.launch("audio/*") },
        shape = RoundedCornerShape(12.dp),
    ) {
        Text(archivo?.let { "🎙 ${it.first}" } ?: "Elegir muestra de audio…")
    }
    // Tapping anywhere in the row flips permiso, not only the checkbox itself.
    Row(modifier = Modifier.clickable { permiso = !permiso }, verticalAlignment = Alignment.Top) {
        Checkbox(checked = permiso, onCheckedChange = { permiso = it })
        Text(
            "Es mi voz, o la persona me ha dado permiso para clonarla. Sé que todo lo que se genere lleva una marca de agua.",
            modifier = Modifier.padding(top = 12.dp),
            color = c.suave, fontSize = 13.sp,
        )
    }
    // Sends the trimmed name with the sample bytes, then clears the name, sample and consent. The
    // next upload has to be confirmed again. The early return only matters if archivo is null,
    // which the enabled check already rules out.
    TextButton(
        onClick = {
            val (_, bytes) = archivo ?: return@TextButton
            acciones.subirVoz(nombre.trim(), bytes)
            nombre = ""
            archivo = null
            permiso = false
        },
        enabled = nombre.isNotBlank() && archivo != null && permiso,
    ) { Text("Subir voz") }

    // The dialog is closed before borrarVoz is called.
    borrar?.let { id ->
        AlertDialog(
            onDismissRequest = { borrar = null },
            title = { Text("¿Borrar esta voz?") },
            text = { Text("Al borrarla ya no se podrá usar para crear.") },
            confirmButton = { TextButton(onClick = { borrar = null; acciones.borrarVoz(id) }) { Text("Borrar", color = c.peligro) } },
            dismissButton = { TextButton(onClick = { borrar = null }) { Text("Cancelar") } },
        )
    }
}

/**
 * One card per creation. The top area is chosen in this order: in progress, then error, then image
 * preview, otherwise the audio player.
 */
@Composable
internal fun TarjetaCreacion(cr: Creacion, a: AccionesEstudio) {
    val c = LocalColores.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var confirmar by remember { mutableStateOf(false) }
    // The save dialog's MIME type comes from the type: only "imagen" is saved as PNG, and every
    // other type as WAV.
    val guardar = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(if (cr.tipo == "imagen") "image/png" else "audio/wav"),
    ) { uri ->
        if (uri != null) {
            // After a destination is picked, the bytes are fetched again through archivo. Nothing
            // is written if that returns null or the provider gives no output stream.
            scope.launch {
                val bytes = a.archivo(cr.id) ?: return@launch
                context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, c.borde, RoundedCornerShape(14.dp))
            .clip(RoundedCornerShape(14.dp)),
    ) {
        when {
            // Aún se está creando.
            cr.enMarcha -> {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    // "en_cola" gets its own queue message; every other in-progress state reads as
                    // being created.
                    Text(if (cr.estado == "en_cola") "En cola en el laboratorio…" else "Creándose…", color = c.suave)
                }
            }
            cr.estado == "error" -> {
                // If the error text is blank, a generic message is shown instead.
                Text(cr.error.ifBlank { "No se pudo crear." }, modifier = Modifier.padding(12.dp), color = c.peligro)
            }
            // La imagen se ve directamente; el audio necesita su reproductor.
            cr.tipo == "imagen" -> {
                // Fetches and decodes once per cr.id. The value stays null while loading, and also
                // when the fetch returns null or BitmapFactory cannot decode the bytes; in those
                // cases the placeholder spinner stays.
                val bmp by produceState<ImageBitmap?>(null, cr.id) {
                    val bytes = a.archivo(cr.id)
                    value = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap()
                }
                bmp?.let {
                    Image(
                        bitmap = it,
                        contentDescription = cr.texto,
                        modifier = Modifier.fillMaxWidth().aspectRatio(it.width.toFloat() / it.height),
                        contentScale = ContentScale.Crop,
                    )
                } ?: Box(
                    modifier = Modifier.fillMaxWidth().height(200.dp).background(c.superficie),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator() }
            }
            else -> Reproductor(cr.id, a)
        }

        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Text(NOMBRES[cr.tipo] ?: cr.tipo, color = c.suave, fontSize = 12.sp)
            Text(cr.texto, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Row {
                // Download is offered only when the state is "hecho". Delete is always offered.
                if (cr.estado == "hecho") {
                    // The suggested name is type-id-extension, for example "imagen-42.png" or
                    // "voz-42.wav".
                    TextButton(onClick = { guardar.launch("${cr.tipo}-${cr.id}.${if (cr.tipo == "imagen") "png" else "wav"}") }) {
                        Text("Descargar")
                    }
                }
                TextButton(onClick = { confirmar = true }) { Text("Borrar", color = c.peligro) }
            }
        }
    }
    if (confirmar) {
        AlertDialog(
            onDismissRequest = { confirmar = false },
            title = { Text("¿Borrar esta creación?") },
            confirmButton = { TextButton(onClick = { confirmar = false; a.borrar(cr.id) }) { Text("Borrar", color = c.peligro) } },
            dismissButton = { TextButton(onClick = { confirmar = false }) { Text("Cancelar") } },
        )
    }
}

/** Reproduce el audio de una creación; se descarga la primera vez que se pulsa. */
@Composable
private fun Reproductor(creacionId: String, acciones: AccionesEstudio) {
    val c = LocalColores.current
    var sonando by remember { mutableStateOf(false) }
    var cargando by remember { mutableStateOf(false) }
    // A one-element array holds the player, so the click lambda and the coroutine can swap it
    // without causing a recomposition.
    val player = remember { arrayOfNulls<MediaPlayer>(1) }
    // Releases the player when the card leaves composition or creacionId changes.
    DisposableEffect(creacionId) { onDispose { player[0]?.release() } }
    val scope = rememberCoroutineScope()

    Row(
        modifier = Modifier.fillMaxWidth().background(c.superficie).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One button has three outcomes: pause while playing, resume an existing player, or fetch
        // and build the player on the first press.
        Button(
            onClick = {
                val p = player[0]
                if (sonando && p != null) {
                    p.pause(); sonando = false
                } else if (p != null) {
                    p.start(); sonando = true
                } else {
                    // The spinner shows while the bytes are fetched and the player is prepared.
                    cargando = true
                    scope.launch {
                        val bytes = acciones.archivo(creacionId)
                        if (bytes != null) {
                            // Se reproduce desde memoria, sin pasar por un archivo.
                            player[0] = MediaPlayer().apply {
                                setDataSource(object : MediaDataSource() {
                                    // Serves reads from the byte array and returns -1 at the end.
                                    // For example, with 1,000 bytes, position 900 and size 4,096,
                                    // it copies 100 bytes.
                                    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
                                        if (position >= bytes.size) return -1
                                        val n = minOf(size.toLong(), bytes.size - position).toInt()
                                        System.arraycopy(bytes, position.toInt(), buffer, offset, n)
                                        return n
                                    }

                                    override fun getSize(): Long = bytes.size.toLong()

                                    // Nothing to free: the data is only an in-memory array.
                                    override fun close() {}
                                })
                                // Playback ending only resets the label. The player is kept, so
                                // the next press calls start() on it again.
                                setOnCompletionListener { sonando = false }
                                // prepare() is synchronous and must finish before start().
                                prepare()
                                start()
                            }
                            // sonando becomes true only after playback has started.
                            sonando = true
                        }
                        // The spinner is cleared even when archivo returns null, and the button
                        // then shows play again.
                        cargando = false
                    }
                }
            },
            // Off while the audio is fetched, so a second press cannot build a second player.
            enabled = !cargando,
            shape = RoundedCornerShape(999.dp),
        ) { Text(if (sonando) "❚❚ Pausa" else "▶ Escuchar") }
        if (cargando) {
            Spacer(Modifier.width(10.dp))
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        }
    }
}
