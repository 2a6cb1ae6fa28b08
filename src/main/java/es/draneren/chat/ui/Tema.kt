/*
 * Defines the app's light and dark palettes and the composable that installs them. TemaDraneren
 * picks dark or light from a settings string or from the system. It then provides both a Material
 * colorScheme and a matching Colores instance. Composables read the Material roles from
 * MaterialTheme and the extra roles from LocalColores, and both switch together because one
 * boolean chooses them.
 */
package es.draneren.chat.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// Paleta clara
private val claros = Colores(
    suave = Color(0xFF6C6C67),
    burbuja = Color(0xFFF1F1EE),
    codigo = Color(0xFFF1F1EE),
    borde = Color(0xFFE3E3DE),
    superficie = Color(0xFFF6F6F3),
    peligro = Color(0xFFC2372D),
    aviso = Color(0xFF8A5A00),
    avisoFondo = Color(0xFFFDF3DC),
    marca = Color(0xFF4A63E7),
    marcaSuave = Color(0xFFEEF1FE),
    texto = Color(0xFF1B1B1A),
    tinta = Color(0xFF3A3A37),
    textoMarca = Color.White,
)

// Paleta oscura
private val oscuros = Colores(
    suave = Color(0xFF9C9C97),
    burbuja = Color(0xFF2A2A28),
    codigo = Color(0xFF242423),
    borde = Color(0xFF2F2F2D),
    superficie = Color(0xFF1F1F1E),
    peligro = Color(0xFFFF7B70),
    aviso = Color(0xFFFFCF70),
    avisoFondo = Color(0xFF3A2F17),
    marca = Color(0xFF7D93FF),
    marcaSuave = Color(0xFF232846),
    texto = Color(0xFFECECE9),
    tinta = Color(0xFFCFCFCA),
    textoMarca = Color(0xFF0F1224),
)

/**
 * The default is the light palette, so a read outside TemaDraneren still gets colors instead of
 * failing. Because the local is static, changing the provided value recomposes the whole provided
 * subtree rather than only the composables that read it.
 */
val LocalColores = staticCompositionLocalOf { claros }

/**
 * Envuelve la app con el esquema del tema elegido en ajustes: "claro" y "oscuro" lo fuerzan y
 * cualquier otro valor sigue al sistema. Crea un MaterialTheme con los colores del scheme y publica
 * los Colores propios para que cualquier composable los lea con `LocalColores.current`.
 */
@Composable
fun TemaDraneren(preferencia: String, contenido: @Composable () -> Unit) {
    // Matching is exact and case-sensitive. "Oscuro" or an empty string falls through to the else
    // branch and follows isSystemInDarkTheme().
    val oscuro = when (preferencia) {
        "claro" -> false
        "oscuro" -> true
        else -> isSystemInDarkTheme()
    }
    // Several roles reuse values from the matching Colores palette, so Material and custom
    // components agree. For example, dark error FF7B70 equals oscuros.peligro, and dark
    // surfaceVariant 242423 equals oscuros.codigo. Roles not listed keep Material's defaults.
    val esquema = if (oscuro) darkColorScheme(
        primary = Color(0xFF7D93FF),
        onPrimary = Color(0xFF0F1224),
        background = Color(0xFF161615),
        onBackground = Color(0xFFECECE9),
        surface = Color(0xFF161615),
        onSurface = Color(0xFFECECE9),
        surfaceVariant = Color(0xFF242423),
        onSurfaceVariant = Color(0xFF9C9C97),
        error = Color(0xFFFF7B70),
        outline = Color(0xFF2F2F2D),
        outlineVariant = Color(0xFF2F2F2D),
        surfaceContainer = Color(0xFF1C1C1B),
        surfaceContainerHigh = Color(0xFF242423),
        surfaceContainerLow = Color(0xFF1C1C1B)
    ) else lightColorScheme(
        primary = Color(0xFF4A63E7),
        onPrimary = Color.White,
        background = Color.White,
        onBackground = Color(0xFF1B1B1A),
        surface = Color.White,
        onSurface = Color(0xFF1B1B1A),
        surfaceVariant = Color(0xFFF1F1EE),
        onSurfaceVariant = Color(0xFF6C6C67),
        error = Color(0xFFC2372D),
        outline = Color(0xFFE3E3DE),
        outlineVariant = Color(0xFFE3E3DE),
        surfaceContainer = Color(0xFFF7F7F5),
        surfaceContainerHigh = Color(0xFFF1F1EE),
        surfaceContainerLow = Color(0xFFF7F7F5)
    )
    // Chosen from the same flag as esquema, so the custom palette always matches the Material
    // scheme's light or dark mode.
    val colores = if (oscuro) oscuros else claros
    // The provider wraps MaterialTheme, so contenido runs inside both and can read LocalColores as
    // well as the colorScheme.
    CompositionLocalProvider(LocalColores provides colores) {
        MaterialTheme(colorScheme = esquema, content = contenido)
    }
}
