/*
 * Routes the screens by Estado (wait, sign-in or recovery, password, e-mail, main screen with the
 * settings dialog) and builds Acciones and AccionesEstudio: each callback runs its AppVM behaviour
 * in viewModelScope, through intentarAccion where the server may refuse.
 */
package es.draneren.chat

import android.content.SharedPreferences
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewModelScope
import es.draneren.chat.ui.Acciones
import es.draneren.chat.ui.AccionesEstudio
import es.draneren.chat.ui.PantallaContrasena
import es.draneren.chat.ui.PantallaCorreo
import es.draneren.chat.ui.PantallaEntrar
import es.draneren.chat.ui.PantallaPrincipal
import es.draneren.chat.ui.PantallaRecuperar
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Only the first matching branch is drawn, so the order is the priority. Loading comes first, then
 * recovery, then sign-in, then the password screen and then the e-mail screen, with the main
 * screen last. For example, a Yo with both cambiarContrasena and faltaCorreo true sees the
 * password screen first.
 */
@Composable
fun ContenidoPrincipal(
    activity: ComponentActivity,
    prefs: SharedPreferences,
    estado: Estado,
    menuApariencia: Boolean,
    cambiarMenuApariencia: (Boolean) -> Unit,
    temaActual: String,
    cambiarTema: (String) -> Unit,
    vm: AppVM,
) {
    // These values are read once into locals so that the null checks in the earlier branches
    // narrow yo for the later ones, which use it as non-null.
    val yo = estado.yo
    val recuperar = estado.recuperar
    when {
        // AppVM clears cargando in its init when no access is stored, in empezar and in salir;
        // until then only the spinner shows.
        estado.cargando -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        (estado.acceso == null || yo == null) && recuperar != null -> PantallaRecuperar(
            usuarioInicial = recuperar.usuario,
            correoPendiente = recuperar.aviso,
            cargando = recuperar.cargando,
            error = recuperar.error,
            alPedir = { usuario ->
                vm._estado.update { it.copy(recuperar = it.recuperar?.copy(usuario = usuario.trim(), cargando = true, error = null)) }
                vm.viewModelScope.launch { vm.pedirRecuperarAccion(recuperar, usuario) }
            },
            alConfirmar = { codigo, nueva, repite ->
                val r = vm._estado.value.recuperar
                if (nueva != repite) vm._estado.update { it.copy(recuperar = r?.copy(error = "Las contraseñas no coinciden.")) }
                else if (r != null) {
                    // r is read from the live state at the tap, not from the recuperar captured at
                    // composition, so it carries the usuario that alPedir trimmed and stored. With
                    // no recovery in progress the tap does nothing.
                    vm._estado.update { it.copy(recuperar = r.copy(cargando = true, error = null)) }
                    vm.viewModelScope.launch { vm.confirmarRecuperar(r, codigo, nueva) }
                }
            },
            alVolver = { vm._estado.update { it.copy(recuperar = null) } },
        )
        // This branch is reached when there is no session and no recovery in progress. acceso can
        // still be set while yo is null, and then its server fills the field.
        estado.acceso == null || yo == null -> PantallaEntrar(
            cargando = estado.entrando,
            error = estado.errorEntrar,
            servidorInicial = estado.acceso?.servidor,
            alEntrar = { usuario, contrasena, servidor ->
                vm._estado.update { it.copy(entrando = true, errorEntrar = null) }
                vm.viewModelScope.launch {
                    // entrando is cleared once entrar returns, so the button stays busy for the
                    // whole call.
                    vm.entrar(servidor.trim(), usuario, contrasena)
                    vm._estado.update { it.copy(entrando = false) }
                }
            },
            alOlvidar = { usuario, servidor -> vm._estado.update { it.copy(recuperar = Recuperar(servidor.trim(), usuario.trim())) } },
        )
        // cambiarContrasena comes from the server and forces the screen, while cambiandoContrasena
        // is the request made from Ajustes. alCancelar clears only the request, so a forced change
        // keeps this branch matching.
        yo.cambiarContrasena || estado.cambiandoContrasena -> PantallaContrasena(
            primeraVez = yo.cambiarContrasena,
            cargando = estado.guardandoContrasena,
            error = estado.errorContrasena,
            alGuardar = { actual, nueva, repite ->
                if (nueva != repite) vm._estado.update { it.copy(errorContrasena = "Las contraseñas nuevas no coinciden.") }
                else {
                    // The mismatch is caught locally with no server call; only matching passwords
                    // set guardandoContrasena and reach the server.
                    vm._estado.update { it.copy(guardandoContrasena = true, errorContrasena = null) }
                    vm.viewModelScope.launch { vm.cambiarContrasena(vm.api, actual, nueva) }
                }
            },
            alCancelar = { vm._estado.update { it.copy(cambiandoContrasena = false, errorContrasena = null) } },
            alSalir = { vm.viewModelScope.launch { vm.salir() } },
        )
        // This branch follows the same rule as the password one: alCancelar clears only
        // cambiandoCorreo, so while faltaCorreo is true the screen stays.
        yo.faltaCorreo || estado.cambiandoCorreo -> PantallaCorreo(
            primeraVez = yo.faltaCorreo,
            actual = yo.correo,
            pendiente = yo.correoPendiente,
            cargando = estado.guardandoCorreo,
            error = estado.errorCorreo,
            alMandar = { correo ->
                vm._estado.update { it.copy(guardandoCorreo = true, errorCorreo = null) }
                vm.viewModelScope.launch { vm.ponerCorreoAccion(vm.api, correo) }
            },
            alVerificar = { codigo ->
                vm._estado.update { it.copy(guardandoCorreo = true, errorCorreo = null) }
                vm.viewModelScope.launch {
                    // Verification runs inline rather than through intentarAccion, because its
                    // failure has to land in errorCorreo under the form.
                    try {
                        val nuevo = vm.api.verificarCorreo(codigo)
                        // The server's Yo replaces the old one. If it no longer has faltaCorreo,
                        // the when moves on at the next composition.
                        vm._estado.update { it.copy(yo = nuevo, guardandoCorreo = false, cambiandoCorreo = false, aviso = "Correo verificado.") }
                        // The lists are loaded only when nothing is pending, the same condition
                        // that empezar uses.
                        if (puedeUsarLaApp(nuevo)) vm.refrescarLista()
                    } catch (f: FalloApi) {
                        // A FalloApi shows its message and frees the button; the user stays on
                        // this screen.
                        vm._estado.update { it.copy(errorCorreo = f.message, guardandoCorreo = false) }
                    }
                }
            },
            alOtra = { vm._estado.update { it.copy(yo = it.yo?.copy(correoPendiente = ""), errorCorreo = null) } },
            alCancelar = { vm._estado.update { it.copy(cambiandoCorreo = false, errorCorreo = null) } },
            alSalir = { vm.viewModelScope.launch { vm.salir() } },
        )
        else -> {
            // acciones is rebuilt on each composition, but every callback reads vm state at the
            // tap. The settings dialog is drawn over the main screen while menuApariencia is true.
            PantallaPrincipal(estado, acciones(vm) { cambiarMenuApariencia(true) })
            // The chosen theme is written to prefs before cambiarTema applies it. alDescargar here
            // only clears actualizacion in the state.
            if (menuApariencia) Ajustes(
                tema = temaActual,
                versionServidor = yo.version,
                versionApp = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName.orEmpty(),
                gasto = yo.gasto,
                yo = yo,
                alElegirTema = { tema ->
                    prefs.edit().putString("tema", tema).apply()
                    cambiarTema(tema)
                },
                alSalir = {
                    cambiarMenuApariencia(false)
                    vm.viewModelScope.launch { vm.salir() }
                },
                alCerrar = { cambiarMenuApariencia(false) },
                alCambiarContrasena = {
                    cambiarMenuApariencia(false)
                    vm._estado.update { it.copy(cambiandoContrasena = true) }
                },
                alCambiarCorreo = {
                    cambiarMenuApariencia(false)
                    vm._estado.update { it.copy(cambiandoCorreo = true) }
                },
                version = BuscarVersion(
                    buscando = estado.buscandoVersion,
                    alBuscar = { vm.comprobarVersion(aMano = true) },
                    nueva = estado.actualizacion,
                    alDescargar = vm::quitarAvisoVersion,
                    resultado = estado.resultadoVersion,
                ),
            )
        }
    }
}

