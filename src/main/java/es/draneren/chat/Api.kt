/*
 * Shared Json instance, used by SeguirEventListener to decode stream events.
 */
package es.draneren.chat

import kotlinx.serialization.json.Json
import android.net.Uri
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSources

/** Serialización de la app de chat: ignora claves desconocidas, omite los
 *  nulos y no envía los valores por defecto. */
val json = Json {
    // Lets the server add fields without breaking decoding.
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = false
}

/*
 * Wraps the server's /api/v1 HTTP interface in suspend calls that run on the IO dispatcher and
 * return decoded kotlinx.serialization models. Almost every call builds its request with peticion,
 * sends it through pedir and passes the response to leer. leer either returns the body text or
 * throws FalloApi carrying the HTTP code and any flags from the error JSON. A network IOException
 * becomes FalloApi with code 0, so callers can tell a missing connection from a server refusal.
 * Live job progress is followed through seguir, which returns an OkHttp SSE EventSource. The
 * companion calls run before a session exists, so they use an instance with an empty token.
 */
/**
 * Cliente de la API /api/v1 del servidor, con un token de sesión.
 * Las llamadas son suspend y van en el hilo de IO; el trabajo en curso
 * se sigue por eventos SSE.
 */
class Api(private val servidor: String, private val token: String) {

    /**
     * One client is shared by every call on this instance. The 60-second read timeout also applies
     * to the open SSE stream in seguir, as a limit on the silence between received bytes.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Content type for every JSON body that pedir sends.
     */
    private val tipoJson = "application/json; charset=utf-8".toMediaType()

    /** Petición base, con el token si lo hay. */
    private fun peticion(ruta: String): Request.Builder {
        // servidor is joined as is, so a trailing slash on it would produce a double slash before
        // api/v1.
        val b = Request.Builder().url("$servidor/api/v1$ruta")
        // An empty token sends no Authorization header, which is how the companion's login and
        // recovery calls reach the server before they have a session.
        if (token.isNotEmpty()) b.header("Authorization", "Bearer $token")
        return b
    }

    /** Hace la llamada y devuelve el cuerpo; sin conexión lanza un FalloApi. */
    private suspend fun pedir(metodo: String, ruta: String, cuerpo: String? = null): String =
        withContext(Dispatchers.IO) {
            val b = peticion(ruta)
            // A given body is always sent as JSON. A POST without one still gets an empty JSON
            // body, because OkHttp rejects POST with a null body. GET and DELETE send none.
            val cuerpoPet = when {
                cuerpo != null -> cuerpo.toRequestBody(tipoJson)
                metodo == "POST" -> "".toRequestBody(tipoJson)
                else -> null
            }
            val r = b.method(metodo, cuerpoPet).build()
            try {
                // use closes the response after leer has read it, whether leer returns or throws.
                http.newCall(r).execute().use { resp -> leer(resp) }
            } catch (e: IOException) {
                // Code 0 marks that no HTTP response arrived at all. Every real status from leer
                // is nonzero.
                throw FalloApi(0, "No hay conexión con el servidor. Revisa tu conexión a internet.")
            }
        }

    private fun leer(r: Response): String {
        // The body can be read only once, so it is read here before the status check and reused
        // for the error JSON or the result.
        val cuerpo = r.body?.string().orEmpty()
        if (!r.isSuccessful) {
            // A body that is not valid ErrorApi JSON, such as an HTML error page, yields null
            // instead of an exception, and the defaults below apply.
            val err = runCatching { json.decodeFromString<ErrorApi>(cuerpo) }.getOrNull()
            // With no usable error text the message falls back to the status, e.g. a 404 with an
            // empty body gives "Error 404" and all three flags false.
            throw FalloApi(
                codigo = r.code,
                mensaje = err?.error?.takeIf { it.isNotBlank() } ?: "Error ${r.code}",
                mantenimiento = err?.mantenimiento ?: false,
                cambiarContrasena = err?.cambiarContrasena ?: false,
                faltaCorreo = err?.faltaCorreo ?: false,
            )
        }
        return cuerpo
    }

