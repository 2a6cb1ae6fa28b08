/*
 * Bundles a server address and its token into one immutable value.
 */
package es.draneren.chat

data class Acceso(val servidor: String, val token: String)
