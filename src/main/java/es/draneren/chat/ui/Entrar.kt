/*
 * Builds the sign-in and account screens as stateless Compose functions: each keeps only its typed
 * text locally and hands every action to callbacks, while the caller supplies `cargando`, `error`
 * and the phase values. `Campo` and `BotonGrande` are shared by all screens, so the text-field
 * keyboard behaviour and the button's disabled-while-loading rule are the same everywhere.
 * `PantallaCorreo` and `PantallaRecuperar` are two-step flows, and which step they draw depends
 * only on `pendiente` or `correoPendiente` being empty or null.
 */
package es.draneren.chat.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.draneren.chat.R

/** Logotipo, teñido con el color del texto sobre el fondo. */
@Composable
fun Marca(tamano: Int) {
    // The null content description leaves the logo without a label for accessibility services, and
    // `tamano` is taken as dp, so `Marca(52)` draws a 52 dp square.
    Image(
        painter = painterResource(R.drawable.marca),
        contentDescription = null,
        modifier = Modifier.size(tamano.dp),
        colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onBackground)
    )
}

/**
 * Single-line, pill-cornered field capped at 420 dp wide; the caller owns the text and only the
 * show/hide toggle lives here.
 */
@Composable
private fun Campo(
    value: String,
    onValueChange: (String) -> Unit,
    etiqueta: String,
    isPassword: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
    onDone: () -> Unit = {}
) {
    // Held with `remember` rather than `rememberSaveable`, so a revealed password is masked again
    // whenever the activity is recreated.
    var ver by remember { mutableStateOf(false) }
    // When `isPassword` is set, the keyboard type is forced to Password whatever `keyboardType`
    // says. Both the Done and Go keys run `onDone`, but the default Next key has no handler and
    // keeps the platform's move-to-next-field behaviour.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(etiqueta) },
        singleLine = true,
        visualTransformation = if (isPassword && !ver) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = if (isPassword) KeyboardType.Password else keyboardType,
            imeAction = imeAction
        ),
        keyboardActions = KeyboardActions(onDone = { onDone() }, onGo = { onDone() }),
        trailingIcon = if (isPassword) {
            { TextButton(onClick = { ver = !ver }) {
                // The toggle label names the action it will perform, so it reads "Ver" while the
                // text is hidden.
                Text(if (ver) "Ocultar" else "Ver", style = MaterialTheme.typography.labelMedium)
            } }
        } else null,
        shape = RoundedCornerShape(14.dp),
        modifier = Modifier
            .widthIn(max = 420.dp)
            .fillMaxWidth()
    )
}

/**
 * Full-width action button shared by every screen; while `cargando` is true it is always disabled,
 * whatever `habilitado` is.
 */
