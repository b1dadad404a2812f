package com.welvitro.readyapi.vault;

/**
 * Material from a completed sign-in: either a {@link Token} or an {@link AuthorizationCode}.
 */
public sealed interface InteractiveLoginResult {

    /** A token; its value is kept out of {@link #toString()}. */
    record Token(String token) implements InteractiveLoginResult {
        @Override
        public String toString() {
            // This keeps the secret out of logs and messages built from toString.
            return "Token[***]";
        }
    }

    /** An authorization code, to be exchanged for a token. */
    record AuthorizationCode(String code, String state) implements InteractiveLoginResult {
        @Override
        public String toString() {
            // Only the state is shown here; the code is never printed.
            return "AuthorizationCode[state=" + state + "]";
        }
    }
}
