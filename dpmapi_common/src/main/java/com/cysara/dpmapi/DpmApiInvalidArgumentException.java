/*
 * Raised at construction for a null Context, and later for refusals such as a missing policy file
 * or a removed trigger.
 */
package com.cysara.dpmapi;

/**
 * A null Context, or an argument, file path or trigger type that the dpm service refused.
 */
public class DpmApiInvalidArgumentException extends DpmApiException {
    public DpmApiInvalidArgumentException() {
        super();
    }

    public DpmApiInvalidArgumentException(String message) {
        super(message);
    }
}
