/*
 * On dispose, releases whatever player sits in slot 0 and empties the slot.
 */
package es.draneren.chat.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult

class ReproductorDisposable(
    private val player: Array<MediaPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        player[0]?.release()
        player[0] = null
    }
}
