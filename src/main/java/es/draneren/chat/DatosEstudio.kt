/*
 * Bundles studio info, creaciones and voces, with cargando starting true and both lists empty.
 */
package es.draneren.chat

data class DatosEstudio(
    val info: EstudioInfo = EstudioInfo(),
    val creaciones: List<Creacion> = emptyList(),
    val voces: List<Voz> = emptyList(),
    val cargando: Boolean = true,
)
