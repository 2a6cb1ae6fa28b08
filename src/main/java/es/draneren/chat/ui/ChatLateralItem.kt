/*
 * Renders one chat entry in the side list through ItemChat, marked selected when its id matches
 * the open chat; clicking opens it through acciones.abrir and then runs cerrar.
 */
package es.draneren.chat.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import es.draneren.chat.Chat
import es.draneren.chat.Estado

class ChatLateralItem(
    private val chat: Chat,
    private val estado: Estado,
    private val acciones: Acciones,
    private val cerrar: () -> Unit,
) {

    @Composable
    fun Content() {

        val seleccionado = chat.id == estado.chat?.id

        // Remembered per acciones, chat and cerrar, so ItemChat gets the same lambda across
        // recompositions until one of them changes.
        val onClick = remember(acciones, chat, cerrar) {

            {
                acciones.abrir(chat.id)

                cerrar()
            }
        }

        ItemChat(
            chat,
            seleccionado,
            onClick,
        )
    }
}
