/*
 * Holds one immutable snapshot of the app's state: session and user, chat lists and the open chat,
 * project folders and uploads, study and lab data, settings form flags and version checks. Two
 * computed properties derive their answers from these fields.
 */
package es.draneren.chat

/**
 * The defaults give the start state: loading is on, nivel is "apagado", every list is empty and
 * every optional part is null.
 */
data class Estado(
    val cargando: Boolean = true,
    val acceso: Acceso? = null,
    val yo: Yo? = null,
    val chats: List<Chat> = emptyList(),
    val busqueda: String = "",
    /** Conversación abierta, o null si no hay ninguna. */
    val chat: Chat? = null,
    val modelo: String = "",
    val nivel: String = "apagado",
    val vivo: Vivo? = null,
    val aviso: String? = null,
    val errorEntrar: String? = null,
    val editando: Boolean = false,
    /** Texto a medio escribir en el redactor. */
    val borrador: String = "",
    // ── Proyectos ──
    val proyectos: List<Proyecto> = emptyList(),
    /** Carpeta abierta, o null si no hay ninguna. */
    val proyecto: Proyecto? = null,
    val chatsProyecto: List<Chat> = emptyList(),
    /** Proyecto pendiente de confirmar su borrado. */
    val proyectoABorrar: Proyecto? = null,
    val proyectoNuevo: String = "",
    val archivos: List<Archivo> = emptyList(),
    val adjuntos: List<Adjunto> = emptyList(),
    val subiendo: Int = 0,
    // ── Estudio ──
    val estudio: DatosEstudio? = null,
    // ── Laboratorio ──
    val laboratorio: DatosLaboratorio? = null,
    // ── Ajustes ──
    val cambiandoContrasena: Boolean = false,
    val errorContrasena: String? = null,
    val guardandoContrasena: Boolean = false,
    // Inicio de sesión en curso.
    val entrando: Boolean = false,
    val cambiandoCorreo: Boolean = false,
    val errorCorreo: String? = null,
    val guardandoCorreo: Boolean = false,
    val recuperar: Recuperar? = null,
    // ── Versión y actualizaciones ──
    val actualizacion: VersionApp? = null,
    val buscandoVersion: Boolean = false,
    /** Resultado de la última comprobación de versión. */
    val resultadoVersion: String? = null,
) {
    /**
     * This is true only when the open chat's last message has enMarcha true. With no open chat or
     * no messages, the null chain fails the == true test and gives false.
     */
    val respuestaActiva: Boolean get() = chat?.mensajes?.lastOrNull()?.enMarcha == true
    /**
     * Returns the first user model whose nombre equals modelo, so duplicates resolve to the
     * earliest. It is null when there is no user or no model matches.
     */
    val modeloActual: ModeloUsuario?
        get() = yo?.modelos?.firstOrNull { it.nombre == modelo }
}
