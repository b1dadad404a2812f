package com.welvitro.readyapi.vault.openbao;

import com.welvitro.readyapi.vault.ConfigField;
import com.welvitro.readyapi.vault.InteractiveLoginHandler;
import com.welvitro.readyapi.vault.InteractiveLoginRequest;
import com.welvitro.readyapi.vault.InteractiveLoginResult;
import com.welvitro.readyapi.vault.OidcCallback;
import com.welvitro.readyapi.vault.ServiceLoader;
import com.welvitro.readyapi.vault.SessionTTL;
import com.welvitro.readyapi.vault.VaultAuthenticationException;
import com.welvitro.readyapi.vault.VaultMode;
import com.welvitro.readyapi.vault.VaultProvider;
import com.welvitro.readyapi.vault.VaultProviderAuthMethod;
import com.welvitro.readyapi.vault.VaultProviderRenewable;
import com.welvitro.readyapi.vault.VaultSettingsSeam;

import io.github.jopenlibs.vault.Vault;
import io.github.jopenlibs.vault.VaultException;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Interactive OIDC sign-in against a vault OIDC auth mount. ReadyAPI
/// obtains the browser sign-in URL from the vault, hands it to the GUI
/// as an {@link InteractiveLoginRequest}, awaits the captured callback,
/// and finalises the login with the vault.
///
/// GUI-only: there is no headless path through a browser sign-in.
/// {@link #authenticate()} throws immediately when no
/// {@link InteractiveLoginHandler} is registered, so the failure is
/// explicit.
///
/// Renewals bound the session: once the vault returns a lease of zero
/// the {@link #renew} call fails and the user has to sign in again.
public class OidcAuthenticator extends AbstractOpenBaoProvider implements VaultProviderRenewable {

    static final String AUTH_METHOD = "oidc";

    /// Label of the auth method shown to the user.
    static final String AUTH_METHOD_LABEL = "OIDC";

    /// Config field key for the auth mount path.
    static final String MOUNT = "authMount";
    /// Config field key for the role to request.
    static final String ROLE = "role";
    /// Mount used when the field is left blank.
    static final String DEFAULT_MOUNT = "oidc";

    /// JVM system property naming the maximum interactive login wait,
    /// in seconds. A non-positive or non-numeric value falls back to
    /// {@link #DEFAULT_LOGIN_TIMEOUT}; values above
    /// {@link #MAX_LOGIN_TIMEOUT} are clamped.
    static final String LOGIN_TIMEOUT_PROPERTY = "readyapi.vault.oidc.loginTimeoutSeconds";

    /// The default wait for an interactive login, under
    /// {@link #MAX_LOGIN_TIMEOUT}.
    static final Duration DEFAULT_LOGIN_TIMEOUT = Duration.ofMinutes(5);

    /// Upper bound on the login wait, so it does not outlive the pending
    /// sign-in that the vault discards.
    static final Duration MAX_LOGIN_TIMEOUT = Duration.ofMinutes(9);

    /**
     * Both fields are typed in by the user. A blank mount becomes DEFAULT_MOUNT, and a blank role
     * becomes null.
     */
    static final List<ConfigField> AUTHENTICATION_INPUT = List.of(
            new ConfigField(MOUNT, "Auth mount path (default: oidc)",
                    ConfigField.FieldSource.MANUAL_INPUT),
            new ConfigField(ROLE, "Role (optional)",
                    ConfigField.FieldSource.MANUAL_INPUT));

    private static final Logger LOG = LoggerFactory.getLogger(OidcAuthenticator.class);

    /// Random bytes behind the per-login client nonce.
    private static final int CLIENT_NONCE_BYTES = 32;

    /**
     * One generator is shared by every login for its nonces.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String mount;
    private final String role;
    private final OpenBaoOidcClient client;
    /**
     * Empty when no handler is registered. authenticate() then fails before contacting the vault.
     */
    private final Optional<InteractiveLoginHandler> loginHandler;
    private final Duration loginTimeout;
    private String sessionToken;

    public OidcAuthenticator(String address, String namespace, String mount, String role) {
        this(address, namespace, mount, role, InteractiveLoginHandler.registered(),
                loginTimeoutFromSystemProperty());
    }

