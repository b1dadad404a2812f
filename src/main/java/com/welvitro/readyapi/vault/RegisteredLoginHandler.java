/*
 * Holds one process-wide login handler in an AtomicReference, so a later registration replaces an
 * earlier one and any thread reads the latest.
 */
package com.welvitro.readyapi.vault;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The process-wide registration backing {@link InteractiveLoginHandler#register}.
 */
final class RegisteredLoginHandler {

    private static final AtomicReference<InteractiveLoginHandler> HANDLER = new AtomicReference<>();

    private RegisteredLoginHandler() {
    }

    static void set(InteractiveLoginHandler handler) {
        HANDLER.set(handler);
    }

    static InteractiveLoginHandler get() {
        return HANDLER.get();
    }
}
