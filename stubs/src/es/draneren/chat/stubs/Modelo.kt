// The stand-in "model": it has no knowledge, it only looks at the message it gets and computes a
// reply from it (counts, key words, a real arithmetic evaluation, the chat's files, attachment
// names, the project's instructions). Nothing here is a canned answer.
package es.draneren.chat.stubs

/** Rough token count used everywhere: about four characters per token. */
internal fun tokens(s: String): Int = (s.length + 3) / 4

/** Shortens s to at most n characters on one line, ending with "…" when cut. */
internal fun corto(s: String, n: Int): String {
    val una = s.replace(Regex("\\s+"), " ").trim()
    return if (una.length <= n) una else una.take(n - 1).trimEnd() + "…"
}

/** What the model sees for one reply. */
internal class Peticion(
    val texto: String,
    val adjuntos: List<AdjuntoS>,
    val textoAdjunto: (AdjuntoS) -> String?,
    val vision: Boolean,
    val piensa: Boolean,
    val nivel: String,
    val herramientas: List<String>,
    val archivos: Map<String, ByteArray>,
    val proyecto: ProyectoS?,
)

/** The reply split into what gets streamed: reasoning chunks, an optional tool step, the text. */
internal class Plan(val pensamiento: List<String>, val paso: PasoS?, val texto: String)

internal object ModeloFalso {
    private val palabrasVacias = setOf(
        "para", "como", "cómo", "pero", "este", "esta", "esto", "estos", "estas", "que", "qué",
        "una", "unos", "unas", "los", "las", "del", "con", "por", "sobre", "entre", "cuando",
        "donde", "dónde", "cual", "cuál", "muy", "más", "hay", "tiene", "puedes", "puede",
    )
    private val reOperacion = Regex("[-(\\d][\\d\\s+\\-*/^().,]*[\\d)]")
    private val reArchivo = Regex("[\\w\\-]+\\.[A-Za-z][A-Za-z0-9]{0,4}\\b")