    /**
     * The handler, timeout and client can be supplied directly instead of coming from the registry
     * and the system property.
     */
    OidcAuthenticator(String address, String namespace, String mount, String role,
                      Optional<InteractiveLoginHandler> loginHandler, Duration loginTimeout) {
        // The client gets the normalised mount. Normalising again in the next constructor gives
        // the same result, because stripping an already stripped value changes nothing.
        this(address, namespace, mount, role, loginHandler, loginTimeout,
                new OpenBaoOidcClient(address, namespace, normaliseMount(mount)));
    }

    OidcAuthenticator(String address, String namespace, String mount, String role,
                      Optional<InteractiveLoginHandler> loginHandler, Duration loginTimeout,
                      OpenBaoOidcClient client) {
        super(address, namespace, VaultMode.GUI);
        this.mount = normaliseMount(mount);
        this.role = StringUtils.trimToNull(role);
        this.loginHandler = loginHandler;
        this.loginTimeout = loginTimeout;
        this.client = client;
    }

    public static class Factory implements ServiceLoader {

        @Override
        public VaultProviderAuthMethod authMethod() {
            return describe(OPENBAO, AUTH_METHOD, AUTH_METHOD_LABEL, AUTHENTICATION_INPUT,
                    VaultMode.GUI, true);
        }

        @Override
        public VaultProvider load(VaultSettingsSeam config) {
            return create(config.address(), config.namespace(), config.field(MOUNT), config.field(ROLE));
        }

        /// Overridden by the {@code hashicorp} subclass factory to produce a
        /// {@link HashicorpOidcAuthenticator}.
        protected OidcAuthenticator create(String address, String namespace, String mount, String role) {
            return new OidcAuthenticator(address, namespace, mount, role);
        }
    }

    @Override
    public SessionTTL authenticate() throws VaultAuthenticationException {
        // This fails before a nonce is made or any request reaches the vault.
        InteractiveLoginHandler handler = loginHandler
                .orElseThrow(() -> new VaultAuthenticationException(
                        "OIDC sign-in needs the ReadyAPI desktop application. For headless runs, configure the headless vault settings "
                                + "with a non-interactive authentication method, such as AppRole or Token."));
        // A new nonce is made for each attempt. The same value must go to both authUrl and
        // callback.
        String clientNonce = newClientNonce();
        // The same callback URI goes to the vault here and to the GUI in the request below.
        OpenBaoOidcClient.AuthUrl authUrl = client.authUrl(role, OidcCallback.REDIRECT_URI, clientNonce);
        InteractiveLoginRequest request = new InteractiveLoginRequest(address, role, authUrl.url(),
                OidcCallback.REDIRECT_URI, authUrl.state(), loginTimeout);
        // A browser code is exchanged through the vault callback using this attempt's nonce. A
        // pasted token is verified directly instead.
        return switch (handler.awaitLogin(request)) {
            case InteractiveLoginResult.AuthorizationCode code -> signIn(client.callback(
                    code.state(), code.code(), clientNonce));
            case InteractiveLoginResult.Token token -> signInWithToken(token.token());
        };
    }

    @Override
    public SessionTTL renew() throws VaultAuthenticationException {
        if (vault == null) {
            throw new VaultAuthenticationException("Not signed in");
        }
        long leaseDuration;
        try {
            // Renewal extends the current token in place; the client and sessionToken stay the
            // same.
            leaseDuration = vault.auth().renewSelf().getAuthLeaseDuration();
        } catch (VaultException e) {
            throw new VaultAuthenticationException(
                    "Could not renew the OIDC session: " + e.getMessage(), e);
        }
        // A non-positive lease is treated as the end of the session, so the caller must run
        // authenticate() again.
        if (leaseDuration <= 0) {
            // A zero lease means the token has reached the maximum TTL
            // it can ever have, so the user has to sign in again.
            throw new VaultAuthenticationException(
                    "The OIDC session reached its maximum TTL; sign in again.");
        }
        return new SessionTTL(leaseDuration);
    }

    @Override
    protected String sessionToken() {
        return sessionToken;
    }

