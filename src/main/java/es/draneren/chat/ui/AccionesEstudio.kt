package es.draneren.chat.ui

/**
 * Acciones del Estudio, aparte de [Acciones].
 */
class AccionesEstudio(
    val crear: (tipo: String, texto: String, opciones: Map<String, String>) -> Unit,
    val borrar: (id: String) -> Unit,
    val subirVoz: (nombre: String, bytes: ByteArray) -> Unit,
    val borrarVoz: (id: String) -> Unit,
    val archivo: suspend (id: String) -> ByteArray?,
    val avisar: (mensaje: String) -> Unit,
)
