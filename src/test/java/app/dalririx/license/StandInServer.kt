package app.dalririx.license

import java.io.File
import java.net.ServerSocket
import java.net.Socket

/** The server's stand-in (stubs/) run as a process on a free port of this machine, its output in target/[log]. */
class StandInServer(log: String) : AutoCloseable {
    val port = ServerSocket(0).use { it.localPort }
    private val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/LicenseServerStandIn.java", "$port")
        .redirectErrorStream(true).redirectOutput(File("target/$log")).start()

    init {
        val until = System.currentTimeMillis() + 60_000
        while (runCatching { Socket("localhost", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < until) { "the stand-in did not start" }
            Thread.sleep(200)
        }
    }

    override fun close() = process.destroy()
}
