/*
 * Raised for a busy service answer; the tests see it for a service code of -2.
 */
package com.cysara.dpmapi;

/**
 * The dpm service answered DPM_RET_BUSY.
 */
public class DpmApiBusyException extends DpmApiException {
    public DpmApiBusyException() {
        super();
    }
}