    fun responder(p: Peticion): Plan {
        val texto = p.texto.trim()
        val palabras = texto.split(Regex("\\s+")).filter { it.isNotBlank() }
        val bajo = texto.lowercase()
        val pregunta = texto.contains('?') || Regex("^(¿|qu[eé]|c[oó]mo|cu[aá]nt|d[oó]nde|por qu[eé]|cu[aá]l)").containsMatchIn(bajo)
        val clave = palabras.map { it.trim { c -> !c.isLetterOrDigit() } }
            .filter { it.length > 3 && it.lowercase() !in palabrasVacias }.distinct().take(5)

        // Arithmetic: only when the message asks for a calculation and holds an expression.
        val pideCalculo = listOf("calcul", "cuánto", "cuanto", "resultado", "opera", "suma", "multiplica").any { it in bajo }
        val expresion = if (pideCalculo) reOperacion.findAll(texto).map { it.value.trim() }
            .firstOrNull { Regex("[\\d)]\\s*[-+*/^]\\s*[-\\d(]").containsMatchIn(it) } else null
        var resultado: String? = null
        var fallo: String? = null
        if (expresion != null) {
            try { resultado = formatear(Calculo(expresion).total()) } catch (e: Exception) { fallo = e.message ?: "expresión no válida" }
        }
        val conCodigo = expresion != null && "codigo" in p.herramientas

        // Files: a file name or the word "archivo(s)"/"fichero(s)", with the archivos tool.
        val nombrado = reArchivo.findAll(texto).map { it.value }.firstOrNull { !it.first().isDigit() }
        val hablaDeArchivos = nombrado != null || Regex("archivos?|ficheros?").containsMatchIn(bajo)
        val conArchivos = hablaDeArchivos && "archivos" in p.herramientas

        var paso: PasoS? = null
        val t0 = System.nanoTime()
        val partes = mutableListOf<String>()
        partes += if (pregunta) "Me preguntas: «${corto(texto, 120)}»." else "Me dices: «${corto(texto, 120)}»."
        if (expresion != null) {
            val salida = resultado ?: "Error: $fallo"
            if (conCodigo) paso = PasoS("codigo", "print($expresion)", salida, resultado == null,
                maxOf(1L, (System.nanoTime() - t0) / 1_000_000))
            partes += if (resultado != null) "**$expresion = $resultado**" +
                (if (conCodigo) " (lo he calculado con la herramienta de código)." else " (calculado de cabeza, sin herramienta de código).")
            else "No puedo calcular `$expresion`: $fallo."
        } else if (conArchivos) {
            val lista = if (p.archivos.isEmpty()) "(no hay archivos)"
            else p.archivos.entries.joinToString("\n") { "${it.key} (${it.value.size} bytes)" }
            paso = PasoS("archivos", nombrado ?: "listar", lista, false, maxOf(1L, (System.nanoTime() - t0) / 1_000_000))
            partes += when {
                p.archivos.isEmpty() -> "He mirado los archivos del chat y no hay ninguno."
                else -> "En los archivos del chat hay ${p.archivos.size}: " + p.archivos.keys.joinToString(", ") { "`$it`" } + "."
            }
            if (nombrado != null) {
                val datos = p.archivos.entries.firstOrNull { it.key.substringAfterLast('/').endsWith(nombrado) }?.value
                partes += if (datos == null) "No encuentro `$nombrado` entre ellos."
                else "`$nombrado` ocupa ${datos.size} bytes" + (primeraLinea(datos)?.let { " y empieza así: «$it»." } ?: ".")
            }
        } else if (hablaDeArchivos) {
            partes += "Hablas de archivos, pero no tengo la herramienta para mirarlos."
        }
        if (p.adjuntos.isNotEmpty()) {
            partes += "Me llegan ${p.adjuntos.size} adjunto(s): " + p.adjuntos.joinToString(", ") { "${it.nombre} (${it.tipo}, ${it.bytes} bytes)" } + "."
            for (a in p.adjuntos) when (a.tipo) {
                "imagen" -> partes += if (p.vision) "Puedo ver la imagen ${a.nombre}: pesa ${a.bytes} bytes."
                else "Este modelo no puede ver imágenes, así que de ${a.nombre} solo sé el nombre."
                "texto" -> p.textoAdjunto(a)?.let { t ->
                    partes += "${a.nombre} tiene ${t.trimEnd().lines().size} línea(s) y ${t.split(Regex("\\s+")).count { it.isNotBlank() }} palabra(s)."
                }
            }
        }
        partes += "Tu mensaje tiene ${palabras.size} palabra(s) y ${texto.length} caracteres" +
            (palabras.maxByOrNull { it.length }?.let { "; la palabra más larga es «$it»." } ?: ".")
        if (clave.isNotEmpty()) partes += "Palabras clave: " + clave.joinToString(", ") + "."
        p.proyecto?.let { pr ->
            if (pr.instrucciones.isNotBlank()) partes += "Sigo las instrucciones del proyecto «${pr.nombre}»: «${corto(pr.instrucciones, 100)}»."
            else partes += "Este chat es del proyecto «${pr.nombre}», que no tiene instrucciones."
            if (pr.memoria.isNotBlank()) partes += "De la memoria del proyecto recuerdo: «${corto(pr.memoria.lines().first { it.isNotBlank() }, 80)}»."
        }

        val pensamiento = mutableListOf<String>()
        if (p.piensa && p.nivel != "apagado" && p.nivel.isNotBlank()) {
            val todas = mutableListOf("Leo el mensaje: ${palabras.size} palabra(s). ")
            todas += if (pregunta) "Parece una pregunta, así que tengo que contestarla. " else "No es una pregunta; comento lo que dice. "
            if (expresion != null) todas += "Hay una operación, $expresion" + (if (conCodigo) "; la calculo con código. " else "; la hago de cabeza. ")
            if (conArchivos) todas += "Habla de archivos; miro los del chat. "
            if (p.adjuntos.isNotEmpty()) todas += "Trae ${p.adjuntos.size} adjunto(s)" +
                (if (p.adjuntos.any { it.tipo == "imagen" } && !p.vision) ", y no puedo ver imágenes. " else ". ")
            if (p.proyecto != null) todas += "Tengo en cuenta el proyecto «${p.proyecto.nombre}». "
            if (clave.isNotEmpty()) todas += "Palabras clave: ${clave.joinToString(", ")}. "
            val cuantas = when (p.nivel) { "bajo" -> 2; "medio" -> 4; else -> todas.size }
            pensamiento += todas.take(cuantas)
            pensamiento += "Respondo de forma breve."
        }
        return Plan(pensamiento, paso, partes.joinToString("\n\n"))
    }

