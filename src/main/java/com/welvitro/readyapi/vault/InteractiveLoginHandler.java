package com.welvitro.readyapi.vault;

import java.util.Optional;

/**
 * Performs the step the library cannot take for itself: waiting for a human to sign in.
 *
 * <p>An addon that performs an interactive sign-in implements this and registers the handler with
 * {@link #register}.
 */
public interface InteractiveLoginHandler {

    /** Makes {@code handler} the one used when {@link #awaitLogin} is called. */
    static void register(InteractiveLoginHandler handler) {
        // A later registration replaces the earlier one. Registering null clears it, so
        // registered() becomes empty again.
        RegisteredLoginHandler.set(handler);
    }

    /** The registered handler, if one has been registered. */
    static Optional<InteractiveLoginHandler> registered() {
        // This stays empty until register has been called with a non-null handler.
        return Optional.ofNullable(RegisteredLoginHandler.get());
    }

    /**
     * Blocks until the sign-in the caller started is answered, or the timeout elapses.
     */
    InteractiveLoginResult awaitLogin(InteractiveLoginRequest request) throws VaultAuthenticationException;

    /**
     * Whether this handler can actually wait for the answer. Defaults to {@code true}.
     */
    default boolean canWaitForSignIn() {
        return true;
    }

}
