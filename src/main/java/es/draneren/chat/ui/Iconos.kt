/*
 * Builds line icons from SVG path-data strings looked up by name, and keeps each result for reuse.
 * iconoDraneren finds the name's stroke list in TRAZOS and parses each string into path nodes. It
 * adds each one as a stroked path on a 24-unit canvas, then stores the finished vector in a
 * file-level map. Later calls with the same name return that same instance.
 */
package es.draneren.chat.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * Iconos de línea (trazo 2, extremos y uniones redondeados) sobre una caja de 24×24.
 * Cada nombre guarda sus trazos en SVG path-data crudo; se construyen una vez y se cachean.
 * Un nombre desconocido da un icono vacío.
 */

private val cache = HashMap<String, ImageVector>()

/** Trazos de cada icono, por nombre. */
private val TRAZOS: Map<String, List<String>> = mapOf(
    "lapiz" to listOf("M12 20h9", "M16.5 3.5a2.1 2.1 0 0 1 3 3L7 19l-4 1 1-4Z"),
    "medidor" to listOf("m12 14 4-4", "M3.34 19a10 10 0 1 1 17.32 0"),
    "carpeta" to listOf(
        "M4 20h16a2 2 0 0 0 2-2V8a2 2 0 0 0-2-2h-7.9a2 2 0 0 1-1.69-.9L9.6 3.9A2 2 0 0 0 7.93 3H4a2 2 0 0 0-2 2v13a2 2 0 0 0 2 2Z"
    ),
    "clip" to listOf(
        "m21.44 11.05-9.19 9.19a6 6 0 0 1-8.49-8.49l8.57-8.57A4 4 0 1 1 18 8.84l-8.59 8.57a2 2 0 0 1-2.83-2.83l8.49-8.48"
    ),
    "memoria" to listOf("m19 21-7-4-7 4V5a2 2 0 0 1 2-2h10a2 2 0 0 1 2 2v16z"),
    "papelera" to listOf(
        "M3 6h18",
        "M19 6v14a2 2 0 0 1-2 2H7a2 2 0 0 1-2-2V6",
        "M8 6V4a2 2 0 0 1 2-2h4a2 2 0 0 1 2 2v2",
        "M10 11v6", "M14 11v6"
    ),
    "nuevo" to listOf("M12 3H5a2 2 0 0 0-2 2v14a2 2 0 0 0 2 2h14a2 2 0 0 0 2-2v-7", "M18.4 2.6a2.1 2.1 0 1 1 3 3L12 15l-4 1 1-4Z"),
    "mensaje" to listOf("M21 15a2 2 0 0 1-2 2H7l-4 4V5a2 2 0 0 1 2-2h14a2 2 0 0 1 2 2z"),
    "cerrar" to listOf("M18 6 6 18", "m6 6 12 12"),
    "uso" to listOf("M3 3v18h18", "m19 9-5 5-4-4-3 3"),
    "flecha" to listOf("m5 12 7-7 7 7", "M12 19V5"),
    "menu" to listOf("M4 6h16", "M4 12h16", "M4 18h16")
)

/**
 * getOrPut runs the builder only on the first request for a name. The result is stored even for an
 * unknown name, so repeated lookups of a missing name return the same empty vector.
 */
fun iconoDraneren(nombre: String): ImageVector = cache.getOrPut(nombre) {
    // orEmpty turns a missing entry into an empty list. The loop then adds no paths, and the icon
    // keeps its 24×24 size but draws nothing.
    val trazos = TRAZOS[nombre].orEmpty()
    // The 24×24 viewport equals the 24 dp size, so one path unit is one dp at the default size.
    // For example, "cerrar" draws from (18,6) to (6,18), then a relative line from (6,6) by
    // (12,12) to (18,18), crossing the box corner to corner.
    ImageVector.Builder(nombre, 24.dp, 24.dp, 24f, 24f).apply {
        for (trazo in trazos) {
            // Each string becomes its own path with a black 2-unit stroke and no fill. Separate
            // strings, such as the two strokes of "flecha", are therefore never joined into one
            // outline.
            addPath(
                pathData = PathParser().parsePathString(trazo).toNodes(),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            )
        }
    }.build()
}
