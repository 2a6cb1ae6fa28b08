/*
 * Waits three seconds, then resumes following the live turn from its sequence.
 */
package es.draneren.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Tras tres segundos vuelve a seguir el turno vivo, si sigue siendo el mismo. */
suspend fun CoroutineScope.seguirVivo(vm: AppVM, id: Long) {
    delay(3_000)
    // Skipped if cancelled or the live id changed.
    vm._estado.value.vivo?.let { v ->
        if (isActive && v.id == id) vm.seguir(id, v.seq)
    }
}
