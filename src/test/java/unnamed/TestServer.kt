/*
 * Starts the account server from the stubs folder on a free loopback port, using a fresh copy of
 * its data file, and publishes the server's address in the api.base_url property.
 */
package unnamed

import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import stubs.AccountServer

/**
 * One stubs/ account server per test JVM: ApiClient reads "api.base_url" once per class loader, and
 * the loader is shared across test classes. Call ensureStarted() before ApiClient is first used.
 */
object TestServer {
    /** The copy of stubs/accounts.properties that the server re-reads on every request. */
    val data = Paths.get("target/test-accounts.properties")

    @Synchronized
    fun ensureStarted() {
        // The property is both the output and the started flag, so later or concurrent calls under
        // the lock return without starting a second server.
        if (System.getProperty("api.base_url") == null) {
            // REPLACE_EXISTING overwrites data left by an earlier run, so each JVM starts from the
            // checked-in accounts.
            Files.copy(Paths.get("stubs/accounts.properties"), data, StandardCopyOption.REPLACE_EXISTING)
            System.setProperty("api.base_url", "http://127.0.0.1:${AccountServer.start(0, data).port()}/")
        }
    }
}
