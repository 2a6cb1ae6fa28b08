package es.draneren.chat.ui

/**
 * Acciones del Estudio, aparte de [Acciones].
 */
class AccionesEstudio(
    val crear: (id: String, nombre: String, textos: Map<String, String>) -> Unit,
    val borrar: (id: String) -> Unit,
    val subirVoz: (id: String, bytes: ByteArray) -> Unit,
    val borrarVoz: (id: String) -> Unit,
    val archivo: suspend (ruta: String) -> ByteArray?,
    val avisar: (mensaje: String) -> Unit,
)
