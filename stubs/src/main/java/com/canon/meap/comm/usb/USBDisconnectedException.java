// Stand-in for the printer platform's API, which can't be had here: only what the bundle calls.
package com.canon.meap.comm.usb;

public class USBDisconnectedException extends RuntimeException {
    public USBDisconnectedException(String message) {
        super(message);
    }
}
