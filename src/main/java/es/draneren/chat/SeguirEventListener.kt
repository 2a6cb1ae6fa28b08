/*
 * Bridges okhttp-sse callbacks to two app callbacks. Each event goes to alEvento, and any end of
 * the stream, whether failed or closed, goes to alFallar.
 */
package es.draneren.chat

import kotlinx.serialization.decodeFromString
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener

/** Adaptador del stream SSE sobre okhttp-sse: traduce cada evento del cable
 *  ([DatosEvento] + id + tipo) al tipado de la app, y un fin de conexión
 *  (error o cierre) a un código. */
class SeguirEventListener(
    private val alEvento: (tipo: String, datos: DatosEvento, id: Int?) -> Unit,
    private val alFallar: (codigo: Int) -> Unit,
) : EventSourceListener() {
    override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
        // A payload that fails to parse becomes an empty DatosEvento instead of throwing, so the
        // event is still delivered.
        val datos = runCatching { json.decodeFromString<DatosEvento>(data) }
            .getOrDefault(DatosEvento())
        // Solo un id entero se pasa como id; cualquier otro queda en null.
        alEvento(type ?: "", datos, id?.toIntOrNull())
    }

    override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
        // Código HTTP de la respuesta si la hubo; 0 en cualquier otro caso.
        alFallar(response?.code ?: 0)
    }

    override fun onClosed(eventSource: EventSource) {
        // A normal close is reported like a failure without a response, as code 0, so alFallar
        // cannot tell the two apart.
        alFallar(0)
    }
}
