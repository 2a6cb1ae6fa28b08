/*
 * Immutable pair of Long values codigo and hasta, without the Serializable annotation.
 */
package es.draneren.chat

data class Pospuesta(val codigo: Long, val hasta: Long)
