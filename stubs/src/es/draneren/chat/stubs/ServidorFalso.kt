// Stand-in for the chat server, which can't be had here. It answers the app's /api/v1 calls from
// memory (accounts from cuentas.json), refuses what the real server would (401 without a session,
// 4xx with ErrorApi JSON), and its "model" is a stand-in computing replies from the message
// (ModeloFalso). One worker thread serves every reply and studio creation in order, and the events
// of a reply are kept so a follower can replay them over SSE. Codes that mail would carry are
// printed on stdout.
package es.draneren.chat.stubs

import com.sun.net.httpserver.HttpExchange
import es.draneren.chat.VersionApp
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

private class Fallo(val codigo: Int, mensaje: String, val bandera: String? = null) : Exception(mensaje)

private class Resp(val codigo: Int, val cuerpo: ByteArray, val tipo: String = "application/json; charset=utf-8")

private class Evento(val seq: Int, val tipo: String, val datos: String)

private class ChatV(val id: String, val usuario: String, var modelo: String, var nivel: String, var proyecto: String?) {
    var titulo = ""
    val mensajes = mutableListOf<MensajeS>()
    var actualizado: Instant = Instant.now()
    val archivos = sortedMapOf<String, Pair<ByteArray, Instant>>()
}

private class ProyectoV(val usuario: String, val p: ProyectoS)
private class CreacionV(val usuario: String, val c: CreacionS) { var datos: ByteArray? = null }
private class VozV(val usuario: String, val v: VozS, val datos: ByteArray)

/** One job of the worker: a chat reply or summary (mensaje set) or a studio creation. */
private class Trabajo(val id: Long, val usuario: String, val tipo: String, val chat: ChatV?, val mensaje: MensajeS?, val creacion: CreacionV?) {
    val eventos = mutableListOf<Evento>()
    val creado = System.currentTimeMillis()
    var inicio = 0L
    var pensandoDesde = 0L
    var textoDesde = 0L
    var entrada = 0
    var delante = -1
    var terminado = false
}

class ServidorFalso(cuentas: File = File("stubs/cuentas.json"), private val puerto: Int = 0) {
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
    private val lock = ReentrantLock()
    private val cambio = lock.newCondition()
    private val azar = SecureRandom()
    private val fichero = json.decodeFromString<FicheroCuentas>(cuentas.readText())
    private val usuarios = fichero.cuentas.associateBy { it.usuario }
    private var versionApp: VersionApp? = fichero.versionApp?.let { completar(it) }
    private val sesiones = HashMap<String, String>()
    private val codigosCorreo = HashMap<String, String>()
    private val codigosRecuperar = HashMap<String, String>()
    private val ultimoCodigo = HashMap<String, String>()
    private val chats = LinkedHashMap<String, ChatV>()
    private val proyectos = LinkedHashMap<String, ProyectoV>()
    private val adjuntos = HashMap<String, AdjuntoS>()
    private val creaciones = LinkedHashMap<String, CreacionV>()
    private val voces = LinkedHashMap<String, VozV>()
    private val trabajos = HashMap<Long, Trabajo>()
    private val cola = ArrayDeque<Trabajo>()
    private var enCurso: Trabajo? = null
    private var siguiente = 1L
    @Volatile private var apagado = false
    private var servidor: HttpServer? = null
    private var hilos: ExecutorService? = null
    private var trabajador: Thread? = null

    /** Delay between the streamed events of a reply, in milliseconds. */
    @Volatile var pausaMs: Long = 40

    private var puertoReal = puerto

    val url: String get() = "http://127.0.0.1:$puertoReal"

    private val modelosImagen = mapOf("sdxl" to "Detallado", "boceto" to "Boceto rápido")
    private val formatos = listOf("cuadrada", "vertical", "horizontal")
    private val vocesMotor = mapOf(
        "piper" to mapOf("es-lucia" to "Lucía", "es-mateo" to "Mateo"),
        "kokoro" to mapOf("es-alma" to "Alma", "es-dario" to "Darío"),
    )

