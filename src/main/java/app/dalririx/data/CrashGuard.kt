package app.dalririx.data

import android.content.Context
import android.content.Intent
import android.os.Build
import app.dalririx.core.i18n.L
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.time.LocalDateTime

/**
 * Защита от тишины и потерянной сессии:
 *
 * 1. Неперехваченные исключения пишутся в crash.txt (версия, устройство,
 *    стектрейс); pending читает его на следующем запуске.
 * 2. Список открытых рисунков (пути) — в SharedPreferences;
 *    session возвращает те из них, что ещё существуют.
 */
object CrashGuard {
    private const val PREFS = "anix_session"

    private class Handler(
        val app: Context,
        val prev: Thread.UncaughtExceptionHandler?,
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(t: Thread, e: Throwable) {
            runCatching {
                val s = StringWriter(); e.printStackTrace(PrintWriter(s))
                @Suppress("DEPRECATION")
                val ver = runCatching { app.packageManager.getPackageInfo(app.packageName, 0).versionName }.getOrNull() ?: "?"
                val text = buildString {
                    appendLine("SymoToon $ver · Android ${Build.VERSION.RELEASE}${Build.MANUFACTURER} ${Build.MODEL}")
                    appendLine("${LocalDateTime.now().withNano(0)}${L(" · thread ", " · поток ")}${t.name}")
                    append(s.toString().take(20_000))
                }
                crashFile(app).writeText(text)
            }
            // После отчёта — и прежний обработчик.
            prev?.uncaughtException(t, e)
        }
    }

    private fun crashFile(c: Context) = File(c.filesDir, "crash.txt")

    fun install(context: Context) {
        val app = context.applicationContext
        val current = Thread.getDefaultUncaughtExceptionHandler()
        if (current is Handler) return
        Thread.setDefaultUncaughtExceptionHandler(Handler(app, current))
    }

    /** Текст предыдущего крэша (или null), не удаляя. */
    fun pending(context: Context): String? =
        crashFile(context).takeIf { it.exists() }?.let { runCatching { it.readText() }.getOrNull() }

    fun clear(context: Context) { crashFile(context).delete() }

    /** Offers the crash [text] to any app that sends text (mail, messengers). */
    fun report(context: Context, text: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, L("SymoToon crash report", "Отчёт о сбое SymoToon"))
            .putExtra(Intent.EXTRA_TEXT, text)
        runCatching {
            context.startActivity(Intent.createChooser(send, L("Send report", "Отправить отчёт")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    // --- сессия ---

    fun saveSession(context: Context, paths: List<String>) {
        context.getSharedPreferences(PREFS, 0).edit()
            .putString("open", paths.joinToString("\n")).apply()
    }

    fun session(context: Context): List<File> =
        context.getSharedPreferences(PREFS, 0).getString("open", "").orEmpty()
            .split('\n').filter { it.isNotBlank() }.map(::File).filter(File::exists)
}
