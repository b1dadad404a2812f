/*
 * Talks to an OpenBao OIDC auth mount over HTTP in two steps. authUrl posts the redirect URI and a
 * client nonce, then returns the provider sign-in URL with the state taken from its query.
 * callback sends that state, the provider's code and the same nonce, and returns the issued token
 * with its lease. Both build their request through request(), which adds the namespace header when
 * one is set. Both pass it to send(), which needs HTTP 200 and a JSON object under the named
 * member. Every failure, whether the network, the status or the body shape, surfaces as
 * VaultAuthenticationException.
 */
package com.welvitro.readyapi.vault.openbao;

import com.welvitro.readyapi.vault.VaultAuthenticationException;
import com.welvitro.readyapi.vault.VaultUtils;

import io.github.jopenlibs.vault.json.Json;
import io.github.jopenlibs.vault.json.JsonObject;
import io.github.jopenlibs.vault.json.JsonValue;

import java.io.IOException;
import java.net.Authenticator;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Minimal client for OpenBao's OIDC callback auth method. Drives the /auth_url and /callback
 * endpoints directly over {@code java.net.http}.
 */
class OpenBaoOidcClient {

    private static final Logger LOG = LoggerFactory.getLogger(OpenBaoOidcClient.class);

    /**
     * Used both as the per-request timeout and as the connect timeout of each HttpClient.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    private static final String NAMESPACE_HEADER = "X-Vault-Namespace";

    private final String address;
    private final String namespace;
    private final String mount;

    OpenBaoOidcClient(String address, String namespace, String mount) {
        this.address = StringUtils.removeEnd(address, "/");
        this.namespace = namespace;
        this.mount = mount;
    }

    /** A browser-driven authUrl: where to send the user, and the opaque state correlating the callback. */
    record AuthUrl(URI url, String state) {
    }

    /** A session minted by the callback. {@code toString} deliberately omits the token value. */
    record LoginToken(String token, long leaseDurationSeconds) {

        @Override
        public String toString() {
            return "LoginToken[leaseDurationSeconds=" + leaseDurationSeconds + "]";
        }
    }

    /** {@code POST /auth_url} — asks the vault for the provider sign-in URL. A blank role is not sent, so
     * the vault applies its own default role for the mount. */
    AuthUrl authUrl(String role, String redirectUri, String clientNonce) throws VaultAuthenticationException {
        JsonObject body = Json.object()
                .add("redirect_uri", redirectUri)
                .add("client_nonce", clientNonce);
        if (StringUtils.isNotBlank(role)) {
            body.add("role", role);
        }

        HttpRequest request = request("auth_url", "")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .header("Content-Type", "application/json")
                .build();

        // send has already rejected any non-200 status or a body without a "data" object; here
        // only the auth_url string is checked.
        JsonObject data = send(request, "data");
        String authUrl = stringOrNull(data, "auth_url");
        if (StringUtils.isBlank(authUrl)) {
            throw new VaultAuthenticationException("The vault returned no sign-in URL."
                    + " Check that role '%s' exists on mount '%s'.".formatted(StringUtils.defaultIfBlank(role, "(default)"), mount));
        }

        try {
            URI url = new URI(authUrl);
            // The caller keeps this state so it can pass it back to callback together with the
            // provider's code.
            String state = VaultUtils.queryParameters(authUrl).get("state");
            if (StringUtils.isBlank(state)) {
                // Thrown inside the try, but it is not a URISyntaxException, so it propagates
                // unchanged.
                throw new VaultAuthenticationException("The vault returned a sign-in URL without a state parameter.");
            }
            return new AuthUrl(url, state);
        } catch (URISyntaxException e) {
            throw new VaultAuthenticationException("The vault returned an invalid sign-in URL: " + e.getMessage(), e);
        }
    }

    /** {@code GET /callback} — exchanges the provider callback parameters for a token. The nonce must be the
     * one sent to {@code /auth_url}. */
    LoginToken callback(String state, String code, String clientNonce) throws VaultAuthenticationException {
        // A LinkedHashMap keeps the query order fixed as state, code, client_nonce.
        Map<String, String> query = new LinkedHashMap<>();
        query.put("state", state);
        query.put("code", code);
        query.put("client_nonce", clientNonce);

        HttpRequest request = request("callback", "?" + queryString(query)).GET().build();

        JsonObject auth = send(request, "auth");
        String token = stringOrNull(auth, "client_token");
        if (StringUtils.isBlank(token)) {
            throw new VaultAuthenticationException("The vault returned no token for the sign-in.");
        }

        // Reject tokens without a positive lease_duration.
        JsonValue lease = auth.get("lease_duration");
        // An absent, non-numeric, zero or negative lease_duration is rejected; when the field is
        // absent the message shows "null".
        if (lease == null || !lease.isNumber() || lease.asLong() <= 0) {
            throw new VaultAuthenticationException("The vault returned a token without a positive lease_duration: " + lease);
        }
        return new LoginToken(token, lease.asLong());
    }

