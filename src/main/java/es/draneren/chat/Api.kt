/*
 * Shared Json instance, used by SeguirEventListener to decode stream events.
 */
package es.draneren.chat

import kotlinx.serialization.json.Json

/** Serialización de la app de chat: ignora claves desconocidas, omite los
 *  nulos y no envía los valores por defecto. */
val json = Json {
    // Lets the server add fields without breaking decoding.
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = false
}
