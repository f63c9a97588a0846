/*
 * JUnit rule that starts the Python stub server before the test class, waits until its port
 * accepts a connection, and stops the process after.
 */
package com.rensalia.straykidsmypace;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import org.junit.rules.ExternalResource;

/** Starts stubs/media_server.py on 127.0.0.1:8765 for a test class and stops it after. */
public class StubServer extends ExternalResource {
    public static final String BASE = "http://127.0.0.1:8765";
    private Process process;

    @Override
    protected void before() throws Exception {
        // Output is merged and discarded so an unread pipe cannot fill up and block the server.
        process = new ProcessBuilder("python3", new File("stubs/media_server.py").getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Up to 100 attempts 100 ms apart, about ten seconds, before giving up.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", 8765)) {
                return;
            } catch (IOException notYet) {
                if (!process.isAlive())  throw new IllegalStateException("media server did not start");
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("media server did not answer");
    }

    @Override
    protected void after() {
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
