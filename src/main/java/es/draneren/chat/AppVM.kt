/*
 * The app's single ViewModel: it holds the Estado snapshot, the Api of the open session and the
 * live follow of the reply in progress. Most behaviours live in their own AppVM.xxx extension files;
 * the members here are the shared pieces those files call: start-up from the stored access, list
 * and chat reloads, the SSE follow of a reply (Api.seguir), the studio watch and the update check.
 */
package es.draneren.chat

import android.app.Application
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.sse.EventSource

/** El aviso que toca a [yo] al entrar, o null si no hay nada que decir. */
fun avisoDe(yo: Yo): String? = when {
    yo.cambiarContrasena -> "Tienes que cambiar la contraseña para seguir."
    yo.faltaCorreo -> "Pon tu correo para seguir."
    yo.mantenimiento -> "El servicio está en mantenimiento. Vuelve a probar en un rato."
    else -> null
}

/** Si [yo] puede usar ya la app, sin cambio de contraseña ni correo pendientes. */
fun puedeUsarLaApp(yo: Yo): Boolean = !yo.cambiarContrasena && !yo.faltaCorreo

class AppVM(app: Application) : AndroidViewModel(app) {
    val _estado = MutableStateFlow(Estado())
    val estado: StateFlow<Estado> = _estado.asStateFlow()

    /** Cliente de la sesión abierta; sin sesión, uno sin servidor ni token. */
    var api = Api("", "")
        private set

    private var evento: EventSource? = null
    // Sube con cada seguimiento abierto o dejado: los avisos de uno anterior se ignoran.
    @Volatile private var vuelta = 0
    private var reintento: Job? = null
    private var vigilancia: Job? = null
    private var reloj: Job? = null
    private var ultimaComprobacion = 0L
    private val prefs = app.getSharedPreferences("ajustes", Application.MODE_PRIVATE)

    init {
        val guardado = Clave.leer(app)
        if (guardado == null) _estado.update { it.copy(cargando = false) }
        else viewModelScope.launch {
            api = Api(guardado.servidor, guardado.token)
            conectar(api, false, guardado)
        }
    }

    fun avisar(texto: String) {
        _estado.update { it.copy(aviso = texto) }
    }

    /** Arranca la app con una sesión válida. */
    fun empezar(acceso: Acceso, yo: Yo) {
        api = Api(acceso.servidor, acceso.token)
        _estado.update {
            it.copy(
                cargando = false, entrando = false, acceso = acceso, yo = yo, errorEntrar = null,
                aviso = avisoDe(yo),
                modelo = it.modelo.takeIf { m -> yo.modelos.any { x -> x.nombre == m } } ?: yo.modelos.firstOrNull()?.nombre.orEmpty(),
            )
        }
        if (puedeUsarLaApp(yo)) viewModelScope.launch { refrescarLista() }
        comprobarVersion()
    }

    suspend fun salir() {
        dejarDeSeguir()
        salirSesion(api)
        Clave.borrar(getApplication())
        api = Api("", "")
        _estado.value = Estado(cargando = false)
    }

    /** Recarga los chats (con la búsqueda vigente), los proyectos y los chats del proyecto abierto. */
    suspend fun refrescarLista() {
        intentarAccion(api) { a ->
            val chats = a.chats(_estado.value.busqueda)
            val proyectos = a.proyectos()
            _estado.update { it.copy(chats = chats, proyectos = proyectos) }
            _estado.value.proyecto?.let { p ->
                val delProyecto = a.chats(proyecto = p.id)
                _estado.update { it.copy(chatsProyecto = delProyecto) }
            }
        }
    }

    /** Recarga los archivos del chat abierto, si el usuario tiene herramientas de archivos. */
    suspend fun refrescarArchivos() {
        val e = _estado.value
        val chat = e.chat ?: return
        if (e.yo?.herramientas?.any { it == "archivos" || it == "codigo" } != true) return
        intentarAccion(api) { a ->
            val lista = a.archivos(chat.id)
            _estado.update { it.copy(archivos = lista) }
        }
    }

