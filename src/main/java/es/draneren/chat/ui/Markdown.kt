/*
 * Turns a chat message's Markdown text into Compose UI in two stages: analizar walks the lines
 * with a single index and groups them into Bloque values, and BloqueMd draws each block. Headings,
 * paragraphs, list items, quotes and table cells pass their text through enLinea, which scans it
 * with one combined regex and builds an AnnotatedString. Code blocks go to BloqueCodigo, which
 * adds a language label and a copy button. Markdown parses again on every composition and keeps no
 * state between calls.
 */
package es.draneren.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Motor Markdown propio: parsea el texto y lo pinta con composables Compose
 * ([AnnotatedString] para el texto en línea). Sin librerías externas. Cubre encabezados,
 * negrita, cursiva, `código`, código en bloque, listas, citas, tablas, enlaces y rayas.
 * Lo desconocido cae a párrafo, así que nada se pierde: como mucho se pinta sin formato.
 */

private val reTitulo = Regex("^(#{1,6})\\s+(.*)$")
/**
 * A bullet item may have leading whitespace, then one of -, * or +, then whitespace. Group 1 is
 * the item text.
 */
private val reVineta = Regex("^\\s*[-*+]\\s+(.*)$")
/**
 * Matches a number followed by . or ), as in "3) foo", giving group 1 "3" and group 2 "foo".
 * The number has at most nine digits, so it always fits an Int; a longer one stays text.
 */
private val reNumero = Regex("^\\s*(\\d{1,9})[.)]\\s+(.*)$")
/**
 * The backreference \1 requires the same character three or more times, so "- - -" matches but
 * "-*-" does not.
 */
private val reRaya = Regex("^\\s*([-*_])(\\s*\\1){2,}\\s*$")
/**
 * Every column needs at least three dashes, with optional colons, so "| --- | :---: |" matches but
 * "|--|" does not.
 */
private val reSeparadorTabla = Regex("^\\s*\\|?\\s*:?-{3,}:?\\s*(\\|\\s*:?-{3,}:?\\s*)*\\|?\\s*$")

/**
 * The order of the when branches decides ties. For example, "* * *" matches both reRaya and
 * reVineta, and it becomes a rule because that branch comes first. Every branch advances i at
 * least once, so the loop always ends.
 */
fun analizar(texto: String): List<Bloque> {
    // Turning CRLF into LF keeps a trailing '\r' out of the block text and the captured groups.
    val lineas = texto.replace("\r\n", "\n").split("\n")
    val bloques = ArrayList<Bloque>()
    var i = 0
    while (i < lineas.size) {
        val linea = lineas[i]
        when {
            linea.isBlank() -> i++
            // Bloque de CÓDIGO cercado por ``` … ```.
            linea.trimStart().startsWith("```") -> {
                // Whatever follows the opening backticks is the language, for example "```kotlin"
                // gives "kotlin". It is empty when nothing follows.
                val lenguaje = linea.trimStart().removePrefix("```").trim()
                val bloque = ArrayList<String>()
                i++
                while (i < lineas.size && !lineas[i].trimStart().startsWith("```")) {
                    bloque.add(lineas[i]); i++
                }
                i++ // saltar el cierre (si no hay, el while ya consumió el resto)
                bloques.add(Bloque.Codigo(lenguaje, bloque.joinToString("\n")))
            }
            reTitulo.matches(linea) -> {
                // The !! cannot fail because matches just succeeded. A closing run of hashes after a
                // space is stripped, so "## Hola ##" becomes level 2 "Hola" while "## C#" keeps its
                // hash. "####### x" fails #{1,6}\s+ and becomes a paragraph.
                val m = reTitulo.find(linea)!!
                bloques.add(Bloque.Titulo(m.groupValues[1].length, m.groupValues[2].trim().replace(Regex("(^|\\s)#+$"), "").trim()))
                i++
            }
            reRaya.matches(linea) -> { bloques.add(Bloque.Raya); i++ }
            // Tabla: línea con | seguida del separador de columnas.
            linea.trimStart().startsWith("|") && i + 1 < lineas.size &&
                reSeparadorTabla.matches(lineas[i + 1]) -> {
                // The header row is kept, and i += 2 skips it and the separator line, which is not
                // stored. Rows may have different cell counts.
                val filas = mutableListOf<List<String>>(celdas(linea))
                i += 2
                while (i < lineas.size && lineas[i].trimStart().startsWith("|")) {
                    filas.add(celdas(lineas[i])); i++
                }
                bloques.add(Bloque.Tabla(filas))
            }
            // Only one '>' is removed per line, so ">> x" keeps "> x" as text inside the quote.
            linea.trimStart().startsWith(">") -> {
                val cita = ArrayList<String>()
                while (i < lineas.size && lineas[i].trimStart().startsWith(">")) {
                    cita.add(lineas[i].trimStart().removePrefix(">").trimStart()); i++
                }
                bloques.add(Bloque.Cita(cita.joinToString("\n")))
            }
            reVineta.matches(linea) || reNumero.matches(linea) -> {
                // The first line fixes the list kind, and a line of the other kind ends the list.
                // Only the first number is kept: "3. a" then "7. b" displays as 3 and 4.
                val ordenada = reNumero.matches(linea)
                val inicio = if (ordenada) reNumero.find(linea)!!.groupValues[1].toInt() else 1
                val elementos = ArrayList<String>()
                while (i < lineas.size) {
                    val l = lineas[i]
                    val m = if (ordenada) reNumero.find(l) else reVineta.find(l)
                    when {
                        // groupValues.last() is the item text for both regexes, which is group 1
                        // for bullets and group 2 for numbers. The match is tried before the
                        // indentation check, so an indented "  - x" starts a new flat item rather
                        // than a nested list.
                        m != null -> { elementos.add(m.groupValues.last()); i++ }
                        // A blank line ends the list, so items separated by blank lines become
                        // separate Lista blocks.
                        l.isBlank() -> break
                        // Continuación con sangría: parte del mismo elemento.
                        l.startsWith("  ") && elementos.isNotEmpty() -> {
                            elementos[elementos.lastIndex] =
                                elementos.last() + "\n" + l.trim(); i++
                        }
                        else -> break
                    }
                }
                bloques.add(Bloque.Lista(elementos, ordenada, inicio))
            }
            else -> {
                val parrafo = ArrayList<String>()
                // The paragraph absorbs lines until a blank line or any line that empiezaBloque
                // says could open another block.
                while (i < lineas.size && lineas[i].isNotBlank() && !empiezaBloque(lineas[i])) {
                    parrafo.add(lineas[i]); i++
                }
                // This branch is reached when the first line passes empiezaBloque but no earlier
                // branch, for example a "|" line without a separator row after it. Taking that
                // line alone makes i advance, so the outer loop cannot stall.
                if (parrafo.isEmpty()) { parrafo.add(lineas[i]); i++ }
                bloques.add(Bloque.Parrafo(parrafo.joinToString("\n")))
            }
        }
    }
    return bloques
}

