// Stand-in for the printer platform's API, which can't be had here: only what the bundle calls.
package com.canon.meap.comm.usb;

/**
 * A device on one of the printer's USB ports, with the class and protocol of its interface and
 * one interrupt pipe that brings its reports in.
 */
public class USBDevice {
    private final int interfaceClass;
    private final int interfaceProtocol;
    private final USBPipe pipe = new USBPipe(this);
    private volatile boolean opened;
    private volatile boolean unplugged;

    public USBDevice(int interfaceClass, int interfaceProtocol) {
        this.interfaceClass = interfaceClass;
        this.interfaceProtocol = interfaceProtocol;
    }

    public int getInterfaceClass() {
        return interfaceClass;
    }

    public int getInterfaceProtocol() {
        return interfaceProtocol;
    }

    public void open() {
        checkPlugged();
        opened = true;
    }

    public void close() {
        opened = false;
    }

    public boolean isOpened() {
        checkPlugged();
        return opened;
    }

    public USBPipe[] getPipes() {
        return new USBPipe[] {pipe};
    }

    /**
     * Called by the printer for each report that the device sends.
     */
    public void queueReport(byte[] report) {
        pipe.queue(report);
    }

    void unplug() {
        unplugged = true;
    }

    void checkPlugged() {
        if (unplugged) {
            throw new USBDisconnectedException("The USB device was unplugged");
        }
    }
}