    /**
     * Form-style encoding used for query values, so a space becomes "+".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    // ── Cuenta ──
    suspend fun yo(): Yo = json.decodeFromString(pedir("GET", "/yo"))

    suspend fun cambiarContrasena(actual: String, nueva: String): Yo =
        json.decodeFromString(
            pedir(
                "PUT",
                "/contrasena",
                """{"actual":${json.encodeToString(actual)},"nueva":${json.encodeToString(nueva)}}""",
            ),
        )

    suspend fun ponerCorreo(correo: String): Yo = json.decodeFromString(
        pedir("PUT", "/correo", """{"correo":${json.encodeToString(correo)}}"""),
    )

    suspend fun verificarCorreo(codigo: String): Yo = json.decodeFromString(
        pedir("POST", "/correo/verificar", """{"codigo":${json.encodeToString(codigo)}}"""),
    )

    /** Cierra la sesión en el servidor; los fallos se ignoran. */
    suspend fun salir() {
        // Errors are ignored, including the no-connection FalloApi, so logging out locally never
        // fails because of the server.
        runCatching { pedir("DELETE", "/sesion") }
    }

    // ── Chats ──
    suspend fun chats(busqueda: String = "", proyecto: String = ""): List<Chat> {
        // Blank filters are dropped rather than sent empty. For example busqueda "a b" with no
        // proyecto gives "/chats?q=a+b", and both blank gives plain "/chats".
        val partes = listOfNotNull(
            busqueda.takeIf { it.isNotBlank() }?.let { "q=${enc(it)}" },
            proyecto.takeIf { it.isNotBlank() }?.let { "proyecto=${enc(it)}" },
        )
        val ruta = "/chats" + if (partes.isEmpty()) "" else "?" + partes.joinToString("&")
        return json.decodeFromString(pedir("GET", ruta))
    }

    suspend fun chat(id: String): Chat = json.decodeFromString(pedir("GET", "/chats/$id"))

    suspend fun nuevoChat(modelo: String, nivel: String, proyecto: String = ""): Chat =
        json.decodeFromString(
            pedir(
                "POST",
                "/chats",
                """{"modelo":${json.encodeToString(modelo)},"nivel":${json.encodeToString(nivel)},"proyecto":${json.encodeToString(proyecto)}}""",
            ),
        )

    suspend fun compactar(id: String): Enviado =
        json.decodeFromString(pedir("POST", "/chats/$id/compactar"))

    suspend fun recordar(id: String): Proyecto =
        json.decodeFromString(pedir("POST", "/chats/$id/recordar"))

    // ── Proyectos ──
    suspend fun proyectos(): List<Proyecto> = json.decodeFromString(pedir("GET", "/proyectos"))

    suspend fun proyecto(id: String): Proyecto =
        json.decodeFromString(pedir("GET", "/proyectos/$id"))

    suspend fun nuevoProyecto(nombre: String): Proyecto = json.decodeFromString(
        pedir("POST", "/proyectos", """{"nombre":${json.encodeToString(nombre)}}"""),
    )

    suspend fun guardarProyecto(id: String, nombre: String, instrucciones: String, memoria: String): Proyecto =
        json.decodeFromString(
            pedir(
                "PATCH",
                "/proyectos/$id",
                """{"nombre":${json.encodeToString(nombre)},"instrucciones":${json.encodeToString(instrucciones)},"memoria":${json.encodeToString(memoria)}}""",
            ),
        )

    suspend fun borrarProyecto(id: String) {
        pedir("DELETE", "/proyectos/$id")
    }

    /**
     * campo is placed into the JSON key verbatim, with no encoding. Only valor goes through the
     * serializer.
     */
    suspend fun cambiarChat(id: String, campo: String, valor: String): Chat =
        json.decodeFromString(
            pedir("PATCH", "/chats/$id", """{"""" + campo + """":${json.encodeToString(valor)}}"""),
        )

    suspend fun borrarChat(id: String) {
        pedir("DELETE", "/chats/$id")
    }

    /** Envía un mensaje al chat, con los ids de sus [adjuntos]. */
    suspend fun enviar(
        id: String,
        texto: String,
        modelo: String,
        nivel: String,
        adjuntos: List<String> = emptyList(),
    ): Enviado = json.decodeFromString(
        pedir(
            "POST",
            "/chats/$id/mensajes",
            """{"texto":${json.encodeToString(texto)},"modelo":${json.encodeToString(modelo)},"nivel":${json.encodeToString(nivel)},"adjuntos":${json.encodeToString(adjuntos)}}""",
        ),
    )

    // ── Versión de la app ──
    /** Pregunta al servidor qué versión del móvil hay; null si no se pudo. */
    suspend fun versionApp(): VersionApp? = try {
        // Any FalloApi, whether an HTTP error or no connection, makes this return null instead of
        // throwing.
        json.decodeFromString<VersionApp>(pedir("GET", "/app/version"))
    } catch (e: FalloApi) {
        null
    } catch (e: IllegalArgumentException) {
        // kotlinx SerializationException extends IllegalArgumentException, so a body that does not
        // match VersionApp also yields null.
        null
    }

