// Stand-in for the printer platform's API, which can't be had here: only what the bundle calls.
package com.canon.meap.comm.usb;

public interface USBServicesListener {
    /**
     * Event type 1 when the device at the file descriptor is plugged in, 0 when it is unplugged.
     */
    void usbDeviceStatusNotify(int eventType, int fileDescriptor);
}
