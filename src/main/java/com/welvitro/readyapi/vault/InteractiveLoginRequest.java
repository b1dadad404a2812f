package com.welvitro.readyapi.vault;

import java.net.URI;
import java.time.Duration;

/**
 * Everything a {@link InteractiveLoginHandler} needs to start a sign-in: the vault this is for,
 * the role requested, the authorization URL the user opens, and the timeout.
 *
 * @param state the sign-in's {@code state} value
 */
public record InteractiveLoginRequest(String address,
                                      String role,
                                      URI authUrl,
                                      String redirectUri,
                                      String state,
                                      Duration timeout) {}
