/*
 * Checks that a start with no saved session lands on the login screen with the sign-in button
 * disabled. createAndroidComposeRule launches MainActivity itself, so no fake server is involved.
 */
package es.draneren.chat

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArranqueTest {
    @get:Rule val regla = createAndroidComposeRule<MainActivity>()

    @Test
    fun sinAccesoGuardadoArrancaEnLaPantallaDeEntrar() {
        regla.onNodeWithText("Draneren Chat").assertIsDisplayed()
        // Con los campos vacíos el botón sigue apagado.
        regla.onNodeWithText("Entrar").assertIsDisplayed().assertIsNotEnabled()
    }
}
