// Stand-in for the printer platform's API, which can't be had here: only what the bundle calls.
package com.canon.meap.comm.usb;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The printer's USB ports: the devices plugged in, by file descriptor, and who hears of it.
 */
public class USBConnectedInfo {
    private static final List<USBServicesListener> listeners = new CopyOnWriteArrayList<USBServicesListener>();
    private static final Map<Integer, USBDevice> devices = new ConcurrentHashMap<Integer, USBDevice>();

    private USBConnectedInfo() {
    }

    public static boolean addUSBServicesListener(USBServicesListener listener) {
        return listeners.add(listener);
    }

    /**
     * Null for an unknown file descriptor.
     */
    public static USBDevice getUSBDev(int fileDescriptor) {
        return devices.get(fileDescriptor);
    }

    /**
     * Called by the printer when a device is plugged in.
     */
    public static void attach(int fileDescriptor, USBDevice usbDevice) {
        devices.put(fileDescriptor, usbDevice);
        notifyListeners(1, fileDescriptor);
    }

    /**
     * Called by the printer when a device is unplugged.
     */
    public static void detach(int fileDescriptor) {
        USBDevice usbDevice = devices.remove(fileDescriptor);
        if (usbDevice != null) {
            usbDevice.unplug();
            notifyListeners(0, fileDescriptor);
        }
    }

    private static void notifyListeners(int eventType, int fileDescriptor) {
        for (USBServicesListener listener : listeners) {
            listener.usbDeviceStatusNotify(eventType, fileDescriptor);
        }
    }
}
