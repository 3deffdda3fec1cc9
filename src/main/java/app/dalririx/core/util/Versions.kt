package app.dalririx.core.util

/** Сравнение версий вида "1.2.3": true, если [a] строго новее [b]. */
object Versions {
    fun newer(a: String, b: String): Boolean {
        val pa = a.trim().split('.').map { it.toIntOrNull() ?: 0 }
        val pb = b.trim().split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val d = pa.getOrElse(i) { 0 } - pb.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }
}
