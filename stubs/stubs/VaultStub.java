/*
 * Stand-in for an OpenBao / HashiCorp Vault server. No such server can be had here, so this small
 * HTTP server does the real work of exactly the calls the library makes through vault-java-driver
 * and its own OIDC client: token lookup-self and renew-self, KV v1 and v2 reads (with namespaces),
 * AppRole unwrap and login, and the OIDC auth_url and callback. Its /idp/authorize page is a plain
 * stand-in for an identity provider's sign-in. It loads tokens, secrets and roles from a seed file
 * (stubs/vault-seed.json) and listens on 127.0.0.1 only.
 *
 * Run: mvn -q exec:java -Dexec.mainClass=stubs.VaultStub -Dexec.args="8200 stubs/vault-seed.json"
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.welvitro.readyapi.vault.VaultUtils;

public final class VaultStub extends StandInServer {

    private static final Pattern OIDC_PATH = Pattern.compile("/v1/auth/(.+)/oidc/(auth_url|callback)");

    /** A token: its policies, the TTL each renewal grants, its expiry and the latest expiry it may reach. */
    private static final class Token {
        final String id;
        final JsonArray policies;
        final long ttlMillis;
        final long maxExpiry;
        long expiry;

        Token(String id, JsonArray policies, long ttlSeconds, long maxTtlSeconds) {
            long now = System.currentTimeMillis();
            this.id = id;
            this.policies = policies;
            this.ttlMillis = ttlSeconds * 1000;
            this.maxExpiry = now + maxTtlSeconds * 1000;
            this.expiry = Math.min(now + ttlMillis, maxExpiry);
        }

        long remainingSeconds() {
            return Math.max(0, (expiry - System.currentTimeMillis()) / 1000);
        }
    }

    /** An OIDC sign-in between auth_url and callback. */
    private record PendingSignIn(JsonObject role, String redirectUri, String clientNonce) {
    }

    private final Map<String, Token> tokens = new HashMap<>();
    private final JsonObject secrets;
    private final JsonObject namespaces;
    private final JsonObject appRole;
    private final Set<String> wrappingTokens = new HashSet<>();
    private final JsonObject oidc;
    private final Map<String, PendingSignIn> pendingSignIns = new HashMap<>();
    /** The code the identity-provider page last issued, by the state of its sign-in. */
    private final Map<String, String> issuedCodes = new HashMap<>();

    private VaultStub(int port, JsonObject seed) throws IOException {
        super(port);
        for (JsonElement element : seed.getAsJsonArray("tokens")) {
            JsonObject token = element.getAsJsonObject();
            issue(token.get("id").getAsString(), token);
        }
        secrets = seed.getAsJsonObject("secrets");
        namespaces = seed.getAsJsonObject("namespaces");
        appRole = seed.getAsJsonObject("approle");
        appRole.getAsJsonArray("wrapping_tokens").forEach(t -> wrappingTokens.add(t.getAsString()));
        oidc = seed.getAsJsonObject("oidc");
        listen();
    }

    public static VaultStub start(int port, Path seedFile) throws IOException {
        return new VaultStub(port, readSeed(seedFile));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8200;
        Path seed = Path.of(args.length > 1 ? args[1] : "stubs/vault-seed.json");
        System.out.println("Vault stand-in listening on " + start(port, seed).address() + " (Ctrl-C stops it)");
    }

    private synchronized Token issue(String id, JsonObject ttls) {
        Token token = new Token(id, ttls.has("policies") ? ttls.getAsJsonArray("policies") : new JsonArray(),
                ttls.get("ttl").getAsLong(), ttls.get("max_ttl").getAsLong());
        tokens.put(id, token);
        return token;
    }

    @Override
    synchronized void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Matcher oidcPath = OIDC_PATH.matcher(path);
            if (path.equals("/v1/sys/wrapping/unwrap") && method.equals("POST")) {
                unwrap(exchange);
            } else if (path.equals("/v1/auth/approle/login") && method.equals("POST")) {
                appRoleLogin(exchange);
            } else if (oidcPath.matches() && oidcPath.group(2).equals("auth_url") && method.equals("POST")) {
                authUrl(exchange);
            } else if (oidcPath.matches() && method.equals("GET")) {
                callback(exchange);
            } else if (path.equals("/idp/authorize") && method.equals("GET")) {
                identityProviderSignIn(exchange);
            } else {
                Token token = tokens.get(exchange.getRequestHeaders().getFirst("X-Vault-Token"));
                if (token == null || token.remainingSeconds() <= 0) {
                    error(exchange, 403, "permission denied");
                } else if (path.equals("/v1/auth/token/lookup-self") && method.equals("GET")) {
                    lookupSelf(exchange, token);
                } else if (path.equals("/v1/auth/token/renew-self") && method.equals("POST")) {
                    renewSelf(exchange, token);
                } else if (method.equals("GET")) {
                    // Unlike Vault, the token's policies are never checked, so any live token
                    // reads any stored path. The path after /v1/ is looked up as a literal seed
                    // key, KV v2 data/ segment included.
                    readSecret(exchange, path.substring("/v1/".length()));
                } else {
                    error(exchange, 405, "unsupported operation");
                }
            }
        } catch (RuntimeException e) {
            error(exchange, 400, "bad request: " + e.getMessage());
        }
    }

    private void lookupSelf(HttpExchange exchange, Token token) throws IOException {
        JsonObject data = new JsonObject();
        data.addProperty("id", token.id);
        // Unlike Vault's random accessor, this one comes from the id's hash, so it is the same on
        // every lookup.
        data.addProperty("accessor", "accessor-" + token.id.hashCode());
        data.add("policies", token.policies);
        data.addProperty("ttl", token.remainingSeconds());
        data.addProperty("creation_ttl", token.ttlMillis / 1000);
        // renewable, display_name and path are fixed here, whereas Vault reports them per token,
        // so even an AppRole or OIDC token shows auth/token/create.
        data.addProperty("renewable", true);
        data.addProperty("display_name", "token");
        data.addProperty("path", "auth/token/create");
        reply(exchange, 200, envelope(data, JsonNull.INSTANCE));
    }

    /**
     * Any increment in the request body is ignored, unlike Vault, which takes it as the requested
     * TTL. Each renewal grants the token's own seeded ttl.
     */
    private void renewSelf(HttpExchange exchange, Token token) throws IOException {
        // Once a token has reached its maximum TTL, a renewal extends nothing and grants no lease.
        long now = System.currentTimeMillis();
        long lease = 0;
        if (token.expiry < token.maxExpiry) {
            token.expiry = Math.min(now + token.ttlMillis, token.maxExpiry);
            lease = (token.expiry - now) / 1000;
        }
        reply(exchange, 200, envelope(JsonNull.INSTANCE, auth(token, lease)));
    }

    private void readSecret(HttpExchange exchange, String path) throws IOException {
        String namespace = exchange.getRequestHeaders().getFirst("X-Vault-Namespace");
        JsonObject store = namespace == null ? secrets : namespaces.getAsJsonObject(namespace);
        JsonElement stored = store == null ? null : store.get(path);
        if (stored == null) {
            JsonObject body = new JsonObject();
            body.add("errors", new JsonArray());
            reply(exchange, 404, body);
        } else {
            reply(exchange, 200, envelope(stored, JsonNull.INSTANCE));
        }
    }

    private void unwrap(HttpExchange exchange) throws IOException {
        // A wrapping token answers once; it is used up by the unwrap.
        if (!wrappingTokens.remove(exchange.getRequestHeaders().getFirst("X-Vault-Token"))) {
            error(exchange, 400, "wrapping token is not valid or does not exist");
            return;
        }
        // Vault also accepts the wrapping token in a token body field, but this stub reads only
        // the header. Every wrapping token unwraps to the same seeded secret_id.
        JsonObject data = new JsonObject();
        data.add("secret_id", appRole.get("secret_id"));
        reply(exchange, 200, envelope(data, JsonNull.INSTANCE));
    }

    private void appRoleLogin(HttpExchange exchange) throws IOException {
        JsonObject body = body(exchange);
        if (!appRole.get("role_id").equals(body.get("role_id")) || !appRole.get("secret_id").equals(body.get("secret_id"))) {
            error(exchange, 400, "invalid role or secret ID");
            return;
        }
        Token token = issue("hvs." + UUID.randomUUID(), appRole);
        reply(exchange, 200, envelope(JsonNull.INSTANCE, auth(token, token.remainingSeconds())));
    }

    private void authUrl(HttpExchange exchange) throws IOException {
        JsonObject body = body(exchange);
        String roleName = body.has("role") ? body.get("role").getAsString() : oidc.get("default_role").getAsString();
        JsonObject role = oidc.getAsJsonObject("roles").getAsJsonObject(roleName);
        // Vault treats client_nonce as optional, but this stub requires it. A missing redirect_uri
        // or client_nonce gets the same role-not-found message.
        if (role == null || !body.has("redirect_uri") || !body.has("client_nonce")) {
            error(exchange, 400, "role \"" + roleName + "\" could not be found");
            return;
        }
        String state = UUID.randomUUID().toString();
        pendingSignIns.put(state, new PendingSignIn(role, body.get("redirect_uri").getAsString(),
                body.get("client_nonce").getAsString()));
        JsonObject data = new JsonObject();
        data.addProperty("auth_url", address() + "/idp/authorize?client_id=vault&state=" + state);
        reply(exchange, 200, envelope(data, JsonNull.INSTANCE));
    }

    /** The identity provider's sign-in, stood in for: it signs the user in at once and redirects back with a code. */
    private void identityProviderSignIn(HttpExchange exchange) throws IOException {
        String state = VaultUtils.queryParameters(exchange.getRequestURI().toString()).get("state");
        PendingSignIn pending = state == null ? null : pendingSignIns.get(state);
        if (pending == null) {
            error(exchange, 400, "unknown sign-in");
            return;
        }
        String code = UUID.randomUUID().toString();
        issuedCodes.put(state, code);
        exchange.getResponseHeaders().set("Location", pending.redirectUri() + "?code=" + code
                + "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(302, -1);
    }

    private void callback(HttpExchange exchange) throws IOException {
        Map<String, String> query = VaultUtils.queryParameters(exchange.getRequestURI().toString());
        PendingSignIn pending = pendingSignIns.get(query.get("state"));
        String code = issuedCodes.get(query.get("state"));
        // Only GET reaches here, though Vault also takes a form POST. The code is compared with
        // the one the sign-in page issued rather than exchanged with a provider.
        if (pending == null || code == null || !code.equals(query.get("code"))
                || !pending.clientNonce().equals(query.get("client_nonce"))) {
            error(exchange, 400, "invalid state, code or client nonce");
            return;
        }
        pendingSignIns.remove(query.get("state"));
        issuedCodes.remove(query.get("state"));
        Token token = issue("hvs." + UUID.randomUUID(), pending.role());
        reply(exchange, 200, envelope(JsonNull.INSTANCE, auth(token, token.remainingSeconds())));
    }

    private static JsonObject auth(Token token, long leaseSeconds) {
        JsonObject auth = new JsonObject();
        auth.addProperty("client_token", token.id);
        auth.addProperty("accessor", "accessor-" + token.id.hashCode());
        auth.add("policies", token.policies);
        auth.add("metadata", JsonNull.INSTANCE);
        auth.addProperty("lease_duration", leaseSeconds);
        auth.addProperty("renewable", true);
        return auth;
    }

    private static JsonObject envelope(JsonElement data, JsonElement auth) {
        JsonObject response = new JsonObject();
        response.addProperty("request_id", UUID.randomUUID().toString());
        response.addProperty("lease_id", "");
        response.addProperty("renewable", false);
        response.addProperty("lease_duration", 0);
        response.add("data", data);
        response.add("auth", auth);
        response.add("wrap_info", JsonNull.INSTANCE);
        response.add("warnings", JsonNull.INSTANCE);
        return response;
    }

    private static JsonObject body(HttpExchange exchange) {
        return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject body = new JsonObject();
        JsonArray errors = new JsonArray();
        errors.add(message);
        body.add("errors", errors);
        reply(exchange, status, body);
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        reply(exchange, status, "application/json", body);
    }
}