@Composable
private fun BotonGrande(texto: String, habilitado: Boolean, cargando: Boolean, alPulsar: () -> Unit) {
    // The 999 dp radius is larger than half of the 50 dp height, so the corners become fully round
    // ends.
    Button(
        onClick = alPulsar,
        enabled = habilitado && !cargando,
        shape = RoundedCornerShape(999.dp),
        modifier = Modifier
            .widthIn(max = 420.dp)
            .fillMaxWidth()
            .height(50.dp)
    ) {
        // The spinner replaces the label rather than sitting beside it, so the button keeps the
        // same size while loading.
        if (cargando) CircularProgressIndicator(
            Modifier.size(20.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp
        ) else Text(texto, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Sign-in screen. It passes username, password and server to `alEntrar`, and username and server
 * to `alOlvidar`, without trimming.
 */
@Composable
fun PantallaEntrar(
    cargando: Boolean,
    error: String?,
    servidorInicial: String?,
    alEntrar: (String, String, String) -> Unit,
    alOlvidar: (String, String) -> Unit
) {
    // The username and server survive recreation through `rememberSaveable`, but the password uses
    // plain `remember` and comes back empty.
    var usuario by rememberSaveable { mutableStateOf("") }
    var contrasena by remember { mutableStateOf("") }
    val servidorDefecto = stringResource(R.string.servidor)
    // The initializer runs only on first composition. A blank or null `servidorInicial` falls back
    // to the `R.string.servidor` resource, and later changes to `servidorInicial` are ignored.
    var servidor by rememberSaveable { mutableStateOf(servidorInicial?.takeIf { it.isNotBlank() } ?: servidorDefecto) }
    var mostrarServidor by rememberSaveable { mutableStateOf(false) }
    // A username of only spaces keeps the button disabled, but any non-empty password, even a
    // single space, enables it.
    val habilitado = usuario.isNotBlank() && contrasena.isNotEmpty()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Marca(52)
        Spacer(Modifier.height(14.dp))
        Text(stringResource(R.string.nombre_completo), fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(28.dp))

        // Keeps the default Next action, so pressing the key moves focus to the password field.
        Campo(usuario, { usuario = it }, "Usuario")
        Spacer(Modifier.height(10.dp))
        // Go on the keyboard submits only when the button would: `habilitado` holds and no sign-in
        // is loading.
        Campo(contrasena, { contrasena = it }, "Contraseña", isPassword = true,
            imeAction = ImeAction.Go, onDone = { if (habilitado && !cargando) alEntrar(usuario, contrasena, servidor) })

        // The server field stays hidden until "Cambiar servidor" is tapped. `mostrarServidor` is
        // never set back to false, so once shown it stays for the rest of the session.
        if (mostrarServidor) {
            Spacer(Modifier.height(10.dp))
            Campo(servidor, { servidor = it }, "Servidor", keyboardType = KeyboardType.Uri)
        }

        Spacer(Modifier.height(16.dp))
        BotonGrande("Entrar", habilitado, cargando) { alEntrar(usuario, contrasena, servidor) }

        // The caller decides when to show or clear `error`; this screen only displays it.
        if (error != null) {
            Spacer(Modifier.height(12.dp))
            Text(error, color = LocalColores.current.peligro, textAlign = TextAlign.Center)
        }

        Spacer(Modifier.height(8.dp))
        // Works with an empty username too, passing whatever has been typed so far.
        TextButton(onClick = { alOlvidar(usuario, servidor) }) { Text("Olvidé mi contraseña") }
        Spacer(Modifier.height(8.dp))
        Text("¿No tienes cuenta? Pídesela al administrador.",
            color = LocalColores.current.suave, fontSize = 13.sp)

        // Hides its own button once pressed, since the field it reveals cannot be hidden again.
        if (!mostrarServidor) {
            TextButton(onClick = { mostrarServidor = true }) {
                Text("Cambiar servidor", color = LocalColores.current.suave)
            }
        }
    }
}

/**
 * Password-change screen. `primeraVez` swaps the explanatory text, the first field's label and the
 * bottom button between `alSalir` and `alCancelar`.
 */
@Composable
fun PantallaContrasena(
    primeraVez: Boolean,
    cargando: Boolean,
    error: String?,
    alGuardar: (String, String, String) -> Unit,
    alCancelar: () -> Unit,
    alSalir: () -> Unit
) {
    var actual by remember { mutableStateOf("") }
    var nueva by remember { mutableStateOf("") }
    var repite by remember { mutableStateOf("") }
    // Only non-emptiness is checked here. The "8 caracteres o más" length and the match between
    // `nueva` and `repite` are not compared on this screen; all three values go to `alGuardar`.
    val habilitado = actual.isNotEmpty() && nueva.isNotEmpty() && repite.isNotEmpty()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Marca(44)
        Spacer(Modifier.height(14.dp))
        Text("Tu contraseña", fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text(
            if (primeraVez) "Es la primera vez que entras: cambia la contraseña que te dieron por una tuya."
            else "Se cerrará la sesión en tus otros dispositivos.",
            color = LocalColores.current.suave, textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(24.dp))

        // All three fields are plain `remember`, so typed passwords are lost when the activity is
        // recreated.
        Campo(actual, { actual = it }, if (primeraVez) "La que te dieron" else "Contraseña actual", isPassword = true)
        Spacer(Modifier.height(10.dp))
        Campo(nueva, { nueva = it }, "Nueva (8 caracteres o más)", isPassword = true)
        Spacer(Modifier.height(10.dp))
        Campo(repite, { repite = it }, "Repite la nueva", isPassword = true,
            imeAction = ImeAction.Done, onDone = { if (habilitado) alGuardar(actual, nueva, repite) })

        Spacer(Modifier.height(16.dp))
        BotonGrande("Guardar", habilitado, cargando) { alGuardar(actual, nueva, repite) }

        if (error != null) {
            Spacer(Modifier.height(12.dp))
            Text(error, color = LocalColores.current.peligro, textAlign = TextAlign.Center)
        }

        Spacer(Modifier.height(12.dp))
        if (primeraVez) {
            TextButton(onClick = alSalir) { Text("Salir de la cuenta") }
        } else {
            TextButton(onClick = alCancelar) { Text("Volver") }
        }
    }
}

/**
 * Pide el correo y, una vez mandado el código a [pendiente], el código de 6 cifras.
 */
@Composable
fun PantallaCorreo(
    primeraVez: Boolean,
    actual: String,
    pendiente: String,
    cargando: Boolean,
    error: String?,
    alMandar: (String) -> Unit,
    alVerificar: (String) -> Unit,
    alOtra: () -> Unit,
    alCancelar: () -> Unit,
    alSalir: () -> Unit
) {
    var correo by rememberSaveable { mutableStateOf("") }
    // Keyed on `pendiente`, so every new pending address starts the code field empty.
    var codigo by remember(pendiente) { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Marca(44)
        Spacer(Modifier.height(14.dp))
        Text("Tu correo", fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))

        // The first matching branch wins: a pending address hides the `primeraVez` and `actual`
        // wording, and `actual` appears only when the user is not new.
        Text(
            when {
                pendiente.isNotEmpty() ->
                    "Te hemos mandado un código de 6 cifras a $pendiente. Mira también en la carpeta de spam."
                primeraVez ->
                    "Pon tu correo para poder recuperar la contraseña si la olvidas. " +
                    "Te mandaremos un código para comprobar que es tuyo."
                actual.isNotEmpty() ->
                    "Ahora es $actual. Te mandaremos un código a la dirección nueva."
                else ->
                    "Te mandaremos un código para comprobar que es tuyo."
            },
            color = LocalColores.current.suave, textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(24.dp))

        // An empty `pendiente` means no code has been sent yet, so the address form is shown;
        // otherwise the code form replaces it.
        if (pendiente.isEmpty()) {
            Campo(correo, { correo = it }, "Correo", keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Go, onDone = { if (correo.isNotBlank()) alMandar(correo) })
            Spacer(Modifier.height(16.dp))
            BotonGrande("Mandarme un código", correo.isNotBlank(), cargando) { alMandar(correo) }
        } else {
            // Non-digits are dropped and the text is cut to six, so pasting "12-34 567" leaves
            // "123456". Verification is enabled only at exactly six digits.
            Campo(codigo, { codigo = it.filter(Char::isDigit).take(6) }, "Código",
                keyboardType = KeyboardType.NumberPassword,
                imeAction = ImeAction.Go, onDone = { if (codigo.length == 6) alVerificar(codigo) })
            Spacer(Modifier.height(16.dp))
            BotonGrande("Verificar", codigo.length == 6, cargando) { alVerificar(codigo) }
            // Only calls `alOtra`; returning to the address form happens when the caller makes
            // `pendiente` empty again.
            TextButton(onClick = alOtra) { Text("Me he equivocado de correo") }
        }

        TextoError(error)

        Spacer(Modifier.height(12.dp))
        if (primeraVez) {
            TextButton(onClick = alSalir) { Text("Salir de la cuenta") }
        } else {
            TextButton(onClick = alCancelar) { Text("Volver") }
        }
    }
}

/**
 * Shared form of the error block that `PantallaEntrar` and `PantallaContrasena` still write
 * inline.
 */
@Composable
private fun TextoError(error: String?) {
    if (error != null) {
        Spacer(Modifier.height(12.dp))
        Text(error, color = LocalColores.current.peligro, textAlign = TextAlign.Center)
    }
}

/**
 * Password-recovery screen: first asks for the username, then, once `correoPendiente` is non-null,
 * asks for the emailed code and the new password.
 */
@Composable
fun PantallaRecuperar(
    usuarioInicial: String,
    correoPendiente: String?,
    cargando: Boolean,
    error: String?,
    alPedir: (String) -> Unit,
    alConfirmar: (String, String, String) -> Unit,
    alVolver: () -> Unit
) {
    // Seeded from `usuarioInicial` only on first composition; later changes to the parameter do
    // not reach the field.
    var usuario by rememberSaveable { mutableStateOf(usuarioInicial) }
    var codigo by remember { mutableStateOf("") }
    var nueva by remember { mutableStateOf("") }
    var repite by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Marca(44)
        Spacer(Modifier.height(14.dp))
        Text("Recuperar la contraseña", fontSize = 24.sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))

        if (correoPendiente == null) {
            Text("Te mandaremos un código al correo que verificaste.",
                color = LocalColores.current.suave, textAlign = TextAlign.Center)
            Spacer(Modifier.height(24.dp))
            Campo(usuario, { usuario = it }, "Usuario",
                imeAction = ImeAction.Go, onDone = { if (usuario.isNotBlank()) alPedir(usuario) })
            Spacer(Modifier.height(16.dp))
            BotonGrande("Mandarme un código", usuario.isNotBlank(), cargando) { alPedir(usuario) }
        } else {
            // In the second step the pending address is shown on its own, with no surrounding
            // sentence.
            Text(correoPendiente, color = LocalColores.current.suave, textAlign = TextAlign.Center)
            Spacer(Modifier.height(24.dp))
            // Computed only in this branch because the code fields exist only here. Six digits
            // plus two non-empty passwords enable saving, and the passwords are not compared on
            // this screen.
            val habilitado = codigo.length == 6 && nueva.isNotEmpty() && repite.isNotEmpty()
            // Uses the same digit-only, six-character filter as `PantallaCorreo`, but keeps the
            // default Next action, so the keyboard moves on to the new-password field.
            Campo(codigo, { codigo = it.filter(Char::isDigit).take(6) }, "Código del correo",
                keyboardType = KeyboardType.NumberPassword)
            Spacer(Modifier.height(10.dp))
            Campo(nueva, { nueva = it }, "Nueva (8 caracteres o más)", isPassword = true)
            Spacer(Modifier.height(10.dp))
            Campo(repite, { repite = it }, "Repite la nueva", isPassword = true,
                imeAction = ImeAction.Done, onDone = { if (habilitado) alConfirmar(codigo, nueva, repite) })
            Spacer(Modifier.height(16.dp))
            BotonGrande("Guardar y entrar", habilitado, cargando) { alConfirmar(codigo, nueva, repite) }
        }

        TextoError(error)
        Spacer(Modifier.height(12.dp))
        // Available in both steps and only calls `alVolver`; the typed code and passwords are left
        // to be discarded with the screen.
        TextButton(onClick = alVolver) { Text("Volver a entrar") }
    }
}
