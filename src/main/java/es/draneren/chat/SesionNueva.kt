/*
 * Serializable holder for a single session string.
 */
package es.draneren.chat

import kotlinx.serialization.Serializable

/**
 * The default lets decoding succeed when sesion is absent.
 */
@Serializable
data class SesionNueva(val sesion: String = "")