    // ── Herramientas ──
    suspend fun laboratorio(): LaboratorioEnMarcha =
        json.decodeFromString(pedir("GET", "/laboratorio"))

    suspend fun estudio(): EstudioInfo = json.decodeFromString(pedir("GET", "/estudio"))

    suspend fun creaciones(): List<Creacion> = json.decodeFromString(pedir("GET", "/creaciones"))

    /** Pide una creación nueva del [tipo] dado. */
    suspend fun crear(tipo: String, texto: String, opciones: Map<String, String>): Creacion =
        json.decodeFromString(
            pedir(
                "POST",
                "/creaciones",
                json.encodeToString(NuevaCreacion(tipo, texto, opciones)),
            ),
        )

    suspend fun borrarCreacion(id: String) {
        pedir("DELETE", "/creaciones/$id")
    }

    suspend fun voces(): List<Voz> = json.decodeFromString(pedir("GET", "/voces"))

    suspend fun borrarVoz(id: String) {
        pedir("DELETE", "/voces/$id")
    }

    /** El archivo de una creación; null si no se pudo bajar. */
    suspend fun archivoCreacion(id: String): ByteArray? = withContext(Dispatchers.IO) {
        // Every failure, whether network, status or empty body, collapses to null, so callers
        // cannot tell the causes apart.
        runCatching {
            http.newCall(peticion("/creaciones/$id/archivo").get().build()).execute().use {
                if (it.isSuccessful) it.body?.bytes() else null
            }
        }.getOrNull()
    }

    /** Sube una muestra de voz con su nombre. */
    suspend fun subirVoz(nombre: String, datos: ByteArray): Voz = withContext(Dispatchers.IO) {
        // consiento=1 is always sent with the upload. The name is encoded with Uri.encode, which
        // turns a space into %20, unlike enc.
        val r = peticion("/voces?nombre=${Uri.encode(nombre)}&consiento=1")
            .put(datos.toRequestBody("application/octet-stream".toMediaType()))
            .build()
        try {
            // leer throws FalloApi on an error status. A success body is decoded as the inferred
            // Voz.
            http.newCall(r).execute().use { json.decodeFromString(leer(it)) }
        } catch (e: IOException) {
            throw FalloApi(0, "No hay conexión con el servidor.")
        }
    }

    /** Sube un adjunto y devuelve lo que el servidor guardó. */
    suspend fun subirAdjunto(nombre: String, datos: ByteArray): Adjunto =
        withContext(Dispatchers.IO) {
            // The raw bytes go as an octet-stream PUT body, and the file name travels only in the
            // query string.
            val r = peticion("/adjuntos?nombre=${Uri.encode(nombre)}")
                .put(datos.toRequestBody("application/octet-stream".toMediaType()))
                .build()
            try {
                http.newCall(r).execute().use { json.decodeFromString(leer(it)) }
            } catch (e: IOException) {
                throw FalloApi(0, "No hay conexión con el servidor.")
            }
        }

    /** Baja un adjunto ya subido; null si no se pudo. */
    suspend fun adjunto(id: String): ByteArray? = withContext(Dispatchers.IO) {
        runCatching {
            // Same null-on-any-failure pattern as archivoCreacion.
            http.newCall(peticion("/adjuntos/$id").get().build()).execute().use {
                if (it.isSuccessful) it.body?.bytes() else null
            }
        }.getOrNull()
    }

    /** Pide al servidor que regenere la respuesta del chat. */
    suspend fun regenerar(id: String): Enviado =
        json.decodeFromString(pedir("POST", "/chats/$id/regenerar"))

    /** Manda el texto corregido del mensaje. */
    suspend fun editar(id: String, texto: String): Enviado = json.decodeFromString(
        pedir("POST", "/chats/$id/editar", """{"texto":${json.encodeToString(texto)}}"""),
    )

    suspend fun parar(trabajo: Long) {
        pedir("POST", "/trabajos/$trabajo/parar")
    }

    /** Codifica cada tramo de la ruta y deja las barras. */
    private fun ruta(r: String) = r.split("/").joinToString("/") { Uri.encode(it) }

    // ── Archivos del chat ──

    /** Los archivos guardados en el chat. */
    suspend fun archivos(id: String): List<Archivo> =
        json.decodeFromString(pedir("GET", "/chats/$id/archivos"))

    suspend fun borrarArchivo(id: String, r: String) {
        pedir("DELETE", "/chats/$id/archivos/${ruta(r)}")
    }

