/*
 * A manual launcher rather than a real check: it starts MainActivity under Robolectric with native
 * graphics and writes the drawn screen to target/pantalla.png. The sign-in branch runs only when
 * the usuario property is set. Within it, servidor optionally replaces the server field, and
 * contrasena defaults to empty.
 */
package es.draneren.chat

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Arranca la app bajo Robolectric contra el servidor que diga -Dservidor (si no, el de
 * R.string.servidor), entra si se da -Dusuario y -Dcontrasena, y guarda la pantalla en
 * target/pantalla.png. No es una prueba: se lanza a mano (README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArrancarApp {
    /**
     * An empty rule, because ActivityScenario launches the activity itself.
     */
    @get:Rule val regla = createEmptyComposeRule()

    @Test
    fun arrancar() {
        val escena = ActivityScenario.launch(MainActivity::class.java)
        val usuario = System.getProperty("usuario")
        if (usuario != null) {
            System.getProperty("servidor")?.let { servidor ->
                regla.onNodeWithText("Cambiar servidor").performClick()
                regla.onNode(hasText("Servidor") and hasSetTextAction()).performTextReplacement(servidor)
            }
            regla.onNode(hasText("Usuario") and hasSetTextAction()).performTextReplacement(usuario)
            regla.onNode(hasText("Contraseña") and hasSetTextAction()).performTextReplacement(System.getProperty("contrasena", ""))
            regla.onNodeWithText("Entrar").performClick()
            // Polls for up to 15 s, pumping the main looper each time, until the forgot-password
            // link is gone, which means the login screen has been left.
            regla.waitUntil(15_000) {
                ShadowLooper.idleMainLooper()
                regla.onAllNodesWithText("Olvidé mi contraseña").fetchSemanticsNodes().isEmpty()
            }
        }
        regla.waitForIdle()
        escena.onActivity { actividad ->
            val vista = actividad.window.decorView
            // The bitmap matches the decor view's size; Bitmap.createBitmap throws if either size
            // is zero.
            val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
            vista.draw(Canvas(imagen))
            // PNG at quality 100 into a path relative to the working directory; use closes the
            // stream even if compress fails.
            File("target/pantalla.png").outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Pantalla guardada en target/pantalla.png")
    }
}