/** Lanza [accion] en el ámbito del ViewModel con el reparto de fallos de intentarAccion. */
private fun AppVM.lanzar(accion: suspend (Api) -> Unit) {
    // api is read when the coroutine starts and passed down, so the action keeps that client even
    // if salir or empezar replaces vm.api meanwhile.
    viewModelScope.launch { intentarAccion(api, accion) }
}

/** Las acciones de la pantalla principal; cada una lee el estado vigente al pulsarse. */
private fun acciones(vm: AppVM, abrirAjustes: () -> Unit): Acciones {
    // These helpers run hacer only when a chat or a project is open at the tap; with none open,
    // the action does nothing.
    fun chat(hacer: (Chat) -> Unit) = vm._estado.value.chat?.let(hacer)
    fun proyecto(hacer: (Proyecto) -> Unit) = vm._estado.value.proyecto?.let(hacer)
    // Lab loading does not go through intentarAccion: a FalloApi becomes a DatosLaboratorio
    // holding the error, which the lab screen shows instead of its lists.
    val refrescarLaboratorio: () -> Unit = {
        vm.viewModelScope.launch {
            val datos = try {
                DatosLaboratorio(enMarcha = vm.api.laboratorio())
            } catch (f: FalloApi) {
                DatosLaboratorio(error = f.message)
            }
            // The result is stored only if the lab is still open, so a slow answer after the user
            // has left does not bring the screen back.
            vm._estado.update { if (it.laboratorio != null) it.copy(laboratorio = datos) else it }
        }
    }
    return Acciones(
        nuevoChat = vm::nuevoChat,
        abrir = { id ->
            vm.lanzar { a ->
                val c = a.chat(id)
                // The last message is read before nuevoChat, which stops any follow and empties
                // the open chat, project, studio and lab.
                val ultimo = c.mensajes.lastOrNull()
                val respuesta = c.mensajes.lastOrNull { it.rol == "asistente" }
                vm.nuevoChat()
                vm._estado.update {
                    // The model and level come from the last assistant reply. If it has none or
                    // they are blank, the current choice stays.
                    it.copy(
                        chat = c,
                        modelo = respuesta?.modelo?.ifBlank { null } ?: it.modelo,
                        nivel = respuesta?.nivel?.ifBlank { null } ?: it.nivel,
                    )
                }
                // When the last message is still running, it becomes the live turn and is followed
                // from event 0. The replay rebuilds the text from the start, since Vivo begins
                // empty.
                if (ultimo != null && ultimo.enMarcha) {
                    vm._estado.update { it.copy(vivo = Vivo(ultimo.id)) }
                    vm.seguir(ultimo.id, 0)
                }
                // This runs after the chat is set, because refrescarArchivos reads the open chat
                // from the state.
                vm.refrescarArchivos()
            }
        },
        buscar = { q ->
            vm._estado.update { it.copy(busqueda = q) }
            vm.viewModelScope.launch { vm.refrescarLista() }
        },
        enviar = { texto, alEnviar -> vm.lanzar { vm.enviar(it, vm._estado.value, texto, alEnviar) } },
        parar = { chat { c -> c.mensajes.lastOrNull()?.let { m -> vm.viewModelScope.launch { vm.pararAccion(m) } } } },
        regenerar = { chat { c -> vm.viewModelScope.launch { vm.regenerarAccion(c) } } },
        editar = { si -> vm._estado.update { it.copy(editando = si) } },
        guardarEdicion = { texto -> chat { c -> vm.lanzar { vm.guardarEdicion(it, c, texto) } } },
        elegirModelo = { modelo ->
            vm._estado.update { it.copy(modelo = modelo) }
            chat { c -> vm.lanzar { it.cambiarModelo(c, modelo) } }
        },
        elegirNivel = { nivel ->
            vm._estado.update { it.copy(nivel = nivel) }
            chat { c -> vm.lanzar { it.cambiarNivel(c, nivel) } }
        },
        renombrar = { titulo -> chat { c -> vm.lanzar { it.renombrarChat(c, titulo.trim(), vm) } } },
        borrar = { chat { c -> vm.lanzar { vm.borrarChat(it, c) } } },
        ajustes = {
            abrirAjustes()
            // El uso del día cambia con cada respuesta: se trae de nuevo al abrir los ajustes.
            vm.lanzar { a ->
                val yo = a.yo()
                // Only yo is replaced; the settings dialog reads yo.gasto from it, so the day's
                // usage shows once this returns.
                vm._estado.update { it.copy(yo = yo) }
            }
        },
        compactar = { chat { c -> vm.lanzar { vm.compactar(it, c) } } },
        recordar = { chat { c -> vm.viewModelScope.launch { vm.recordarAccion(c) } } },
        mover = { destino -> chat { c -> vm.viewModelScope.launch { vm.moverChatAccion(c, destino) } } },
        abrirProyecto = { id -> vm.lanzar { vm.abrirProyecto(id) } },
        crearProyecto = { nombre -> vm.lanzar { vm.crearProyecto(it, nombre) } },
        guardarProyecto = { nombre, instrucciones, memoria ->
            proyecto { p -> vm.lanzar { vm.guardarProyecto(it, p, nombre, instrucciones, memoria) } }
        },
        borrarProyecto = {
            proyecto { p ->
                vm._estado.update { it.copy(proyectoABorrar = p) }
                // proyectoABorrar is set before the call. The project is closed only if
                // borrarProyecto returns, so a failed delete leaves it open.
                vm.lanzar {
                    vm.borrarProyecto(it, p)
                    vm._estado.update { s -> s.copy(proyecto = null, chatsProyecto = emptyList()) }
                }
            }
        },
        nuevoChatEnProyecto = {
            proyecto { p ->
                vm.nuevoChat()
                // This must come after nuevoChat, which resets proyectoNuevo to empty.
                vm._estado.update { it.copy(proyectoNuevo = p.id) }
            }
        },
        quitarProyectoNuevo = { vm._estado.update { it.copy(proyectoNuevo = "") } },
        descargarArchivo = { ruta, alElegir -> chat { c -> vm.lanzar { vm.descargarArchivo(it, c, ruta, alElegir) } } },
        adjuntar = { nombre, datos -> vm.viewModelScope.launch { vm.adjuntar(vm.api, nombre, datos) } },
        quitarAdjunto = { id -> vm._estado.update { it.copy(adjuntos = it.adjuntos.filterNot { a -> a.id == id }) } },
        imagen = { id -> vm.api.adjunto(id) },
        borrarArchivo = { ruta -> chat { c -> vm.lanzar { vm.borrarArchivo(it, c, ruta) } } },
        subirArchivo = { nombre, datos -> chat { c -> vm.lanzar { it.subirArchivoChat(c, nombre, datos, vm) } } },
        avisar = vm::avisar,
        abrirEstudio = {
            vm._estado.update { it.copy(estudio = DatosEstudio(), laboratorio = null, proyecto = null) }
            vm.lanzar { a ->
                val datos = DatosEstudio(a.estudio(), a.creaciones(), a.voces(), cargando = false)
                // The data is stored only if the studio is still open, so a late answer does not
                // reopen it.
                vm._estado.update { if (it.estudio != null) it.copy(estudio = datos) else it }
                // The watch starts after the creations are in the state, because its loop ends at
                // once when none is enMarcha.
                vm.vigilarEstudio()
            }
        },
        estudio = AccionesEstudio(
            crear = { tipo, texto, opciones -> vm.lanzar { vm.crearEstudio(it, tipo, texto, opciones) } },
            borrar = { id -> vm.lanzar { vm.borrarCreacion(it, id) } },
            subirVoz = { nombre, datos -> vm.lanzar { it.subirVozEstudio(nombre, datos, vm) } },
            borrarVoz = { id -> vm.lanzar { vm.borrarVoz(it, id) } },
            archivo = { id -> vm.api.archivoCreacion(id) },
            avisar = vm::avisar,
        ),
        abrirLaboratorio = {
            vm._estado.update { it.copy(laboratorio = DatosLaboratorio(), estudio = null, proyecto = null) }
            refrescarLaboratorio()
        },
        refrescarLaboratorio = refrescarLaboratorio,
        posponerVersion = vm::posponerVersion,
        quitarAvisoVersion = vm::quitarAvisoVersion,
    )
}
