package com.welvitro.readyapi.vault;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * The {@code readyapi://vault/oidc/callback} link of the vault's OIDC sign-in: recognizing it
 * and reading its query parameters.
 */
public final class OidcCallback {

    private static final String CODE = "code";

    private static final String STATE = "state";

    private static final String ERROR = "error";

    private static final String ERROR_DESCRIPTION = "error_description";

    /** The one redirect the provider sends users back to. */
    public static final String REDIRECT_URI = "readyapi://vault/oidc/callback";

    private OidcCallback() {
    }

    /** Whether {@code uri} is an OIDC callback link at all. */
    public static boolean isCallback(String uri) {
        var value = strip(uri);
        return value.equals(REDIRECT_URI) || value.startsWith(REDIRECT_URI + "?");
    }

    /** The {@code state} carried by a link, or empty for anything else. */
    public static Optional<String> state(String uri) {
        // A callback with no state parameter also yields empty. This does not check the state
        // against any sign-in.
        return isCallback(uri) ? Optional.ofNullable(VaultUtils.queryParameters(strip(uri)).get(STATE))
                : Optional.empty();
    }

    /**
     * Parses an OIDC callback, returning the authorization code - validated against the sign-in
     * that asked for it.
     *
     * @throws VaultAuthenticationException if {@code uri} is not a callback, if the provider
     *                                      redirected with an error, if its {@code state} does not
     *                                      match {@code expectedState}, or if no code came with it
     */
    public static InteractiveLoginResult.AuthorizationCode parse(String uri, String expectedState)
            throws VaultAuthenticationException {
        if (!isCallback(uri)) {
            throw new VaultAuthenticationException(
                    "Not a vault sign-in callback; it must start with " + REDIRECT_URI);
        }
        Map<String, String> query = VaultUtils.queryParameters(strip(uri));
        String error = query.get(ERROR);
        // The error is checked before the state, so the provider's rejection is reported even when
        // the state is missing or belongs to another sign-in.
        if (StringUtils.isNotBlank(error)) {
            String description = query.get(ERROR_DESCRIPTION);
            throw new VaultAuthenticationException("The identity provider rejected the sign-in: "
                    + (StringUtils.isBlank(description) ? error : error + " (" + description + ")"));
        }
        String state = query.get(STATE);
        // An empty expected state rejects every callback. The comparison is exact and
        // case-sensitive.
        if (StringUtils.isEmpty(expectedState) || !expectedState.equals(state)) {
            throw new VaultAuthenticationException("The callback belongs to a different sign-in. Sign in again.");
        }
        String code = query.get(CODE);
        // The code is checked last, so a callback for another sign-in is reported as a mismatch
        // rather than as missing a code.
        if (StringUtils.isBlank(code)) {
            throw new VaultAuthenticationException("The callback has no authorization code.");
        }
        return new InteractiveLoginResult.AuthorizationCode(code, state);
    }

    /** Trims whitespace and quotes around a pasted link; {@code null} becomes empty. */
    private static String strip(String uri) {
        return StringUtils.strip(Objects.toString(uri, ""), " \t\r\n\"");
    }
}
