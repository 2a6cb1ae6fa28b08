/*
 * Decides, without side effects, whether to warn about a newer app version published by the
 * server, and builds the download address for it. The object keeps no state: hayQueAvisar calls
 * esNueva first and then checks a postponement against the current time. The caller supplies the
 * installed code and the clock value.
 */
package es.draneren.chat

/** Lógica pura para avisar de versiones nuevas publicadas por el servidor. */
object Actualizaciones {

    /** Hay versión nueva si el servidor publica una versión con un código
     *  lógico mayor que el instalado. */
    fun esNueva(servidor: VersionApp?, codigoInstalado: Long): Boolean =
        servidor != null && servidor.codigo > codigoInstalado

    /** Si hay que mostrar el aviso. [pospuesta] recuerda qué versión se dejó
     *  para "luego": mientras sea la misma y no haya vencido el plazo, no se
     *  avisa; pasado el plazo vuelve a salir. Otra versión distinta pisa el
     *  plazo y vuelve a avisar. */
    fun hayQueAvisar(
        servidor: VersionApp?,
        codigoInstalado: Long,
        pospuesta: Pospuesta?,
        ahora: Long,
    ): Boolean {
        // If nothing is newer, there is no warning whatever was postponed, and this check also
        // ensures servidor is not null below.
        if (!esNueva(servidor, codigoInstalado)) return false
        if (pospuesta == null) return true
        // For example, if code 12 is postponed until 1000, server code 12 stays silent at time 999
        // but warns again at 1000, and code 13 warns at once.
        return pospuesta.codigo != servidor!!.codigo || ahora >= pospuesta.hasta
    }

    /** Dirección absoluta de la descarga del APK: a una ruta relativa se le
     *  antepone el servidor; las direcciones absolutas se usan tal cual. */
    fun direccionDescarga(servidor: String, url: String): String? {
        val u = url.trim()
        return when {
            u.startsWith("https://") || u.startsWith("http://") -> u
            u.startsWith("/") && !u.startsWith("//") && servidor.isNotBlank() ->
                servidor.trimEnd('/') + u
            else -> null
        }
    }

    /** Plazo durante el que una versión pospuesta no vuelve a avisarse. */
    const val POSPONER_MS: Long = 24L * 60 * 60 * 1000

    /** Cada cuánto se vuelve a preguntar al servidor mientras la app está abierta. */
    const val CADA_MS: Long = 4L * 60 * 60 * 1000
}
