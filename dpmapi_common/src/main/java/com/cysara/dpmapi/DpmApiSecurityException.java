/*
 * Raised per call from the Context's current flags, or when DpmApi has no Context.
 */
package com.cysara.dpmapi;

/**
 * The calling app is neither a system app nor an updated system app.
 */
public class DpmApiSecurityException extends DpmApiException {
    public DpmApiSecurityException(String message) {
        super(message);
    }
}