/**
 * These checks mirror the branch tests in analizar, except that any line starting with "|" counts,
 * with or without a separator.
 */
private fun empiezaBloque(l: String): Boolean =
    l.trimStart().startsWith("```") || reTitulo.matches(l) || reVineta.matches(l) || reNumero.matches(l) ||
        l.trimStart().startsWith(">") || reRaya.matches(l) || l.trimStart().startsWith("|")

/**
 * One outer pipe is removed from each side, then the line is split on every '|'. "| a | b |" gives
 * ["a", "b"], and "|a||b|" gives ["a", "", "b"].
 */
private fun celdas(l: String): List<String> =
    l.trim().removePrefix("|").removeSuffix("|").split("|").map { it.trim() }

// Marcadores en línea, en orden de precedencia: negrita (**/__), código (`), cursiva (*/_) y enlace.
private val reEnLinea = Regex(
    """\*\*(.+?)\*\*|__(.+?)__|`([^`]+)`|\*([^*\s][^*]*?)\*|(?<![\w])_([^_\s][^_]*?)_(?![\w])|\[([^\]]+)]\((https?://[^)\s]+)\)"""
)

/** Texto en línea → [AnnotatedString] con negrita, cursiva, código y enlaces. */
@Composable
fun enLinea(texto: String): AnnotatedString {
    val c = LocalColores.current
    val acento = MaterialTheme.colorScheme.onBackground
    return buildAnnotatedString {
        var cursor = 0
        // Matches never overlap, and the earliest alternative that fits wins, so "**x**" is bold
        // rather than italic. Captured text is appended as is, so markers nested inside it show
        // literally.
        reEnLinea.findAll(texto).forEach { m ->
            append(texto.substring(cursor, m.range.first))
            // Groups 1 and 2 hold bold text, 3 holds code, 4 and 5 hold italic text, 6 holds the
            // link text and 7 the URL. Unmatched groups are empty strings, and every group needs
            // at least one character, so exactly one group is non-empty.
            val g = m.groupValues
            when {
                g[1].isNotEmpty() -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(g[1]) }
                g[2].isNotEmpty() -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(g[2]) }
                g[3].isNotEmpty() -> withStyle(
                    SpanStyle(fontFamily = FontFamily.Monospace, fontSize = 14.sp, background = c.superficie)
                ) { append(g[3]) }
                g[4].isNotEmpty() -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(g[4]) }
                // Underscore italics need a non-word character or the string edge on both sides,
                // so snake_case_names are left alone.
                g[5].isNotEmpty() -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(g[5]) }
                // Only http and https targets become links. Any other [text](target) stays plain,
                // brackets included.
                g[6].isNotEmpty() -> withLink(
                    LinkAnnotation.Url(
                        g[7],
                        TextLinkStyles(SpanStyle(color = acento, textDecoration = TextDecoration.Underline))
                    )
                ) { append(g[6]) }
            }
            // range.last is inclusive, hence the + 1.
            cursor = m.range.last + 1
        }
        // Appends whatever follows the last match, or the whole text when nothing matched.
        append(texto.substring(cursor))
    }
}