    /** Trae del servidor los datos del chat abierto (contexto, proyecto y título), sin tocar sus mensajes. */
    suspend fun refrescarContexto() {
        val id = _estado.value.chat?.id ?: return
        val c = api.chat(id)
        _estado.update { it.copy(chat = it.chat?.copy(contexto = c.contexto, proyecto = c.proyecto, titulo = c.titulo)) }
    }

    /** Deja la vista abierta y vuelve a la conversación vacía. */
    fun nuevoChat() {
        dejarDeSeguir()
        _estado.update {
            it.copy(chat = null, vivo = null, editando = false, archivos = emptyList(), proyecto = null,
                proyectoNuevo = "", estudio = null, laboratorio = null)
        }
    }

    /** Vuelve a cargar el chat abierto; el turno vivo sigue solo si su mensaje aún está en marcha. */
    suspend fun recargarChat() {
        val id = _estado.value.chat?.id ?: return
        intentarAccion(api) { a ->
            val c = a.chat(id)
            val ultimo = c.mensajes.lastOrNull()
            _estado.update { it.copy(chat = c, vivo = it.vivo?.takeIf { v -> ultimo?.enMarcha == true && ultimo.id == v.id }) }
        }
    }

    /** Abre un proyecto con sus chats; mientras el servidor reescribe su memoria, la recarga. */
    suspend fun abrirProyecto(id: String) {
        var p = api.proyecto(id)
        val chats = api.chats(proyecto = id)
        nuevoChat()
        _estado.update { it.copy(proyecto = p, chatsProyecto = chats) }
        while (p.actualizandoMemoria && _estado.value.proyecto?.id == id) {
            delay(1_000)
            p = api.proyecto(id)
            _estado.update { s -> if (s.proyecto?.id == id) s.copy(proyecto = p) else s }
        }
    }

    /** Empieza a seguir en vivo la respuesta recién pedida. */
    fun empezar(r: Enviado) {
        _estado.update { it.copy(vivo = Vivo(r.asistente.id, delante = r.delante)) }
        seguir(r.asistente.id, 0)
    }

    /** Sigue el trabajo [id] por SSE desde el evento [desde]. */
    fun seguir(id: Long, desde: Int) {
        evento?.cancel()
        val mia = ++vuelta
        evento = api.seguir(id, desde, { tipo, datos, seq -> if (mia == vuelta) alEvento(id, tipo, datos, seq) }) { codigo ->
            if (mia == vuelta) alFallar(id, codigo)
        }
    }

    private fun dejarDeSeguir() {
        vuelta++
        evento?.cancel()
        evento = null
        reintento?.cancel()
    }

    private fun alEvento(id: Long, tipo: String, d: DatosEvento, seq: Int?) {
        if (tipo == "fin") return terminar(id, d.mensaje)
        _estado.update { e ->
            val v = e.vivo?.takeIf { it.id == id }?.let { it.copy(seq = seq ?: it.seq, reconectando = false) } ?: return@update e
            e.copy(vivo = when (tipo) {
                "cola" -> v.copy(delante = d.delante ?: v.delante)
                "modelo" -> v.copy(generando = true, delante = 0)
                "pensamiento" -> v.copy(pensamiento = v.pensamiento + d.t)
                "texto" -> v.copy(texto = v.texto + d.t, finPensar = v.finPensar.takeIf { it != 0L } ?: System.currentTimeMillis())
                "paso" -> v.copy(pasos = v.pasos + listOfNotNull(d.paso))
                "aviso" -> v.copy(mantenimiento = d.aviso.contains("mantenimiento"))
                else -> v
            })
        }
    }

    /** El mensaje guardado sustituye a su fila y el turno vivo termina. */
    private fun terminar(id: Long, m: Mensaje?) {
        dejarDeSeguir()
        _estado.update { e ->
            e.copy(
                vivo = e.vivo?.takeIf { it.id != id },
                chat = e.chat?.let { c -> if (m == null) c else c.copy(mensajes = c.mensajes.map { if (it.id == m.id) m else it }) },
            )
        }
        viewModelScope.launch {
            if (m == null) recargarChat() else intentarAccion(api) { refrescarContexto() }
            refrescarLista()
        }
    }

