/*
 * Holds one app version record for kotlinx.serialization; every field has a default, so keys
 * missing from the input decode as empty or zero.
 */
package es.draneren.chat

import kotlinx.serialization.Serializable

@Serializable
data class VersionApp(
    val version: String = "",
    val codigo: Long = 0,
    val fecha: String = "",
    val sha256: String = "",
    val notas: List<String> = emptyList(),
    val url: String = "",
)
