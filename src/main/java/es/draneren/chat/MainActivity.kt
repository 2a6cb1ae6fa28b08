/*
 * Hosts the single Compose screen: it reads the stored appearance from the "ajustes" preferences
 * and collects the ViewModel's state while the UI is visible. The theme and the appearance-menu
 * flag live as remembered state here, and are handed down to ContenidoPrincipal with setters,
 * together with the same preferences and ViewModel.
 */
package es.draneren.chat

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import es.draneren.chat.ui.TemaDraneren

class MainActivity : ComponentActivity() {
    /**
     * Obtained lazily through viewModels(), so the same instance survives configuration changes
     * such as rotation.
     */
    private val vm: AppVM by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Que la interfaz se extienda también por la barra de estado y la del sistema
        // (no tapa ninguna barra, sencillamente las deja transparentes y usa toda la pantalla).
        enableEdgeToEdge()
        // Una sola copia de las preferencias, compartida con el contenido.
        val prefs = getSharedPreferences(
            "ajustes", MODE_PRIVATE
        )

        // remember keeps the theme across recompositions only; if the activity is recreated, it is
        // read again from prefs.
        setContent {
            // Apariencia elegida; por defecto, "sistema" (seguir al móvil).
            var tema by remember { mutableStateOf(prefs.getString("tema", "sistema") ?: "sistema") }
            // Si está abierto el menú de apariencia.
            var menuApariencia by remember { mutableStateOf(false) }

            // Collection stops below STARTED, so no updates arrive while the app is in the
            // background.
            val estado by vm.estado.collectAsStateWithLifecycle()
            // Avisos al ViewModel al volver a la app y al salir de ella
            LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.alVolver() }
            // Every resume is paired with a later pause, so alVolver and alIrse alternate.
            LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) { vm.alIrse() }

            // Setting tema through cambiarTema recomposes from here down, so the new mode applies
            // at once.
            TemaDraneren(modo = tema) {
                ContenidoPrincipal(
                    activity = this,
                    prefs = prefs,
                    estado = estado,
                    menuApariencia = menuApariencia,
                    cambiarMenuApariencia = { menuApariencia = it },
                    temaActual = tema,
                    cambiarTema = { tema = it },
                    vm = vm,
                )
            }
        }
    }

}
