/*
 * Example program doing the host application's part: the desktop application that loads this
 * library is not part of this repository. It lists the provider / auth-method pairs, or builds vault
 * settings from its arguments, signs in through VaultSessionStore and resolves secret paths,
 * reporting failures to a VaultErrorHandler as the host would.
 *
 * Run (after mvn -B verify): mvn -q exec:java -Dexec.args="<provider> <method> <address> [namespace=..] [key=value..] <project> <path>..."
 */
package example;

import com.welvitro.readyapi.vault.ConfigField;
import com.welvitro.readyapi.vault.InteractiveLoginHandler;
import com.welvitro.readyapi.vault.InteractiveLoginResult;
import com.welvitro.readyapi.vault.LoggingVaultErrorHandler;
import com.welvitro.readyapi.vault.OidcCallback;
import com.welvitro.readyapi.vault.ServiceLoader;
import com.welvitro.readyapi.vault.VaultAuthenticationException;
import com.welvitro.readyapi.vault.VaultErrorHandler;
import com.welvitro.readyapi.vault.VaultErrorHandlerProvider;
import com.welvitro.readyapi.vault.VaultException;
import com.welvitro.readyapi.vault.VaultMode;
import com.welvitro.readyapi.vault.VaultProviderAuthMethod;
import com.welvitro.readyapi.vault.VaultSessionStore;
import com.welvitro.readyapi.vault.VaultSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class VaultExample {

    private VaultExample() {
    }

    public static void main(String[] args) {
        System.exit(run(args, System.in, System.out));
    }

    /** Runs the example; returns the exit status, non-zero when a secret path was not resolved. */
    static int run(String[] args, InputStream in, PrintStream out) {
        // With no arguments the program only lists the provider / auth-method pairs and exits with
        // 0, without reading input or signing in.
        if (args.length == 0) {
            listAuthMethods(out);
            return 0;
        }
        // Arguments 0 to 2 are provider, method and address, so options start at index 3 and run
        // until the first argument without '='. For "p m addr namespace=ns key=v proj db/pass",
        // the loop stops with next at 5, giving project "proj" and paths [db/pass].
        int next = 3;
        String namespace = null;
        Map<String, String> fields = new HashMap<>();
        for (; next < args.length && args[next].contains("="); next++) {
            // The split limit of 2 keeps later '=' signs in the value, so "k=a=b" stores key "k"
            // with value "a=b".
            String[] field = args[next].split("=", 2);
            if (field[0].equals("namespace")) {
                namespace = field[1];
            } else {
                fields.put(field[0], field[1]);
            }
        }
        // A project and at least one path must follow the options. With fewer than five arguments
        // this check always fails, and the program prints usage and returns 2.
        if (next + 2 > args.length) {
            out.println("Usage: <provider> <method> <address> [namespace=..] [key=value..] <project> <path>...");
            return 2;
        }
        VaultSettings settings = new VaultSettings(args[0], args[1], args[2], namespace, fields);
        String project = args[next];
        List<String> paths = Arrays.asList(args).subList(next + 1, args.length);

        // The JDK's java.util.ServiceLoader is written out in full because the imported
        // ServiceLoader is the library's own class. The first provider found supplies the handler,
        // and LoggingVaultErrorHandler is used when none is found.
        VaultErrorHandler errorHandler = java.util.ServiceLoader.load(VaultErrorHandlerProvider.class).findFirst()
                .map(VaultErrorHandlerProvider::createVaultErrorHandler)
                .orElseGet(LoggingVaultErrorHandler::new);
        BufferedReader console = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        // The prompt is registered before the session is ensured below. It prints the sign-in URL
        // and reads one line. A line recognised as a callback is parsed against the request's
        // state, and any other line becomes a token with its surrounding whitespace stripped.
        InteractiveLoginHandler.register(request -> {
            out.println("Sign in at: " + request.authUrl());
            out.println("Then paste the link you were sent back to (or a vault token):");
            String line = readLine(console);
            // End of input gives no line, so the sign-in fails instead of continuing without an
            // answer.
            if (line == null) {
                throw new VaultAuthenticationException("No answer to the sign-in prompt");
            }
            return OidcCallback.isCallback(line) ? OidcCallback.parse(line, request.state())
                    : new InteractiveLoginResult.Token(line.strip());
        });

        // Incomplete settings report each path as not configured and return 1 without touching the
        // session store.
        if (!settings.isConfigured()) {
            paths.forEach(path -> errorHandler.onNotConfigured(project, path));
            return 1;
        }
        VaultSessionStore store = VaultSessionStore.getInstance();
        String sessionKey = settings.sessionKey(project);
        try {
            store.ensureSessionForLookup(sessionKey, project, settings);
        } catch (VaultException e) {
            errorHandler.onAuthenticationFailure(project, settings.providerType(), e);
            return 1;
        }
        // A failing path sets the status to 1 but does not stop the loop, so every path is still
        // tried.
        int status = 0;
        for (String path : paths) {
            try {
                // The second argument joins the session key and the path, so key "k" with path
                // "db/pass" gives "k/db/pass".
                String value = store.resolveSecret(sessionKey, sessionKey + "/" + path, path);
                // A missing value is turned into a VaultException so that it reaches the same
                // failure handler as other errors.
                if (value == null) {
                    throw new VaultException("No value for '%s'".formatted(path));
                }
                out.println(path + " = " + value);
            } catch (VaultException e) {
                errorHandler.onSecretFetchFailure(project, path, e);
                status = 1;
            }
        }
        return status;
    }

    private static String readLine(BufferedReader console) {
        try {
            return console.readLine();
        } catch (IOException e) {
            // A read error leaves the prompt as an unchecked exception.
            throw new UncheckedIOException(e);
        }
    }

    private static void listAuthMethods(PrintStream out) {
        for (VaultProviderAuthMethod method : ServiceLoader.authMethodsSelectableIn(VaultMode.GUI)) {
            // Pairs whose mode is not HEADLESS are marked "[not headless]" after their labels.
            out.printf("%s %s  (%s / %s)%s  address: %s%n", method.providerType(), method.authMethod(),
                    method.providerLabel(), method.authMethodLabel().strip(),
                    method.mode() == VaultMode.HEADLESS ? "" : "  [not headless]", method.addressLabel());
            for (ConfigField field : method.fields()) {
                String typed = field.isEditable() ? "typed in" : "";
                String env = field.readsEnvironment() ? "from environment variable " + field.envVar() : "";
                // The last column shows "typed in", the environment variable, both joined by ", or
                // ", or nothing when neither applies.
                out.printf("    %s  \"%s\"  %s%n", field.key(), field.label(),
                        typed.isEmpty() || env.isEmpty() ? typed + env : typed + ", or " + env);
            }
        }
    }
}
