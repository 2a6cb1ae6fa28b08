/*
 * Pairs an optional LaboratorioEnMarcha with an optional error string, both null by default.
 */
package es.draneren.chat

data class DatosLaboratorio(
    val enMarcha: LaboratorioEnMarcha? = null,
    val error: String? = null
)
