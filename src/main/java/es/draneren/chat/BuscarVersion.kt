package es.draneren.chat

/** Lo que Ajustes necesita para buscar una versión nueva a petición y descargarla. */
class BuscarVersion(
    val buscando: Boolean,
    val alBuscar: () -> Unit,
    val nueva: VersionApp?,
    val alDescargar: () -> Unit,
    val resultado: String?,
)
