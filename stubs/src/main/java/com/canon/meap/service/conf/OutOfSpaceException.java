// Stand-in for the printer platform's API, which can't be had here: only what the bundle calls.
package com.canon.meap.service.conf;

public class OutOfSpaceException extends Exception {
    public OutOfSpaceException(String message, Throwable cause) {
        super(message, cause);
    }
}
