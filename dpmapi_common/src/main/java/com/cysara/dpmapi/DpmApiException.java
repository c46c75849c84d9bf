/*
 * Checked root of DpmApi's errors, so one catch covers busy, unsupported, invalid-argument and
 * security failures.
 */
package com.cysara.dpmapi;

/**
 * Base of every exception that DpmApi throws; its public methods declare only this one.
 */
public class DpmApiException extends Exception {
    public DpmApiException() {
        super();
    }

    public DpmApiException(String message) {
        super(message);
    }
}
