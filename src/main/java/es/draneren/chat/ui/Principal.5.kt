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
package es.draneren.chat.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Photo
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.draneren.chat.Estado
import es.draneren.chat.ModeloUsuario
import es.draneren.chat.NIVELES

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
                // AvisoExperimental always calls this with true, so accepting through that dialog
                // also stores the flag and the model is not asked about again after a restart.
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
            val fijo = remember(actual) {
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
                    .clickable(onClick = fijo)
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
                            Icon(Icons.AutoMirrored.Rounded.ArrowUpward, contentDescription = "Enviar", Modifier.size(18.dp))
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

/** Aviso sobre un modelo experimental que hay que aceptar antes de usarlo. */
@Composable
private fun AvisoExperimental(m: ModeloUsuario, alAceptar: (Boolean) -> Unit, alCancelar: () -> Unit) {
    val c = LocalColores.current
    val abrir = LocalUriHandler.current
    // Dismissing by tapping outside or pressing back uses the same cancel path as the Cancelar
    // button.
    AlertDialog(
        onDismissRequest = alCancelar, tonalElevation = 0.dp,
        title = { Text("Usarás un modelo experimental", fontWeight = FontWeight.SemiBold, fontSize = 15.sp) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${m.mostrar} es un modelo experimental (acceso anticipado), tal y como se sirve. Esto tiene tres implicaciones:",
                    color = c.texto, fontSize = 14.sp, lineHeight = 20.sp)
                Text("• Puede equivocarse o dar respuestas inapropiadas. No es un modelo sin «alucinaciones», ni promete capacidades concretas.\n" +
                     "• El servicio puede fallar sin previo aviso.", fontSize = 14.sp, lineHeight = 20.sp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("• Tus mensajes pueden usarse para mejorar los modelos, y una persona del equipo podría llegar a leer trozos para revisar fallos.",
                        fontSize = 14.sp, lineHeight = 20.sp)
                    // The small icon beside the data-use point opens the provider's privacy page
                    // through the platform URI handler.
                    Icon(Icons.Rounded.OpenInNew, null, Modifier.size(13.dp).padding(start = 3.dp).clickable { abrir.openUri("https://empresa.example/privacidad") })
                }
                Text("A cambio te resultará gratis durante este período. Los Servicios son ofrecidos por Empresa Ejemplo (empresa individual) bajo las condiciones de uso aceptadas al registrarte. Se muestra información del proveedor; no consejo jurídico. Puedes dejarlo en cualquier momento.",
                    color = c.suave, fontSize = 13.sp, lineHeight = 19.sp)
            }
        },
        confirmButton = { Button({ alAceptar(true) }) { Text("Entiendo y acepto") } },
        dismissButton = { TextButton(alCancelar) { Text("Cancelar") } },
    )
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

/**
 * A plus button whose menu offers camera or file, and both paths end in the same adjuntar
 * callback; the camera path first checks for camera hardware and then asks for the CAMERA
 * permission.
 */
@Composable
fun BotonAdjuntar(adjuntar: () -> Unit, avisar: (String) -> Unit) {
    val c = LocalColores.current
    val ctx = LocalContext.current
    var abierto by remember { mutableStateOf(false) }
    val permCamara = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { concedido -> if (concedido) adjuntar() else avisar("Sin permiso para usar la cámara.") }
    val avisarCamara = remember(adjuntar, permCamara) {
        {
            // The menu is closed before the permission prompt or the notice appears.
            abierto = false
            // FEATURE_CAMERA_ANY counts front, back or external cameras, so a device with only a
            // front camera still gets the permission request.
            val tieneCam = ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
            if (!tieneCam) avisar("Este dispositivo no tiene cámara.")
            else permCamara.launch(Manifest.permission.CAMERA)
        }
    }
    Box {
        IconButton(
            { abierto = true }, Modifier.size(38.dp),
        ) { Icon(Icons.Rounded.Add, contentDescription = "Adjuntar", Modifier.size(22.dp), tint = c.tinta) }
        DropdownMenu(abierto, { abierto = false }) {
            DropdownMenuItem({
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.PhotoCamera, null, Modifier.size(18.dp), tint = c.suave)
                    Text("  Cámara", fontSize = 14.sp, color = c.texto)
                }
            }, avisarCamara, Modifier.background(MaterialTheme.colorScheme.background))
            DropdownMenuItem({
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.Photo, null, Modifier.size(18.dp), tint = c.suave)
                    Text("  Archivo", fontSize = 14.sp, color = c.texto)
                }
            }, {
                // The file option skips the permission step and calls adjuntar straight away.
                abierto = false; adjuntar()
            }, Modifier.background(MaterialTheme.colorScheme.background))
        }
    }
}
