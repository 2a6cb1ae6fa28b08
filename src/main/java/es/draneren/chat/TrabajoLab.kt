/*
 * Serializable record; every field has a default, so decoding still works when keys are missing.
 */
package es.draneren.chat

import kotlinx.serialization.Serializable

@Serializable
data class TrabajoLab(
    val id: String = "", val nombre: String = "", val tipo: String = "",
    val nodo: String = "", val modelo: String = "", val segundos: Long = 0, val puesto: Int = 0
)
