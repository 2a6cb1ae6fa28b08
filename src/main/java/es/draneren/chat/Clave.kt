package es.draneren.chat

import android.content.Context

/** Guarda el acceso (servidor y token) en las preferencias privadas de la app. */
object Clave {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("clave", Context.MODE_PRIVATE)

    fun guardar(ctx: Context, acceso: Acceso) {
        prefs(ctx).edit().putString("servidor", acceso.servidor).putString("token", acceso.token).apply()
    }

    /** El acceso guardado, o null si no hay ninguno. */
    fun leer(ctx: Context): Acceso? {
        val p = prefs(ctx)
        val servidor = p.getString("servidor", null) ?: return null
        val token = p.getString("token", null) ?: return null
        return Acceso(servidor, token)
    }

    fun borrar(ctx: Context) {
        prefs(ctx).edit().clear().apply()
    }
}