    /** Un corte antes del fin se reintenta a los 3 s desde el último evento; un 404 recarga el chat. */
    private fun alFallar(id: Long, codigo: Int) {
        if (_estado.value.vivo?.id != id) return
        if (codigo == 404) {
            viewModelScope.launch { recargarAlSeguir() }
            return
        }
        _estado.update { it.copy(vivo = it.vivo?.copy(reconectando = true)) }
        reintento?.cancel()
        reintento = viewModelScope.launch { seguirVivo(this@AppVM, id) }
    }

    /** Al salir de la app se deja de seguir la respuesta y de mirar versiones. */
    fun alIrse() {
        dejarDeSeguir()
        reloj?.cancel()
    }

    /** Al volver se retoma el turno vivo y se mira si hay versión nueva cada CADA_MS. */
    fun alVolver() {
        _estado.value.vivo?.let { seguir(it.id, it.seq) }
        reloj?.cancel()
        reloj = viewModelScope.launch {
            while (isActive) {
                if (System.currentTimeMillis() - ultimaComprobacion >= Actualizaciones.CADA_MS) comprobarVersion()
                delay(Actualizaciones.CADA_MS)
            }
        }
    }

    /** Vuelve a pedir las creaciones mientras alguna esté en marcha y el estudio siga abierto. */
    fun vigilarEstudio() {
        if (vigilancia?.isActive == true) return
        vigilancia = viewModelScope.launch {
            while (_estado.value.estudio?.creaciones?.any { it.enMarcha } == true) {
                delay(1_000)
                intentarAccion(api) { a ->
                    val lista = a.creaciones()
                    _estado.update { s -> s.estudio?.let { s.copy(estudio = it.copy(creaciones = lista)) } ?: s }
                }
            }
        }
    }

    /** Pregunta al servidor por la versión de la app; [aMano] es la búsqueda de Ajustes, que informa del resultado. */
    fun comprobarVersion(aMano: Boolean = false) {
        val acceso = _estado.value.acceso ?: return
        ultimaComprobacion = System.currentTimeMillis()
        if (aMano) _estado.update { it.copy(buscandoVersion = true, resultadoVersion = null) }
        viewModelScope.launch {
            val v = api.versionApp()
            val app = getApplication<Application>()
            val instalado = PackageInfoCompat.getLongVersionCode(app.packageManager.getPackageInfo(app.packageName, 0))
            val nueva = Actualizaciones.esNueva(v, instalado)
            val avisar = aMano && nueva || Actualizaciones.hayQueAvisar(v, instalado, pospuesta(), System.currentTimeMillis())
            _estado.update {
                it.copy(
                    actualizacion = if (avisar) v!!.copy(url = Actualizaciones.direccionDescarga(acceso.servidor, v.url).orEmpty()) else it.actualizacion,
                    buscandoVersion = false,
                    resultadoVersion = if (!aMano) it.resultadoVersion else when {
                        v == null -> "No se pudo comprobar la versión."
                        nueva -> "Hay una versión nueva: ${v.version}."
                        else -> "Tienes la última versión."
                    },
                )
            }
        }
    }

    private fun pospuesta(): Pospuesta? =
        if (prefs.contains("pospuesta_codigo")) Pospuesta(prefs.getLong("pospuesta_codigo", 0), prefs.getLong("pospuesta_hasta", 0)) else null

    /** "Más tarde": la versión avisada no vuelve a salir hasta pasado POSPONER_MS. */
    fun posponerVersion() {
        val v = _estado.value.actualizacion ?: return
        prefs.edit().putLong("pospuesta_codigo", v.codigo)
            .putLong("pospuesta_hasta", System.currentTimeMillis() + Actualizaciones.POSPONER_MS).apply()
        quitarAvisoVersion()
    }

    fun quitarAvisoVersion() {
        _estado.update { it.copy(actualizacion = null) }
    }
}
