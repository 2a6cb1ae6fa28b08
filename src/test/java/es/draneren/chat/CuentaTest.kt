/*
 * Covers the account flows around signing in: a wrong password, revalidating the saved session on
 * restart, recovery by emailed code, the forced change at first sign-in, adding a missing email,
 * and signing out. Each test gets PruebaApp's fresh fake server. The per-user behaviour, such as a
 * temporary password or no email, comes from that server, and the emailed codes are read back with
 * servidor.codigo.
 */
package es.draneren.chat

import es.draneren.chat.stubs.ServidorFalso
import org.junit.Test

/** Entrar, seguir dentro, recuperar la contraseña, cambiarla, el correo y salir. */
class CuentaTest : PruebaApp() {
    @Test
    fun entrarLlevaALaPantallaPrincipal() {
        entrar("ana")
        esperar("Hola, Ana. ¿En qué te ayudo?")
    }

    @Test
    fun conLaContrasenaMalaAvisa() {
        entrar("ana", "otra-cosa")
        esperar("Usuario o contraseña incorrectos.")
    }

    @Test
    fun elAccesoGuardadoSeComprueba() {
        entrar("ana")
        esperar("Hola, Ana", parcial = true)
        // reabrir drops the ViewModel, so this greeting proves the session was restored from
        // storage.
        reabrir()
        esperar("Hola, Ana", parcial = true)
        // Un servidor nuevo en el mismo puerto ya no conoce la sesión: un 401 manda a entrar.
        val puerto = servidor.url.substringAfterLast(':').toInt()
        servidor.parar()
        // A fresh instance on the same port; finally stops it even when the wait fails, freeing
        // the port.
        val otro = ServidorFalso(puerto = puerto).also { it.arrancar() }
        try {
            reabrir()
            esperar("La sesión ha caducado. Vuelve a entrar.")
        } finally {
            otro.parar()
        }
    }

    @Test
    fun recuperarConElCodigoEntra() {
        // Recovery starts from the login form, so the server and the username are filled in before
        // the code is requested.
        pulsar("Cambiar servidor")
        escribir("Servidor", servidor.url)
        escribir("Usuario", "ana")
        pulsar("Olvidé mi contraseña")
        pulsar("Mandarme un código")
        esperar("Te hemos mandado", parcial = true)
        escribir("Código del correo", servidor.codigo("ana")!!)
        escribir("Nueva (8 caracteres o más)", "nueva-clave-1")
        escribir("Repite la nueva", "nueva-clave-1")
        pulsar("Guardar y entrar")
        esperar("Hola, Ana", parcial = true)
    }

    @Test
    fun elCambioObligadoPideDosContrasenasIguales() {
        // This user signs in with a temporary password, which triggers the forced change. A
        // mismatched repeat must be rejected before a matching one succeeds.
        entrar("luis", "temporal123")
        esperar("Es la primera vez que entras", parcial = true)
        escribir("La que te dieron", "temporal123")
        escribir("Nueva (8 caracteres o más)", "mi-clave-larga")
        escribir("Repite la nueva", "mi-clave-distinta")
        pulsar("Guardar")
        esperar("Las contraseñas nuevas no coinciden.")
        escribir("Repite la nueva", "mi-clave-larga")
        pulsar("Guardar")
        esperar("Hola, Luis", parcial = true)
    }

    @Test
    fun elCorreoQueFaltaSePoneYSeVerifica() {
        // This user has no email yet, so the app asks for one before the main screen.
        entrar("eva")
        esperar("Pon tu correo para poder recuperar", parcial = true)
        escribir("Correo", "eva@example.org")
        pulsar("Mandarme un código")
        esperar("Te hemos mandado un código de 6 cifras", parcial = true)
        escribir("Código", servidor.codigo("eva")!!)
        pulsar("Verificar")
        esperar("Hola, Eva", parcial = true)
        abrirCajon()
        pulsar("Eva")
        esperar("Correo: eva@example.org")
    }

    @Test
    fun cerrarSesionVuelveAEntrar() {
        entrar("ana")
        esperar("Hola, Ana", parcial = true)
        abrirCajon()
        pulsar("Ana")
        pulsar("Cerrar sesión")
        esperar("Olvidé mi contraseña")
        // Reopening still shows the login form, so signing out also removed the saved session.
        reabrir()
        esperar("Olvidé mi contraseña")
    }
}
