package es.draneren.chat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import es.draneren.chat.stubs.ServidorFalso
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Base de las pruebas: el servidor de prueba en un puerto libre y MainActivity, como la usaría una persona. */
@RunWith(RobolectricTestRunner::class)
abstract class PruebaApp {
    @get:Rule val regla = createEmptyComposeRule()
    val servidor = ServidorFalso().also { it.pausaMs = 5; it.arrancar() }
    lateinit var escena: ActivityScenario<MainActivity>

    @Before fun abrir() {
        escena = ActivityScenario.launch(MainActivity::class.java)
    }

    @After fun cerrar() {
        escena.close()
        servidor.parar()
    }

    /** Cierra la actividad (y su ViewModel) y la abre de nuevo. */
    fun reabrir() {
        escena.close()
        escena = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Espera a que se cumpla [condicion]; si no llega, enseña la pantalla antes de fallar. El reloj
     * del hilo principal de Robolectric solo avanza si se le empuja: cada vuelta lo adelanta 100 ms,
     * para que los delay() del ViewModel (vigilar el estudio, recargar la memoria) lleguen a cumplirse.
     */
    fun esperarQue(ms: Long = 15_000, condicion: () -> Boolean) {
        try {
            regla.waitUntil(ms) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
                condicion()
            }
        } catch (e: Throwable) {
            println(runCatching { regla.onAllNodes(isRoot()).printToString(Int.MAX_VALUE) }.getOrElse { "sin árbol: $it" })
            throw e
        }
    }

    fun esperar(texto: String, parcial: Boolean = false, ms: Long = 15_000) =
        esperarQue(ms) { regla.onAllNodesWithText(texto, substring = parcial).fetchSemanticsNodes().isNotEmpty() }

    fun esperarQueNo(texto: String, parcial: Boolean = false, ms: Long = 15_000) {
        regla.waitUntil(ms) { regla.onAllNodesWithText(texto, substring = parcial).fetchSemanticsNodes().isEmpty() }
    }

    fun pulsar(texto: String, parcial: Boolean = false): SemanticsNodeInteraction {
        esperar(texto, parcial)
        // La pantalla de prueba es pequeña: primero se lleva el botón a la vista si está en algo desplazable.
        val nodo = regla.onAllNodesWithText(texto, substring = parcial).onFirst()
        runCatching { nodo.performScrollTo() }
        return nodo.performClick()
    }

    /** Pulsa el último [texto] de la pantalla: el botón de un diálogo abierto encima de otros iguales. */
    fun confirmar(texto: String) {
        esperar(texto)
        regla.onAllNodesWithText(texto).onLast().performClick()
    }

    fun escribir(campo: String, texto: String) {
        esperar(campo)
        regla.onNode(hasText(campo) and hasSetTextAction()).performTextReplacement(texto)
    }

    /** Entra con el servidor de prueba, como en la pantalla de entrar. */
    fun entrar(usuario: String, contrasena: String = "secreta123") {
        pulsar("Cambiar servidor")
        escribir("Servidor", servidor.url)
        escribir("Usuario", usuario)
        escribir("Contraseña", contrasena)
        pulsar("Entrar")
    }

    /** Contesta al selector del sistema que la app acaba de abrir con el documento [uri]. */
    fun elegirDocumento(uri: Uri) {
        regla.waitForIdle()
        escena.onActivity { act ->
            val sombra = Shadows.shadowOf(act)
            val pedido = sombra.nextStartedActivityForResult
            sombra.receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        regla.waitForIdle()
    }

    fun abrirCajon() {
        regla.onRoot().performTouchInput { swipeRight(startX = 2f, endX = 700f) }
        regla.waitForIdle()
    }

    fun cuantos(texto: String) = regla.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().size

    /**
     * Escribe y manda un mensaje, y espera a que la respuesta termine con sus métricas. Se cuentan en el
     * estado de la app: la lista solo compone lo que cabe en la pantalla.
     */
    fun mandar(texto: String) {
        val antes = respuestasHechas()
        enviar(texto)
        esperarQue(20_000) { respuestasHechas() > antes }
    }

    private fun respuestasHechas(): Int {
        var n = 0
        escena.onActivity { n = ViewModelProvider(it)[AppVM::class.java].estado.value.chat?.mensajes?.count { m -> m.tokensSalida > 0 } ?: 0 }
        return n
    }

    /** Escribe y manda un mensaje, y espera a que su respuesta esté en marcha (con el botón Parar). */
    fun empezarRespuesta(texto: String) {
        enviar(texto)
        esperarQue { regla.onAllNodes(hasContentDescription("Parar")).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun enviar(texto: String) {
        escribir("Pregunta lo que quieras…", texto)
        regla.onNode(hasContentDescription("Enviar")).performClick()
    }
}