    @Override
    public List<ConfigField> needs() {
        return AUTHENTICATION_INPUT;
    }

    private SessionTTL signIn(OpenBaoOidcClient.LoginToken token)
            throws VaultAuthenticationException {
        try {
            // The client is built before sessionToken is assigned, so a failed build leaves both
            // fields as they were.
            vault = Vault.create(baseConfig().token(token.token()).build());
            sessionToken = token.token();
            return new SessionTTL(token.leaseDurationSeconds());
        } catch (VaultException e) {
            throw new VaultAuthenticationException("OIDC sign-in failed: " + e.getMessage(), e);
        }
    }

    /// The code-less sign-in: a vault token typed or pasted into the
    /// dialog. Verified against the vault itself (`lookup-self`) before
    /// it replaces the current session.
    private SessionTTL signInWithToken(String token) throws VaultAuthenticationException {
        try {
            // A trial client is used here. The current session is replaced only after lookup-self
            // accepts the token, so a rejected token leaves the previous session in place.
            Vault candidate = Vault.create(baseConfig().token(token).build());
            // The remaining lifetime of the pasted token, in seconds, becomes the session TTL.
            long ttl = candidate.auth().lookupSelf().getTTL();
            vault = candidate;
            sessionToken = token;
            return new SessionTTL(ttl);
        } catch (VaultException e) {
            throw new VaultAuthenticationException(
                    "The pasted token was rejected by '" + address + "': " + e.getMessage(), e);
        }
    }

    /// Strips stray spaces and slashes from the mount the user
    /// typed. Blank input falls back to {@link #DEFAULT_MOUNT}.
    static String normaliseMount(String mount) {
        // Only leading and trailing spaces and slashes are removed. For example, " /auth/oidc/ "
        // becomes "auth/oidc", while "/" and null both become "oidc".
        String trimmed = StringUtils.strip(mount, " /");
        return StringUtils.isBlank(trimmed) ? DEFAULT_MOUNT : trimmed;
    }

    /// Reads {@link #LOGIN_TIMEOUT_PROPERTY} as a positive whole number
    /// of seconds. Blank, non-numeric, non-positive values fall back to
    /// {@link #DEFAULT_LOGIN_TIMEOUT}; values above
    /// {@link #MAX_LOGIN_TIMEOUT} are clamped.
    static Duration loginTimeoutFromSystemProperty() {
        String value = System.getProperty(LOGIN_TIMEOUT_PROPERTY);
        if (StringUtils.isBlank(value)) {
            return DEFAULT_LOGIN_TIMEOUT;
        }
        try {
            // For example, "120" gives 2 minutes and "600" is clamped to 9 minutes. A value that
            // overflows a long throws NumberFormatException and falls back to the default.
            Duration timeout = Duration.ofSeconds(Long.parseLong(value.trim()));
            if (timeout.isNegative() || timeout.isZero()) {
                LOG.debug("Ignoring {}={}: not positive; using {}",
                        LOGIN_TIMEOUT_PROPERTY, value, DEFAULT_LOGIN_TIMEOUT);
                return DEFAULT_LOGIN_TIMEOUT;
            }
            if (timeout.compareTo(MAX_LOGIN_TIMEOUT) > 0) {
                LOG.debug("Capping {}={} to {}, before the vault discards the pending sign-in",
                        LOGIN_TIMEOUT_PROPERTY, value, MAX_LOGIN_TIMEOUT);
                return MAX_LOGIN_TIMEOUT;
            }
            return timeout;
        } catch (NumberFormatException e) {
            LOG.debug("Ignoring {}={}: not a number; using {}",
                    LOGIN_TIMEOUT_PROPERTY, value, DEFAULT_LOGIN_TIMEOUT);
            return DEFAULT_LOGIN_TIMEOUT;
        }
    }

    /// Fresh randomness per login, base64url-encoded without padding.
    private static String newClientNonce() {
        // 32 bytes encode to 43 base64url characters without padding.
        byte[] nonce = new byte[CLIENT_NONCE_BYTES];
        RANDOM.nextBytes(nonce);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(nonce);
    }
}
