/*
 * Raised when the feature property turns a feature off, and, in the tests, when no NSRM policy
 * version is loaded yet.
 */
package com.cysara.dpmapi;

/**
 * The feature is off in the feature property, or the dpm service does not support the request.
 */
public class DpmApiFeatureUnsupportedException extends DpmApiException {
    public DpmApiFeatureUnsupportedException() {
        super();
    }

    public DpmApiFeatureUnsupportedException(String message) {
        super(message);
    }
}