    /** A summary of the turns so far: one shortened line per turn. */
    fun resumir(mensajes: List<MensajeS>): String {
        val lineas = mutableListOf("Resumen de la conversación:")
        var i = 0
        while (i < mensajes.size) {
            val m = mensajes[i]
            when (m.rol) {
                "resumen" -> lineas += "- Antes: ${corto(m.contenido.lines().drop(1).joinToString(" "), 80)}"
                "usuario" -> {
                    val r = mensajes.getOrNull(i + 1)?.takeIf { it.rol == "asistente" }
                    lineas += "- «${corto(m.contenido.ifBlank { m.adjuntos.joinToString { it.nombre } }, 60)}»" +
                        (r?.let { " → ${corto(it.contenido, 60)}" } ?: "")
                    if (r != null) i++
                }
                else -> lineas += "- ${corto(m.contenido, 60)}"
            }
            i++
        }
        if (lineas.size == 1) lineas += "- (no hay nada que resumir)"
        return lineas.joinToString("\n")
    }

    /** New project memory: the old memory plus a few lines drawn from the chat. */
    fun memoria(anterior: String, titulo: String, mensajes: List<MensajeS>): String {
        val nuevas = mensajes.filter { it.rol == "usuario" && it.contenido.isNotBlank() }.takeLast(3)
            .map { "- De «${corto(titulo, 40)}»: ${corto(it.contenido, 80)}" }
        return (listOf(anterior.trimEnd()).filter { it.isNotBlank() } + nuevas).joinToString("\n")
    }

    /** Splits a text in a few chunks on word boundaries (all chunks joined give the text back). */
    fun trocear(s: String, maximo: Int = 8): List<String> {
        val piezas = Regex("\\S+\\s*|\\s+").findAll(s).map { it.value }.toList()
        if (piezas.isEmpty()) return emptyList()
        val tam = maxOf(3, (piezas.size + maximo - 1) / maximo)
        return piezas.chunked(tam).map { it.joinToString("") }
    }

    private fun primeraLinea(b: ByteArray): String? {
        if (b.isEmpty() || b.any { it == 0.toByte() }) return null
        return String(b, Charsets.UTF_8).lines().firstOrNull { it.isNotBlank() }?.let { corto(it, 60) }
    }

    private fun formatear(d: Double): String =
        if (d == Math.rint(d) && Math.abs(d) < 1e15) d.toLong().toString()
        else "%.6f".format(java.util.Locale.ROOT, d).trimEnd('0').trimEnd('.')
}

/** Recursive-descent evaluation of + - * / ^ and parentheses. */
private class Calculo(texto: String) {
    private val s = texto.replace(" ", "").replace(',', '.')
    private var i = 0

    fun total(): Double {
        val v = suma()
        if (i != s.length) throw IllegalArgumentException("no entiendo «${s.substring(i)}»")
        return v
    }

    private fun suma(): Double {
        var v = producto()
        while (i < s.length && (s[i] == '+' || s[i] == '-')) { val op = s[i++]; val w = producto(); v = if (op == '+') v + w else v - w }
        return v
    }

    private fun producto(): Double {
        var v = potencia()
        while (i < s.length && (s[i] == '*' || s[i] == '/')) {
            val op = s[i++]; val w = potencia()
            if (op == '/' && w == 0.0) throw ArithmeticException("división por cero")
            v = if (op == '*') v * w else v / w
        }
        return v
    }

    private fun potencia(): Double {
        val b = unario()
        if (i < s.length && s[i] == '^') { i++; return Math.pow(b, potencia()) }
        return b
    }

    private fun unario(): Double {
        if (i < s.length && s[i] == '-') { i++; return -unario() }
        if (i < s.length && s[i] == '(') {
            i++; val v = suma()
            if (i >= s.length || s[i] != ')') throw IllegalArgumentException("falta un paréntesis")
            i++; return v
        }
        val ini = i
        while (i < s.length && (s[i].isDigit() || s[i] == '.')) i++
        return s.substring(ini, i).toDoubleOrNull() ?: throw IllegalArgumentException("falta un número")
    }
}