    private HttpRequest.Builder request(String endpoint, String query) throws VaultAuthenticationException {
        HttpRequest.Builder builder;
        try {
            builder = HttpRequest.newBuilder(new URI(address + "/v1/auth/" + mount + "/oidc/" + endpoint + query))
                    .timeout(TIMEOUT);
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new VaultAuthenticationException("Invalid vault address '%s': %s".formatted(address, e.getMessage()), e);
        }

        // The namespace header is added only when the namespace is non-blank, so a blank namespace
        // sends no header at all.
        if (StringUtils.isNotBlank(namespace)) {
            builder.header(NAMESPACE_HEADER, namespace);
        }
        return builder;
    }

    private static String queryString(Map<String, String> parameters) {
        return parameters.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)
                        + "=" + URLEncoder.encode(StringUtils.defaultIfEmpty(e.getValue(), ""), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    private JsonObject send(HttpRequest request, String member) throws VaultAuthenticationException {
        HttpResponse<String> response;
        // A fresh client is built for each request and closed by try-with-resources once the
        // response body has been read.
        try (HttpClient http = newHttpClient()) {
            response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new VaultAuthenticationException("Could not reach the vault at '%s': %s".formatted(address, e.getMessage()), e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers up the stack can still
            // see the interruption.
            Thread.currentThread().interrupt();
            throw new VaultAuthenticationException("Interrupted while contacting the vault at '%s'".formatted(address), e);
        }

        String body = response.body();
        // Only status 200 counts as success; any other code, including other 2xx codes, becomes a
        // failure carrying the vault's error text.
        if (response.statusCode() != 200) {
            throw new VaultAuthenticationException("OIDC sign-in failed (HTTP %d): %s".formatted(response.statusCode(), errorsOf(body)));
        }

        JsonObject object = objectMember(body, member);
        if (object == null) {
            // The body is cut to 200 characters so that a large unexpected reply does not flood
            // the message.
            throw new VaultAuthenticationException("Unexpected response from the vault: " + StringUtils.abbreviate(body, 200));
        }
        return object;
    }

    /** A client wired to the JVM's default proxy selector and authenticator. */
    private static HttpClient newHttpClient() {
        HttpClient.Builder builder = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT);

        // getDefault can return null, so the proxy is set only when one exists.
        ProxySelector proxySelector = ProxySelector.getDefault();
        if (proxySelector != null) {
            builder.proxy(proxySelector);
        }

        Authenticator authenticator = Authenticator.getDefault();
        if (authenticator != null) {
            builder.authenticator(authenticator);
        }

        return builder.build();
    }

    /** Parses {@code body}, returning the {@code member} object, or {@code null} when the body is not JSON
     * or the member is absent. */
    private static JsonObject objectMember(String body, String member) {
        try {
            // asObject throws on a body that is a JSON array or scalar; that error is caught below
            // and turned into null.
            JsonValue value = Json.parse(body).asObject().get(member);
            return value != null && value.isObject() ? value.asObject() : null;
        } catch (RuntimeException e) {
            LOG.debug("Vault response is not a JSON object with '{}'", member, e);
            return null;
        }
    }

    /** Extracts Vault's {@code errors} array for a useful failure message, falling back to the raw body. */
    private static String errorsOf(String body) {
        try {
            JsonValue errors = Json.parse(body).asObject().get("errors");
            if (errors != null && errors.isArray()) {
                List<String> messages = new ArrayList<>();
                // Non-string entries are rendered as JSON text. For example, ["permission denied",
                // 5] becomes "permission denied; 5", and an empty array yields "".
                errors.asArray().forEach(e -> messages.add(e.isString() ? e.asString() : e.toString()));
                return String.join("; ", messages);
            }
        } catch (RuntimeException e) {
            LOG.debug("Vault error response is not JSON", e);
        }
        // Reached when the body is not JSON or has no errors array.
        return StringUtils.abbreviate(body, 200);
    }

    private static String stringOrNull(JsonObject object, String name) {
        JsonValue value = object.get(name);
        // A value that is present but not a string, such as a number, also yields null, which the
        // callers treat as blank.
        return value != null && value.isString() ? value.asString() : null;
    }
}