    fun arrancar(): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0)
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "servidor-falso").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { manejar(it) }
        s.start()
        servidor = s; hilos = pool; puertoReal = s.address.port
        trabajador = Thread({ trabajar() }, "servidor-falso-modelo").apply { isDaemon = true; start() }
        return puertoReal
    }

    fun parar() {
        apagado = true
        lock.withLock { cambio.signalAll() }
        trabajador?.interrupt()
        servidor?.stop(0)
        hilos?.shutdownNow()
    }

    fun codigo(usuario: String): String? = lock.withLock { ultimoCodigo[usuario] }

    fun publicarVersion(codigo: Long, version: String) = lock.withLock {
        versionApp = completar(VersionApp(version = version, codigo = codigo, notas = listOf("Versión $version.")))
    }

    // ── plumbing ──

    private fun completar(v: VersionApp) = VersionApp(
        v.version, v.codigo, v.fecha.ifBlank { LocalDate.now().toString() },
        Medios.sha256(paquete(v.version)).joinToString("") { "%02x".format(it) }, v.notas, "/descargas/chat-${v.version}.apk",
    )

    private fun paquete(version: String) = "Paquete de prueba de la app de chat, versión $version\n".toByteArray()

    private fun iso(i: Instant): String = DateTimeFormatter.ISO_INSTANT.format(i.truncatedTo(ChronoUnit.MILLIS))

    private fun nuevoId(): Long = siguiente++

    private fun seisCifras() = "%06d".format(azar.nextInt(1_000_000))

    private inline fun <reified T> r(v: T) = Resp(200, json.encodeToString(v).toByteArray())

    private fun ok() = Resp(200, """{"ok":true}""".toByteArray())

    private fun JsonObject.s(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull

    private fun decodificar(s: String) = URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8)

    private fun manejar(ex: HttpExchange) {
        val resp = try {
            atender(ex)
        } catch (f: Fallo) {
            val cuerpo = buildJsonObject { put("error", f.message); f.bandera?.let { put(it, true) } }
            Resp(f.codigo, cuerpo.toString().toByteArray())
        } catch (e: SerializationException) {
            Resp(400, """{"error":"JSON no válido."}""".toByteArray())
        } catch (e: IOException) {
            null
        } catch (e: Exception) {
            e.printStackTrace()
            Resp(500, buildJsonObject { put("error", "Fallo interno: $e") }.toString().toByteArray())
        }
        try {
            if (resp != null) {
                ex.responseHeaders.set("Content-Type", resp.tipo)
                ex.sendResponseHeaders(resp.codigo, if (resp.cuerpo.isEmpty()) -1 else resp.cuerpo.size.toLong())
                ex.responseBody.write(resp.cuerpo)
            }
        } catch (_: IOException) {
        } finally {
            ex.close()
        }
    }

    /** Returns the answer, or null when it already streamed it (SSE). */
    private fun atender(ex: HttpExchange): Resp? {
        val m = ex.requestMethod.uppercase()
        val ruta = ex.requestURI.rawPath
        if (m == "GET" && ruta.startsWith("/descargas/chat-") && ruta.endsWith(".apk")) {
            val v = lock.withLock { versionApp }
            if (v == null || ruta != v.url) throw Fallo(404, "No existe ese paquete.")
            return Resp(200, paquete(v.version), "application/vnd.android.package-archive")
        }
        if (!ruta.startsWith("/api/v1/")) throw Fallo(404, "No existe: $ruta")
        val s = ruta.removePrefix("/api/v1").split('/').filter { it.isNotEmpty() }.map { decodificar(it) }
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }
        val cuerpo = ex.requestBody.readNBytes(11 * 1024 * 1024)
        val bl = lazy {
            if (cuerpo.isEmpty()) JsonObject(emptyMap())
            else json.parseToJsonElement(String(cuerpo, Charsets.UTF_8)) as? JsonObject ?: throw Fallo(400, "JSON no válido.")
        }
        val b by bl
        fun es(metodo: String, vararg p: String) = m == metodo && s.size == p.size && p.indices.all { p[it] == "*" || p[it] == s[it] }

        // Calls without a session.
        when {
            es("POST", "sesion") -> return lock.withLock { entrar(b) }
            es("POST", "recuperar") -> return lock.withLock { recuperar(b) }
            es("POST", "recuperar", "confirmar") -> return lock.withLock { confirmar(b) }
            es("GET", "app", "version") -> return lock.withLock { versionApp?.let { r(it) } ?: throw Fallo(404, "No hay versión publicada.") }
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        val u = lock.withLock { sesiones[token]?.let { usuarios[it] } } ?: throw Fallo(401, "La sesión no es válida. Vuelve a entrar.")
        val camino = s.joinToString("/")
        if (u.cambiarContrasena && camino !in setOf("yo", "contrasena", "sesion"))
            throw Fallo(403, "Tienes que cambiar la contraseña.", "cambiar_contrasena")
        if (u.faltaCorreo && camino !in setOf("yo", "correo", "correo/verificar", "contrasena", "sesion"))
            throw Fallo(403, "Tienes que poner un correo.", "falta_correo")
        if (es("GET", "trabajos", "*", "eventos")) { eventos(ex, u, s[1], q); return null }
        return lock.withLock { rutas(m, s, q, bl, cuerpo, u, token) }
    }

    private fun rutas(
        m: String, s: List<String>, q: Map<String, String>, bl: Lazy<JsonObject>, cuerpo: ByteArray, u: Cuenta, token: String,
    ): Resp {
        val b by bl
        fun es(metodo: String, vararg p: String) = m == metodo && s.size == p.size && p.indices.all { p[it] == "*" || p[it] == s[it] }
        return when {
            es("DELETE", "sesion") -> { sesiones.remove(token); ok() }
            es("GET", "yo") -> r(yo(u))
            es("PUT", "contrasena") -> {
                if (b.s("actual") != u.contrasena) throw Fallo(400, "La contraseña actual no es esa.")
                val nueva = b.s("nueva").orEmpty()
                if (nueva.length < 8) throw Fallo(400, "La contraseña nueva debe tener al menos 8 caracteres.")
                u.contrasena = nueva; u.cambiarContrasena = false
                r(yo(u))
            }
            es("PUT", "correo") -> {
                val correo = b.s("correo").orEmpty().trim()
                if (!correo.contains('@')) throw Fallo(400, "Ese correo no es válido.")
                u.correoPendiente = correo
                codigosCorreo[u.usuario] = mandarCodigo("correo", u.usuario)
                r(yo(u))
            }
            es("POST", "correo", "verificar") -> {
                if (u.correoPendiente.isEmpty() || b.s("codigo")?.trim() != codigosCorreo[u.usuario]) throw Fallo(400, "El código no es correcto.")
                u.correo = u.correoPendiente; u.correoPendiente = ""; u.faltaCorreo = false
                codigosCorreo.remove(u.usuario)
                r(yo(u))
            }
            es("GET", "chats") -> {
                val texto = q["q"].orEmpty().trim().lowercase()
                val lista = chats.values.filter { it.usuario == u.usuario }
                    .filter { q["proyecto"].isNullOrEmpty() || it.proyecto == q["proyecto"] }
                    .filter { c -> texto.isEmpty() || c.titulo.lowercase().contains(texto) || c.mensajes.any { it.contenido.lowercase().contains(texto) } }
                    .sortedByDescending { it.actualizado }
                r(lista.map { chatS(it, false) })
            }
            es("POST", "chats") -> {
                val modelo = modeloDe(u, b.s("modelo").orEmpty())
                val proyecto = b.s("proyecto").orEmpty().ifEmpty { null }?.also { proyectoDe(u, it) }
                val c = ChatV("c${nuevoId()}", u.usuario, modelo.nombre, b.s("nivel").orEmpty().ifBlank { "apagado" }, proyecto)
                chats[c.id] = c
                r(chatS(c, true))
            }
            es("GET", "chats", "*") -> r(chatS(chatDe(u, s[1]), true))
            es("PATCH", "chats", "*") -> {
                val c = chatDe(u, s[1])
                val campos = listOf("titulo", "modelo", "nivel", "proyecto").filter { b.containsKey(it) }
                if (campos.size != 1) throw Fallo(400, "Cambia un solo campo: titulo, modelo, nivel o proyecto.")
                val v = b.s(campos[0]).orEmpty()
                when (campos[0]) {
                    "titulo" -> c.titulo = v.trim().ifEmpty { throw Fallo(400, "El título no puede quedar vacío.") }
                    "modelo" -> c.modelo = modeloDe(u, v).nombre
                    "nivel" -> c.nivel = v.ifBlank { throw Fallo(400, "Falta el nivel.") }
                    "proyecto" -> c.proyecto = v.ifEmpty { null }?.also { proyectoDe(u, it) }
                }
                r(chatS(c, true))
            }
            es("DELETE", "chats", "*") -> {
                val c = chatDe(u, s[1])
                trabajos.values.filter { it.chat === c && !it.terminado }.forEach { pararTrabajo(it) }
                chats.remove(c.id)
                ok()
            }
            es("POST", "chats", "*", "mensajes") -> {
                val c = chatDe(u, s[1])
                val texto = b.s("texto").orEmpty()
                val ids = (b["adjuntos"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
                if (texto.isBlank() && ids.isEmpty()) throw Fallo(400, "El mensaje está vacío.")
                val adj = ids.map { id -> adjuntos[id]?.takeIf { it.usuario == u.usuario } ?: throw Fallo(400, "No existe el adjunto $id.") }
                c.modelo = modeloDe(u, b.s("modelo").orEmpty().ifBlank { c.modelo }).nombre
                c.nivel = b.s("nivel").orEmpty().ifBlank { c.nivel }
                val um = MensajeS(nuevoId(), c.id, "usuario", contenido = texto, adjuntos = adj)
                c.mensajes += um
                if (c.titulo.isBlank()) c.titulo = corto(texto.trim().split(Regex("\\s+")).take(6).joinToString(" ").ifBlank { adj.first().nombre }, 40)
                val (am, delante) = encolar(c, "asistente")
                r(EnviadoS(um, am, delante))
            }
            es("POST", "chats", "*", "regenerar") -> {
                val c = chatDe(u, s[1])
                val i = c.mensajes.indexOfLast { it.rol == "usuario" }
                if (i < 0) throw Fallo(400, "No hay respuesta que regenerar.")
                cortarTras(c, i)
                val (am, delante) = encolar(c, "asistente")
                r(EnviadoS(null, am, delante))
            }
            es("POST", "chats", "*", "editar") -> {
                val c = chatDe(u, s[1])
                val i = c.mensajes.indexOfLast { it.rol == "usuario" }
                if (i < 0) throw Fallo(400, "No hay mensaje que editar.")
                val um = c.mensajes[i]
                val texto = b.s("texto").orEmpty()
                if (texto.isBlank() && um.adjuntos.isEmpty()) throw Fallo(400, "El mensaje está vacío.")
                um.contenido = texto
                cortarTras(c, i)
                val (am, delante) = encolar(c, "asistente")
                r(EnviadoS(um, am, delante))
            }
            es("POST", "chats", "*", "compactar") -> {
                val (am, delante) = encolar(chatDe(u, s[1]), "resumen")
                r(EnviadoS(null, am, delante))
            }
            es("POST", "chats", "*", "recordar") -> {
                val c = chatDe(u, s[1])
                val pv = c.proyecto?.let { proyectos[it] } ?: throw Fallo(400, "El chat no está en un proyecto.")
                pv.p.actualizandoMemoria = true
                val espera = pausaMs * 5
                Thread {
                    try { Thread.sleep(espera) } catch (_: InterruptedException) {}
                    lock.withLock {
                        pv.p.memoria = ModeloFalso.memoria(pv.p.memoria, c.titulo, c.mensajes)
                        pv.p.actualizandoMemoria = false
                    }
                }.apply { isDaemon = true; start() }
                r(proyectoS(pv))
            }
            s.size >= 3 && s[0] == "chats" && s[2] == "archivos" -> archivos(m, u, chatDe(u, s[1]), s.drop(3).joinToString("/"), cuerpo)
            es("POST", "trabajos", "*", "parar") -> {
                val t = s[1].toLongOrNull()?.let { trabajos[it] }?.takeIf { it.usuario == u.usuario } ?: throw Fallo(404, "Ese trabajo no existe.")
                pararTrabajo(t)
                t.mensaje?.let { r(it) } ?: r(t.creacion!!.c)
            }
            es("GET", "proyectos") -> r(proyectos.values.filter { it.usuario == u.usuario }.map { proyectoS(it) })
            es("POST", "proyectos") -> {
                val nombre = b.s("nombre").orEmpty().trim()
                if (nombre.isEmpty()) throw Fallo(400, "El proyecto necesita un nombre.")
                val pv = ProyectoV(u.usuario, ProyectoS("p${nuevoId()}", nombre))
                proyectos[pv.p.id] = pv
                r(proyectoS(pv))
            }
            es("GET", "proyectos", "*") -> r(proyectoS(proyectoDe(u, s[1])))
            es("PATCH", "proyectos", "*") -> {
                val pv = proyectoDe(u, s[1])
                b.s("nombre")?.let { pv.p.nombre = it.trim().ifEmpty { throw Fallo(400, "El proyecto necesita un nombre.") } }
                b.s("instrucciones")?.let { pv.p.instrucciones = it }
                b.s("memoria")?.let { pv.p.memoria = it }
                r(proyectoS(pv))
            }
            es("DELETE", "proyectos", "*") -> {
                val pv = proyectoDe(u, s[1])
                chats.values.filter { it.proyecto == pv.p.id }.forEach { it.proyecto = null }
                proyectos.remove(pv.p.id)
                ok()
            }
            es("PUT", "adjuntos") -> {
                if (cuerpo.size > 5 * 1024 * 1024) throw Fallo(413, "El adjunto pasa de 5 MiB.")
                val nombre = q["nombre"].orEmpty().ifBlank { "adjunto" }
                val a = AdjuntoS("a${nuevoId()}", nombre, tipoDe(nombre, cuerpo), cuerpo.size)
                a.usuario = u.usuario; a.datos = cuerpo
                adjuntos[a.id] = a
                r(a)
            }
            es("GET", "adjuntos", "*") -> {
                val a = adjuntos[s[1]]?.takeIf { it.usuario == u.usuario } ?: throw Fallo(404, "No existe ese adjunto.")
                Resp(200, a.datos, if (a.tipo == "texto") "text/plain; charset=utf-8" else "application/octet-stream")
            }
            es("GET", "laboratorio") -> {
                if (!u.laboratorio) throw Fallo(403, "No tienes acceso al laboratorio.")
                val ahora = System.currentTimeMillis()
                val curso = listOfNotNull(enCurso?.let { lab(it, 0, (ahora - it.inicio) / 1000) })
                val espera = cola.mapIndexed { i, t -> lab(t, i + 1, (ahora - t.creado) / 1000) }
                r(LaboratorioS(curso, espera, curso.size, espera.size, iso(Instant.now()), ""))
            }
            es("GET", "estudio") -> {
                val d = disponible(u)
                if (d.values.none { it }) throw Fallo(403, "No tienes acceso al estudio.")
                r(EstudioS(d, modelosImagen, formatos, vocesMotor))
            }
            es("GET", "creaciones") -> r(creaciones.values.filter { it.usuario == u.usuario }.sortedByDescending { it.c.id.toLong() }.map { it.c })
            es("POST", "creaciones") -> {
                val tipo = b.s("tipo").orEmpty()
                if (tipo !in setOf("imagen", "voz", "clonar")) throw Fallo(400, "Tipo de creación desconocido: $tipo")
                if (disponible(u)[tipo] != true) throw Fallo(403, "No puedes crear $tipo.")
                val texto = b.s("texto").orEmpty()
                if (texto.isBlank()) throw Fallo(400, "Falta el texto.")
                val opciones = (b["opciones"] as? JsonObject)?.mapValues { (it.value as? JsonPrimitive)?.contentOrNull.orEmpty() }.orEmpty()
                val id = nuevoId()
                val cv = CreacionV(u.usuario, CreacionS(id.toString(), tipo, texto, opciones))
                creaciones[cv.c.id] = cv
                val t = Trabajo(id, u.usuario, tipo, null, null, cv)
                trabajos[id] = t; cola.addLast(t); cambio.signalAll()
                r(cv.c)
            }
            es("GET", "creaciones", "*") -> r(creacionDe(u, s[1]).c)
            es("GET", "creaciones", "*", "archivo") -> {
                val cv = creacionDe(u, s[1])
                val d = cv.datos ?: throw Fallo(404, "La creación aún no tiene archivo.")
                Resp(200, d, cv.c.mime)
            }
            es("DELETE", "creaciones", "*") -> {
                val cv = creacionDe(u, s[1])
                trabajos[cv.c.id.toLong()]?.let { pararTrabajo(it) }
                creaciones.remove(cv.c.id)
                ok()
            }
            es("GET", "voces") -> r(voces.values.filter { it.usuario == u.usuario }.map { it.v })
            es("PUT", "voces") -> {
                if (q["consiento"] != "1") throw Fallo(400, "Hace falta tu consentimiento para clonar esa voz.")
                if (cuerpo.isEmpty()) throw Fallo(400, "La muestra está vacía.")
                val vv = VozV(u.usuario, VozS("v${nuevoId()}", q["nombre"].orEmpty().trim().ifEmpty { "Voz" }, cuerpo.size), cuerpo)
                voces[vv.v.id] = vv
                r(vv.v)
            }
            es("DELETE", "voces", "*") -> {
                voces[s[1]]?.takeIf { it.usuario == u.usuario } ?: throw Fallo(404, "No existe esa voz.")
                voces.remove(s[1])
                ok()
            }
            else -> throw Fallo(404, "No existe: $m /api/v1/${s.joinToString("/")}")
        }
    }

    // ── account ──

    private fun yo(u: Cuenta): YoS {
        rodarGasto(u)
        return YoS(
            u.usuario, u.nombreVisible.ifBlank { u.usuario }, u.prioridad, u.modelos, u.herramientas,
            GastoS(u.hoyEntrada, u.hoySalida, u.limiteDia, u.mesEntrada, u.mesSalida, u.limiteMes, u.respuestas),
            false, "servidor-falso 1.0", u.cambiarContrasena, u.correo, u.correoPendiente, u.correoActivo, u.faltaCorreo, u.laboratorio,
        )
    }

    private fun conSesion(u: Cuenta): Resp {
        val token = ByteArray(24).also { azar.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        sesiones[token] = u.usuario
        val o = json.encodeToJsonElement(yo(u)).jsonObject
        return Resp(200, JsonObject(o + ("sesion" to JsonPrimitive(token))).toString().toByteArray())
    }

    private fun entrar(b: JsonObject): Resp {
        val u = usuarios[b.s("usuario").orEmpty()]
        if (u == null || u.contrasena != b.s("contrasena")) throw Fallo(401, "Usuario o contraseña incorrectos.")
        return conSesion(u)
    }

    private fun recuperar(b: JsonObject): Resp {
        val u = usuarios[b.s("usuario").orEmpty().trim()]
        if (u == null || u.correo.isBlank() || !u.correoActivo) throw Fallo(400, "No se puede recuperar esa cuenta por correo.")
        codigosRecuperar[u.usuario] = mandarCodigo("recuperar", u.usuario)
        val (local, dominio) = u.correo.substringBefore('@') to u.correo.substringAfter('@')
        return Resp(200, buildJsonObject { put("mensaje", "Te hemos mandado un código a ${local.take(1)}***@$dominio") }.toString().toByteArray())
    }

    private fun confirmar(b: JsonObject): Resp {
        val u = usuarios[b.s("usuario").orEmpty().trim()]
        if (u == null || codigosRecuperar[u.usuario] == null || b.s("codigo")?.trim() != codigosRecuperar[u.usuario])
            throw Fallo(400, "El código no es correcto.")
        val nueva = b.s("nueva").orEmpty()
        if (nueva.length < 8) throw Fallo(400, "La contraseña nueva debe tener al menos 8 caracteres.")
        u.contrasena = nueva; u.cambiarContrasena = false
        codigosRecuperar.remove(u.usuario)
        return conSesion(u)
    }

    private fun mandarCodigo(para: String, usuario: String): String {
        val c = seisCifras()
        ultimoCodigo[usuario] = c
        println("[$para] $usuario: código $c")
        System.out.flush()
        return c
    }

    private fun rodarGasto(u: Cuenta) {
        val hoy = LocalDate.now().toString()
        if (u.dia != hoy) { u.dia = hoy; u.hoyEntrada = 0; u.hoySalida = 0; u.respuestas = 0 }
        if (u.mes != hoy.take(7)) { u.mes = hoy.take(7); u.mesEntrada = 0; u.mesSalida = 0 }
    }

    // ── lookups ──

    private fun modeloDe(u: Cuenta, nombre: String) = u.modelos.firstOrNull { it.nombre == nombre } ?: throw Fallo(400, "No tienes el modelo «$nombre».")
    private fun chatDe(u: Cuenta, id: String) = chats[id]?.takeIf { it.usuario == u.usuario } ?: throw Fallo(404, "No existe ese chat.")
    private fun proyectoDe(u: Cuenta, id: String) = proyectos[id]?.takeIf { it.usuario == u.usuario } ?: throw Fallo(404, "No existe ese proyecto.")
    private fun creacionDe(u: Cuenta, id: String) = creaciones[id]?.takeIf { it.usuario == u.usuario } ?: throw Fallo(404, "No existe esa creación.")

    private fun disponible(u: Cuenta) = mapOf(
        "imagen" to ("imagenes" in u.herramientas), "voz" to ("voz" in u.herramientas), "clonar" to ("clonar_voz" in u.herramientas),
    )

    private fun proyectoS(pv: ProyectoV): ProyectoS {
        pv.p.chats = chats.values.count { it.usuario == pv.usuario && it.proyecto == pv.p.id }
        return pv.p
    }

    private fun chatS(c: ChatV, completo: Boolean) = ChatS(
        c.id, c.titulo, if (completo) c.mensajes.toList() else emptyList(), contexto(c), c.proyecto, iso(c.actualizado),
        trabajos.values.any { it.chat === c && !it.terminado },
    )

    private fun lab(t: Trabajo, puesto: Int, segundos: Long) = TrabajoLabS(
        t.id.toString(),
        t.chat?.titulo?.ifBlank { "Chat nuevo" } ?: corto(t.creacion!!.c.texto, 40),
        if (t.chat != null) "chat" else t.tipo, "nodo-1",
        t.mensaje?.modelo ?: t.creacion!!.c.opciones.let { it["modelo"] ?: it["motor"] ?: t.tipo },
        segundos, puesto,
    )

    private fun tipoDe(nombre: String, d: ByteArray): String {
        val ext = nombre.substringAfterLast('.', "").lowercase()
        fun empieza(vararg x: Int) = d.size >= x.size && x.indices.all { (d[it].toInt() and 255) == x[it] }
        val webp = d.size > 12 && String(d, 0, 4, Charsets.ISO_8859_1) == "RIFF" && String(d, 8, 4, Charsets.ISO_8859_1) == "WEBP"
        if (ext in setOf("png", "jpg", "jpeg", "gif", "webp") || empieza(0x89, 0x50, 0x4E, 0x47) || empieza(0xFF, 0xD8, 0xFF) ||
            empieza(0x47, 0x49, 0x46, 0x38) || webp) return "imagen"
        val textoValido = d.none { it == 0.toByte() } && runCatching {
            Charsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(d))
        }.isSuccess
        if (ext in setOf("txt", "md", "csv", "json", "xml", "html", "kt", "java", "py", "js", "log") || (d.isNotEmpty() && textoValido)) return "texto"
        return "archivo"
    }

    // ── chat files ──

    private fun archivos(m: String, u: Cuenta, c: ChatV, ruta: String, cuerpo: ByteArray): Resp {
        if ("archivos" !in u.herramientas && "codigo" !in u.herramientas) throw Fallo(403, "No tienes la herramienta de archivos.")
        if (ruta.isEmpty()) {
            if (m != "GET") throw Fallo(404, "Falta la ruta del archivo.")
            return r(c.archivos.map { ArchivoS(it.key, it.value.first.size, iso(it.value.second)) })
        }
        return when (m) {
            "GET" -> Resp(200, c.archivos[ruta]?.first ?: throw Fallo(404, "No existe $ruta."), "application/octet-stream")
            "PUT" -> { val ahora = Instant.now(); c.archivos[ruta] = cuerpo to ahora; r(ArchivoS(ruta, cuerpo.size, iso(ahora))) }
            "DELETE" -> { c.archivos.remove(ruta) ?: throw Fallo(404, "No existe $ruta."); ok() }
            else -> throw Fallo(404, "No existe ese método para archivos.")
        }
    }

    // ── context window ──

    private fun sistema(c: ChatV): String {
        val u = usuarios.getValue(c.usuario)
        return "Eres un asistente que conversa con ${u.nombreVisible.ifBlank { u.usuario }}. Herramientas: ${u.herramientas.joinToString().ifEmpty { "ninguna" }}."
    }

    /** The chat's context; with hasta, only the messages before that one count (the prompt of a job). */
    private fun contexto(c: ChatV, hasta: MensajeS? = null): ContextoS {
        val mod = usuarios[c.usuario]?.modelos?.firstOrNull { it.nombre == c.modelo }
        val limite = mod?.contexto?.takeIf { it > 0 } ?: 4000
        val pr = c.proyecto?.let { proyectos[it]?.p }
        val sis = tokens(sistema(c))
        val ins = tokens(pr?.instrucciones.orEmpty())
        val mem = tokens(pr?.memoria.orEmpty())
        val msgs = if (hasta == null) c.mensajes else c.mensajes.takeWhile { it !== hasta }
        val iRes = msgs.indexOfLast { it.rol == "resumen" && it.estado == "hecho" }
        val res = if (iRes >= 0) tokens(msgs[iRes].contenido) else 0
        val costes = msgs.drop(iRes + 1).filter { it.rol != "resumen" }.map { m ->
            tokens(m.contenido) + m.adjuntos.sumOf { if (it.tipo == "imagen") 256 else if (it.tipo == "texto") it.bytes / 4 else 16 }
        }
        val libre = limite - sis - ins - mem - res
        var usados = 0
        var dentro = 0
        for (k in costes.reversed()) { if (usados + k > libre) break; usados += k; dentro++ }
        return ContextoS(limite, mod?.contextoMax?.takeIf { it > 0 } ?: limite, sis + ins + mem + res + usados,
            sis, ins, mem, res, usados, costes.size - dentro, iRes >= 0)
    }

    // ── jobs ──

    private fun encolar(c: ChatV, rol: String): Pair<MensajeS, Int> {
        val m = MensajeS(nuevoId(), c.id, rol, estado = "en_cola", modelo = c.modelo, nivel = if (rol == "resumen") "apagado" else c.nivel)
        c.mensajes += m
        c.actualizado = Instant.now()
        val t = Trabajo(m.id, c.usuario, rol, c, m, null)
        trabajos[t.id] = t
        val delante = cola.size + (if (enCurso != null) 1 else 0)
        cola.addLast(t)
        avisarCola()
        cambio.signalAll()
        return m to delante
    }

    /** Drops the messages after index i, stopping any job they belong to. */
    private fun cortarTras(c: ChatV, i: Int) {
        val fuera = c.mensajes.drop(i + 1)
        fuera.forEach { m -> trabajos[m.id]?.let { pararTrabajo(it) } }
        c.mensajes.removeAll(fuera)
    }

    private fun emitir(t: Trabajo, tipo: String, datos: JsonObject) {
        t.eventos += Evento(t.eventos.size + 1, tipo, datos.toString())
        cambio.signalAll()
    }

    private fun avisarCola() {
        val antes = if (enCurso != null) 1 else 0
        cola.forEachIndexed { i, t ->
            if (t.mensaje != null && t.delante != i + antes) { t.delante = i + antes; emitir(t, "cola", buildJsonObject { put("delante", i + antes) }) }
        }
    }

    private fun pararTrabajo(t: Trabajo) {
        if (t.terminado) return
        if (cola.remove(t)) avisarCola()
        if (t.mensaje != null) terminar(t, "parado")
        else { t.terminado = true; t.creacion!!.c.estado = "error"; t.creacion.c.error = "Parada." }
    }

    private fun terminar(t: Trabajo, estado: String) {
        val m = t.mensaje!!
        val ahora = System.currentTimeMillis()
        m.estado = estado
        m.tokensSalida = tokens(m.contenido) + tokens(m.pensamiento)
        if (m.pensamientoMs == 0L && t.pensandoDesde > 0) m.pensamientoMs = ahora - t.pensandoDesde
        if (t.textoDesde > 0) m.tokS = Math.round(tokens(m.contenido) * 10000.0 / maxOf(1L, ahora - t.textoDesde)) / 10.0
        if (t.inicio > 0) usuarios[t.usuario]?.let { u ->
            rodarGasto(u)
            u.hoyEntrada += t.entrada; u.mesEntrada += t.entrada
            u.hoySalida += m.tokensSalida; u.mesSalida += m.tokensSalida
            if (m.rol == "asistente") u.respuestas++
        }
        t.terminado = true
        t.chat!!.actualizado = Instant.now()
        emitir(t, "fin", buildJsonObject { put("mensaje", json.encodeToJsonElement(m)) })
    }

    private fun dormir() = Thread.sleep(pausaMs)

    private fun trabajar() {
        while (!apagado) {
            val t = lock.withLock {
                while (cola.isEmpty() && !apagado) cambio.await(1, TimeUnit.SECONDS)
                if (apagado) return
                cola.removeFirst().also { enCurso = it; it.inicio = System.currentTimeMillis(); avisarCola() }
            }
            try {
                if (t.mensaje != null) generar(t) else crear(t)
            } catch (_: InterruptedException) {
                return
            } catch (e: Exception) {
                e.printStackTrace()
                lock.withLock { if (!t.terminado) { if (t.mensaje != null) { t.mensaje.error = e.toString(); terminar(t, "error") } else t.terminado = true } }
            } finally {
                lock.withLock { enCurso = null }
            }
        }
    }

    private fun generar(t: Trabajo) {
        val m = t.mensaje!!
        val c = t.chat!!
        val plan = lock.withLock {
            if (t.terminado) return
            m.estado = "generando"
            t.entrada = contexto(c, m).usado
            emitir(t, "modelo", buildJsonObject { put("modelo", m.modelo) })
            val antes = c.mensajes.takeWhile { it !== m }
            if (m.rol == "resumen") Plan(emptyList(), null, ModeloFalso.resumir(antes))
            else {
                val u = usuarios.getValue(c.usuario)
                val mod = u.modelos.firstOrNull { it.nombre == m.modelo }
                val pregunta = antes.lastOrNull { it.rol == "usuario" }
                ModeloFalso.responder(Peticion(
                    pregunta?.contenido.orEmpty(), pregunta?.adjuntos.orEmpty(),
                    { a -> if (a.tipo == "texto") String(a.datos, Charsets.UTF_8) else null },
                    mod?.vision == true, mod?.piensa == true, m.nivel, u.herramientas,
                    c.archivos.mapValues { it.value.first }, c.proyecto?.let { proyectos[it]?.p },
                ))
            }
        }
        if (plan.pensamiento.isNotEmpty()) t.pensandoDesde = System.currentTimeMillis()
        for (p in plan.pensamiento) {
            dormir()
            lock.withLock { if (t.terminado) return; m.pensamiento += p; emitir(t, "pensamiento", buildJsonObject { put("t", p) }) }
        }
        plan.paso?.let { paso ->
            dormir()
            lock.withLock { if (t.terminado) return; m.pasos = m.pasos + paso; emitir(t, "paso", buildJsonObject { put("paso", json.encodeToJsonElement(paso)) }) }
        }
        lock.withLock {
            if (t.pensandoDesde > 0) m.pensamientoMs = System.currentTimeMillis() - t.pensandoDesde
            t.textoDesde = System.currentTimeMillis()
        }
        for (trozo in ModeloFalso.trocear(plan.texto)) {
            dormir()
            lock.withLock { if (t.terminado) return; m.contenido += trozo; emitir(t, "texto", buildJsonObject { put("t", trozo) }) }
        }
        dormir()
        lock.withLock { if (!t.terminado) terminar(t, "hecho") }
    }

    private fun crear(t: Trabajo) {
        val cv = t.creacion!!
        val c = cv.c
        val muestra = lock.withLock {
            if (t.terminado) return
            c.estado = "generando"
            if (c.tipo == "clonar") voces[c.opciones["voz"].orEmpty()]?.takeIf { it.usuario == cv.usuario }?.datos else null
        }
        repeat(3) { dormir() }
        var error = ""
        var mime = "audio/wav"
        val datos: ByteArray? = when (c.tipo) {
            "imagen" -> {
                val modelo = c.opciones["modelo"].orEmpty().ifBlank { "sdxl" }
                val formato = c.opciones["formato"].orEmpty().ifBlank { "cuadrada" }
                mime = "image/png"
                when {
                    modelo !in modelosImagen -> { error = "Modelo de imagen desconocido: $modelo"; null }
                    formato !in formatos -> { error = "Formato desconocido: $formato"; null }
                    else -> Medios.png(c.texto, formato, modelo)
                }
            }
            "voz" -> {
                val motor = c.opciones["motor"].orEmpty().ifBlank { "piper" }
                val voz = c.opciones["voz"].orEmpty().ifBlank { vocesMotor[motor]?.keys?.firstOrNull().orEmpty() }
                if (vocesMotor[motor]?.containsKey(voz) != true) { error = "Voz desconocida: $motor/$voz"; null }
                else Medios.voz(c.texto, motor, voz)
            }
            else -> if (muestra == null) { error = "Esa voz no existe: ${c.opciones["voz"].orEmpty()}"; null } else Medios.clonar(c.texto, muestra)
        }
        lock.withLock {
            if (t.terminado) return
            if (datos == null) { c.estado = "error"; c.error = error }
            else { cv.datos = datos; c.mime = mime; c.bytes = datos.size; c.estado = "hecho" }
            t.terminado = true
            cambio.signalAll()
        }
    }

    // ── SSE ──

    private fun eventos(ex: HttpExchange, u: Cuenta, id: String, q: Map<String, String>) {
        val t = lock.withLock { id.toLongOrNull()?.let { trabajos[it] }?.takeIf { it.usuario == u.usuario && it.mensaje != null } }
            ?: throw Fallo(404, "Ese trabajo no existe.")
        var desde = maxOf(q["desde"]?.toIntOrNull() ?: 0, ex.requestHeaders.getFirst("Last-Event-ID")?.trim()?.toIntOrNull() ?: 0)
        ex.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
        ex.responseHeaders.set("Cache-Control", "no-cache")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        while (true) {
            val (nuevos, acabado) = lock.withLock {
                if (t.eventos.size <= desde && !t.terminado && !apagado) cambio.await(15, TimeUnit.SECONDS)
                t.eventos.drop(desde) to (t.terminado || apagado)
            }
            if (nuevos.isEmpty()) {
                if (acabado) break
                out.write(": sigo\n\n".toByteArray()); out.flush()
                continue
            }
            for (e in nuevos) {
                out.write("id: ${e.seq}\nevent: ${e.tipo}\ndata: ${e.datos}\n\n".toByteArray(Charsets.UTF_8))
                out.flush()
                desde = e.seq
            }
            if (nuevos.any { it.tipo == "fin" }) break
        }
    }
}

/** Runs the stand-in server: args[0] = port (8080), args[1] = accounts file (stubs/cuentas.json). */
fun main(args: Array<String>) {
    val fichero = File(args.getOrNull(1) ?: "stubs/cuentas.json").let { if (it.exists() || args.size > 1) it else File("cuentas.json") }
    val s = ServidorFalso(fichero, (args.getOrNull(0) ?: System.getProperty("puerto"))?.toInt() ?: 8080)
    val puerto = s.arrancar()
    println("Servidor de prueba en http://127.0.0.1:$puerto (cuentas: ${fichero.path})")
    System.out.flush()
    CountDownLatch(1).await()
}
