/*
 * Checks that VaultExample.run hands unconfigured settings to a custom error handler found through
 * a ServiceLoader services file. The test writes that file into a temporary directory and makes a
 * child class loader over that directory the thread's context class loader for the run. Afterwards
 * it compares what the handler recorded in a static list with the expected project and path pairs.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welvitro.readyapi.vault.VaultErrorHandler;
import com.welvitro.readyapi.vault.VaultErrorHandlerProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VaultExampleTest {

    /**
     * Static because ServiceLoader creates RecordingProvider, not the test. It is never cleared,
     * so the final assertion counts on this test being its only writer.
     */
    static final List<String> REPORTED = new CopyOnWriteArrayList<>();

    /** A custom handler, registered through a services file only for this test. */
    public static class RecordingProvider implements VaultErrorHandlerProvider {
        @Override
        public VaultErrorHandler createVaultErrorHandler() {
            return new VaultErrorHandler() {
                @Override
                public void onNotConfigured(String projectName, String secretPath) {
                    REPORTED.add(projectName + ":" + secretPath);
                }

                @Override
                public void onAuthenticationFailure(String projectName, String providerType, Exception cause) {
                    REPORTED.add("authentication");
                }

                @Override
                public void onSecretFetchFailure(String projectName, String secretPath, Exception cause) {
                    REPORTED.add("fetch");
                }
            };
        }
    }

    @Test
    void customErrorHandlerHearsOfUnconfiguredSettings(@TempDir Path classes) throws Exception {
        Path services = classes.resolve("META-INF/services/" + VaultErrorHandlerProvider.class.getName());
        Files.createDirectories(services.getParent());
        // getName gives the binary name, example.VaultExampleTest$RecordingProvider, which is the
        // form a services file must list.
        Files.writeString(services, RecordingProvider.class.getName() + "\n");
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // With the test's own loader as parent, RecordingProvider still loads from the test
        // classpath, so the handler writes to the same REPORTED that the assertion reads.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes.toUri().toURL()}, previous)) {
            thread.setContextClassLoader(loader);
            int status = VaultExample.run(new String[] {"openbao", "token", " ", "demo", "secret/a", "secret/b"},
                    new ByteArrayInputStream(new byte[0]), new PrintStream(new ByteArrayOutputStream()));
            assertEquals(1, status);
        } finally {
            thread.setContextClassLoader(previous);
        }
        assertEquals(List.of("demo:secret/a", "demo:secret/b"), REPORTED);
    }
}
