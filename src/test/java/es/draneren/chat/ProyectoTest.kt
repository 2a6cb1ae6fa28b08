/*
 * Covers projects end to end: instructions that persist, chats created in or moved into a project,
 * updating project memory from a chat, and deleting a project. crearProyecto signs in, creates a
 * named project and waits for its empty chat list. abrirDesdeElPanel leaves the project view for a
 * new chat and reopens the project from the drawer, so what it shows is reloaded.
 */
package es.draneren.chat

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test

/** Crear, guardar y reabrir un proyecto, chats en él, mover, recordar y borrar. */
class ProyectoTest : PruebaApp() {
    private fun crearProyecto(nombre: String) {
        entrar("ana")
        esperar("Hola, Ana", parcial = true)
        abrirCajon()
        regla.onNode(hasContentDescription("Nuevo proyecto")).performClick()
        esperar("Proyecto nuevo")
        // Sin nombre no se puede crear.
        regla.onNodeWithText("crear").assertIsNotEnabled()
        escribir("nombre", nombre)
        pulsar("crear")
        esperar("Chats del proyecto (0)")
    }

    private fun abrirDesdeElPanel(nombre: String) {
        // Starting a new chat leaves the project page, so the drawer really reopens it.
        regla.onNode(hasContentDescription("Nuevo chat")).performClick()
        abrirCajon()
        pulsar(nombre)
    }

    @Test
    fun lasInstruccionesGuardadasSiguenAlReabrir() {
        crearProyecto("Casa")
        escribir("Instrucciones del proyecto", "Contesta siempre en verso.")
        pulsar("guardar")
        esperar("Proyecto guardado.")
        abrirDesdeElPanel("Casa")
        esperar("Contesta siempre en verso.")
    }

    @Test
    fun unChatNuevoEnElProyectoYOtroMovidoSalenEnSuLista() {
        crearProyecto("Casa")
        pulsar("+ nuevo chat en este proyecto")
        esperar("Nuevo chat en el proyecto «Casa».")
        mandar("plantas del salón")
        regla.onNode(hasContentDescription("Nuevo chat")).performClick()
        mandar("receta de lentejas")
        regla.onNode(hasContentDescription("Más opciones")).performClick()
        pulsar("Mover a un proyecto")
        // The last node with the project's name is the option inside the move dialog.
        confirmar("Casa")
        pulsar("mover")
        abrirDesdeElPanel("Casa")
        // The count covers both the chat created in the project and the one moved into it.
        esperar("Chats del proyecto (2)")
        esperar("plantas del salón")
        esperar("receta de lentejas")
    }

    @Test
    fun recordarLlenaLaMemoriaDelProyecto() {
        crearProyecto("Casa")
        pulsar("+ nuevo chat en este proyecto")
        mandar("prefiero el té verde")
        regla.onNode(hasContentDescription("Más opciones")).performClick()
        pulsar("Actualizar la memoria del proyecto")
        esperar("Actualizando la memoria del proyecto «Casa»", parcial = true)
        abrirDesdeElPanel("Casa")
        // The memory updates asynchronously. esperarQue advances the looper 100 ms per poll so
        // delayed reloads fire. One node must carry both the label and the remembered words.
        esperarQue { regla.onAllNodes(hasText("Memoria del proyecto") and hasText("té verde", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun borrarElProyectoLoQuitaDelPanel() {
        crearProyecto("Casa")
        pulsar("borrar proyecto")
        confirmar("borrar")
        // No node with the project's name may remain anywhere on screen.
        esperarQue { regla.onAllNodes(hasText("Casa")).fetchSemanticsNodes().isEmpty() }
    }
}
