package com.galrinix.canon;

import com.canon.meap.comm.usb.USBDevice;

/**
 * Accepts USB badge readers that type like a keyboard: a HID device with the boot keyboard
 * protocol, whose 8-byte key reports UsbPipeReader parses.
 */
class IsDeviceSupported {
    static final Factory factory = IsDeviceSupported::new;

    private static final int HID_INTERFACE_CLASS = 3;
    private static final int KEYBOARD_PROTOCOL = 1;

    private final USBDevice usbDevice;
    private final Logger logger;

    private IsDeviceSupported(USBDevice usbDevice, Logger logger) {
        this.usbDevice = usbDevice;
        this.logger = logger;
    }

    boolean check() {
        logger.debug("USB device interface class is " + usbDevice.getInterfaceClass() + ", protocol " + usbDevice.getInterfaceProtocol());
        return usbDevice.getInterfaceClass() == HID_INTERFACE_CLASS && usbDevice.getInterfaceProtocol() == KEYBOARD_PROTOCOL;
    }

    interface Factory {
        IsDeviceSupported create(USBDevice usbDevice, Logger logger);
    }
}
