/*
 * Drives the settings dialog end to end through the shared PruebaApp helpers. Each test signs in
 * against the fake server and opens settings from the drawer entry carrying the user's name. It
 * then checks the usage counter, that the theme survives a restart, the new-version banner and its
 * snooze, the password and email changes, and the manual update check. The tall-screen qualifier
 * keeps the whole dialog laid out, so fields and buttons can be found without scrolling.
 */
package es.draneren.chat

import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows
import org.robolectric.annotation.Config

/** Ajustes (uso, tema, versiones) y el aviso de versión nueva; el diálogo de ajustes pide una pantalla alta. */
@Config(qualifiers = "w411dp-h1400dp")
class AjustesTest : PruebaApp() {
    /**
     * Waiting for the greeting ensures later steps act on the main screen rather than on the login
     * form.
     */
    private fun dentro() {
        entrar("ana")
        esperar("Hola, Ana", parcial = true)
    }

    /**
     * Waiting for the dialog title confirms settings are open before any of its controls are
     * pressed.
     */
    private fun abrirAjustes() {
        abrirCajon()
        pulsar("Ana")
        esperar("Ajustes")
    }

    @Test
    fun elUsoDeHoyCuentaLaRespuesta() {
        dentro()
        mandar("Hola mundo")
        abrirAjustes()
        esperar("Tu uso")
        // Matching is by substring, so the second check rejects any figure whose last digit is 0,
        // such as 0 or 40; a counter left at zero therefore fails.
        esperarQue { cuantos(" de 200.000") == 1 && cuantos("0 de 200.000") == 0 }
        esperar("1 respuestas este mes", parcial = true)
    }

    @Test
    fun elTemaOscuroSigueTrasReabrir() {
        dentro()
        abrirAjustes()
        pulsar("Oscuro")
        pulsar("Cerrar")
        // reabrir also drops the ViewModel, so the selection checked below must come from stored
        // preferences, not memory.
        reabrir()
        esperar("Hola, Ana", parcial = true)
        abrirAjustes()
        regla.onNodeWithText("Oscuro").assertIsSelected()
    }

    @Test
    fun laVersionNuevaSeAvisaSePosponeYOtraMasNuevaVuelve() {
        // Published before signing in, so the check made at startup already sees version 2.
        servidor.publicarVersion(2, "2.0")
        dentro()
        esperar("Hay una versión nueva de Draneren Chat: 2.0")
        pulsar("Más tarde")
        esperarQue { cuantos("Hay una versión nueva") == 0 }
        reabrir()
        esperar("Hola, Ana", parcial = true)
        // Dentro del plazo no vuelve a salir.
        Thread.sleep(1_500)
        // After the real-time sleep, idling lets any pending banner compose; the count must still
        // be zero while the snooze lasts.
        regla.waitForIdle()
        assertEquals(0, cuantos("Hay una versión nueva"))
        // A higher version than the one snoozed must show the banner again on the next start.
        servidor.publicarVersion(3, "3.0")
        reabrir()
        esperar("Hay una versión nueva de Draneren Chat: 3.0")
        pulsar("Descargar")
        esperarQue { cuantos("Hay una versión nueva") == 0 }
        // Robolectric records started activities; the download button must fire ACTION_VIEW at the
        // server's download path for the new version.
        val abierta = Shadows.shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, abierta.action)
        assertEquals(servidor.url + "/descargas/chat-3.0.apk", abierta.dataString)
    }

    @Test
    fun desdeAjustesSeCambianLaContrasenaYElCorreo() {
        dentro()
        abrirAjustes()
        pulsar("Cambiar contraseña")
        escribir("Contraseña actual", "secreta123")
        escribir("Nueva (8 caracteres o más)", "otra-clave-9")
        escribir("Repite la nueva", "otra-clave-9")
        pulsar("Guardar")
        esperar("Contraseña cambiada.")
        abrirAjustes()
        pulsar("Cambiar correo")
        esperar("Ahora es ana@example.org", parcial = true)
        escribir("Correo", "ana@ejemplo.net")
        pulsar("Mandarme un código")
        esperar("Te hemos mandado un código", parcial = true)
        // The fake server keeps the code it sent; !! fails the test if none was issued.
        escribir("Código", servidor.codigo("ana")!!)
        pulsar("Verificar")
        esperar("Correo verificado.")
        abrirAjustes()
        esperar("Correo: ana@ejemplo.net")
    }

    @Test
    fun buscarConLaMismaVersionDiceQueEstaAlDia() {
        dentro()
        abrirAjustes()
        // No newer version is published here, so the check must report the app as current.
        pulsar("Buscar actualizaciones")
        esperar("Tienes la última versión.")
    }
}