    /** Baja los bytes de un archivo del chat; un error del servidor lanza FalloApi. */
    suspend fun descargarArchivo(id: String, r: String): ByteArray = withContext(Dispatchers.IO) {
        val req = peticion("/chats/$id/archivos/${ruta(r)}").get().build()
        try {
            http.newCall(req).execute().use {
                // leer is called here only for its throw. On an error status it raises FalloApi
                // with the server's message, so the next line runs only on success.
                if (!it.isSuccessful) leer(it)
                // A successful response with no body yields an empty array instead of null.
                it.body?.bytes() ?: ByteArray(0)
            }
        } catch (e: IOException) {
            throw FalloApi(0, "No hay conexión con el servidor.")
        }
    }

    /** Sube los bytes de un archivo a la ruta [r] del chat. */
    suspend fun subirArchivo(id: String, r: String, datos: ByteArray): Archivo =
        withContext(Dispatchers.IO) {
            // PUT to the encoded path stores the bytes at r inside the chat. The server's
            // description of the stored file is decoded as Archivo.
            val req = peticion("/chats/$id/archivos/${ruta(r)}")
                .put(datos.toRequestBody("application/octet-stream".toMediaType()))
                .build()
            try {
                http.newCall(req).execute().use { json.decodeFromString(leer(it)) }
            } catch (e: IOException) {
                throw FalloApi(0, "No hay conexión con el servidor.")
            }
        }

    /** Sigue un trabajo en directo por eventos SSE, a partir del evento [desde]. */
    fun seguir(
        trabajo: Long,
        desde: Int,
        alEvento: (tipo: String, datos: DatosEvento, id: Int?) -> Unit,
        alFallar: (Int) -> Unit,
    ): EventSource {
        // desde is sent both as a query parameter and as Last-Event-ID, so the server can resume
        // from that event either way.
        val r = peticion("/trabajos/$trabajo/eventos?desde=$desde")
            .header("Accept", "text/event-stream")
            .header("Last-Event-ID", desde.toString())
            .build()
        // The factory opens the connection asynchronously and returns at once, without suspending.
        // The returned EventSource is what the caller cancels to stop following.
        return EventSources.createFactory(http).newEventSource(
            r,
            SeguirEventListener(alEvento, alFallar),
        )
    }

    companion object {
        /** Entra con usuario y contraseña; devuelve la sesión y la cuenta. */
        suspend fun entrar(servidor: String, usuario: String, contrasena: String): Pair<String, Yo> {
            // Temporary instance with an empty token, so the login POST goes out without an
            // Authorization header.
            val a = Api(servidor, "")
            val respuesta = a.pedir(
                "POST",
                "/sesion",
                """{"usuario":${json.encodeToString(usuario)},"contrasena":${json.encodeToString(contrasena)},"dispositivo":true}""",
            )
            // The same response text is decoded twice: once as SesionNueva for the token, then on
            // return as Yo for the account.
            val sesion = json.decodeFromString<SesionNueva>(respuesta).sesion
            // A blank session field, which a server that does not issue one would produce, is
            // reported as FalloApi code 0 instead of returning an unusable token.
            if (sesion.isBlank()) {
                throw FalloApi(0, "El servidor no ha dado sesión. ¿Está actualizado?")
            }
            return sesion to json.decodeFromString(respuesta)
        }

        /**
         * Pide un código de recuperación para la cuenta.
         * Devuelve el mensaje del servidor para enseñarlo tal cual.
         */
        suspend fun recuperar(servidor: String, usuario: String): String {
            val a = Api(servidor, "")
            val respuesta = a.pedir("POST", "/recuperar", """{"usuario":${json.encodeToString(usuario)}}""")
            // Only the mensaje field is kept, and it is returned for display unchanged.
            return json.decodeFromString<AvisoTexto>(respuesta).mensaje
        }

        /** Pone la contraseña nueva con el código recibido y entra. */
        suspend fun confirmarRecuperar(servidor: String, usuario: String, codigo: String, nueva: String): Pair<String, Yo> {
            // Like entrar, it sends dispositivo true and expects a body that carries both the new
            // session and the account.
            val a = Api(servidor, "")
            val respuesta = a.pedir(
                "POST",
                "/recuperar/confirmar",
                """{"usuario":${json.encodeToString(usuario)},"codigo":${json.encodeToString(codigo)},"nueva":${json.encodeToString(nueva)},"dispositivo":true}""",
            )
            // Same blank-session check as in entrar, for the same reason.
            val sesion = json.decodeFromString<SesionNueva>(respuesta).sesion
            if (sesion.isBlank()) {
                throw FalloApi(0, "El servidor no ha dado sesión. ¿Está actualizado?")
            }
            return sesion to json.decodeFromString(respuesta)
        }
    }
}