/** Renderiza el Markdown como composables apilados. */
@Composable
fun Markdown(texto: String, modifier: Modifier = Modifier) {
    // The blocks are spaced 10 dp apart.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        analizar(texto).forEach { BloqueMd(it) }
    }
}

@Composable
private fun BloqueMd(bloque: Bloque) {
    val c = LocalColores.current
    val cuerpo = MaterialTheme.typography.bodyLarge.copy(lineHeight = 24.sp)
    // Heading level 1 uses 22 sp and level 2 uses 19 sp. Levels 3 to 6 share 17 sp.
    when (bloque) {
        is Bloque.Titulo -> Text(
            text = enLinea(bloque.texto),
            style = cuerpo.copy(
                fontSize = when (bloque.nivel) { 1 -> 22.sp; 2 -> 19.sp; else -> 17.sp },
                fontWeight = FontWeight.SemiBold,
                lineHeight = 28.sp
            ),
            modifier = Modifier.padding(top = 6.dp)
        )
        is Bloque.Parrafo -> Text(enLinea(bloque.texto), style = cuerpo)
        is Bloque.Lista -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            bloque.elementos.forEachIndexed { j, item ->
                Row(verticalAlignment = Alignment.Top) {
                    // The marker column is a fixed 26 dp, so item text lines up. Numbers count up
                    // from inicio, for example inicio 3 gives "3.", "4.", and so on.
                    Text(
                        text = if (bloque.ordenada) "${bloque.inicio + j}." else "•",
                        style = cuerpo,
                        modifier = Modifier.width(26.dp)
                    )
                    // Continuation lines were joined with "\n", so they appear as separate lines
                    // within the same item.
                    Text(enLinea(item), style = cuerpo)
                }
            }
        }
        is Bloque.Cita -> Row(Modifier.height(IntrinsicSize.Min)) {
            // The bar is a 3 dp wide column with the border color that fills the row, which is as
            // tall as the quote's text.
            Column(modifier = Modifier.width(3.dp).fillMaxHeight().background(c.borde)) { Text(" ") }
            Text(
                text = enLinea(bloque.texto),
                style = cuerpo.copy(color = c.suave),
                modifier = Modifier.padding(start = 12.dp)
            )
        }
        Bloque.Raya -> HorizontalDivider(color = c.borde)
        is Bloque.Codigo -> BloqueCodigo(bloque)
        is Bloque.Tabla -> {
            // Envuelta en scroll horizontal con borde: una tabla ancha se desplaza
            // en vez de desbordar. Fila de cabecera en seminegrita sobre superficie.
            Column(
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .border(1.dp, c.borde, RoundedCornerShape(8.dp))
            ) {
                // Row 0 is the header row and gets the surface background and semibold text.
                bloque.filas.forEachIndexed { idx, fila ->
                    Row(
                        modifier = if (idx == 0) Modifier.background(c.superficie) else Modifier,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each cell has a fixed 140 dp width, so columns line up across rows
                        // without any measuring. Rows with fewer cells simply end sooner.
                        fila.forEach { celda ->
                            Text(
                                text = enLinea(celda),
                                style = cuerpo.copy(
                                    fontSize = 14.sp,
                                    fontWeight = if (idx == 0) FontWeight.SemiBold else null
                                ),
                                modifier = Modifier
                                    .width(140.dp)
                                    .padding(horizontal = 10.dp, vertical = 6.dp)
                            )
                        }
                    }
                    // Dividers go only between rows. The outer border closes the last row.
                    if (idx < bloque.filas.lastIndex) HorizontalDivider(color = c.borde)
                }
            }
        }
    }
}

/** Bloque de CÓDIGO con su cabecera (lenguaje + botón Copiar) y un separador. */
@Composable
private fun BloqueCodigo(codigo: Bloque.Codigo) {
    val c = LocalColores.current
    val portapapeles = LocalClipboardManager.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, c.borde, RoundedCornerShape(12.dp))
            .background(c.codigo, RoundedCornerShape(12.dp))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A fence with no language shows "código".
            Text(
                text = codigo.lenguaje.ifBlank { "código" },
                color = c.suave,
                fontSize = 12.sp,
                modifier = Modifier.weight(1f)
            )
            // Copies only the code body, without the fences or the language label.
            TextButton(onClick = { portapapeles.setText(AnnotatedString(codigo.codigo)) }) {
                Text("Copiar", color = c.suave, fontSize = 12.sp)
            }
        }
        HorizontalDivider(color = c.borde)
        // The horizontal scroll gives the text unbounded width, so long code lines stay on one
        // line instead of wrapping.
        Text(
            text = codigo.codigo,
            fontFamily = FontFamily.Monospace,
            fontSize = 13.sp,
            lineHeight = 19.sp,
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(14.dp)
        )
    }
}
