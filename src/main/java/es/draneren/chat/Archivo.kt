package es.draneren.chat

import kotlinx.serialization.Serializable

/** Fichero de un chat: ruta, tamaño en bytes y marca de actualización. */
@Serializable data class Archivo(val ruta: String, val bytes: Int = 0, val actualizado: String = "")
