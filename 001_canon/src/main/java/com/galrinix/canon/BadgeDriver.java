/*
 * Serves as the card driver and USB listener for badge readers. Attach and detach events arrive
 * through usbDeviceStatusNotify. On attach it loads the device, checks that it is supported,
 * starts a BadgeDeviceConnection and records it by file descriptor; on detach it stops that
 * connection and forgets it. The map of live connections is the state these paths share, and its
 * size is what isConnected reports. The card listener and config methods keep no state, and the
 * polling flag is only stored and returned.
 */
package com.galrinix.canon;

import com.canon.meap.comm.usb.USBDevice;
import com.canon.meap.comm.usb.USBServicesListener;
import com.canon.meap.service.login.iccard.sender.CardDriver;
import com.canon.meap.service.login.iccard.sender.CardEventListener;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

class BadgeDriver implements CardDriver, USBServicesListener {
    private final UsbDeviceLoader usbDeviceLoader;
    private final IsDeviceSupported.Factory isDeviceSupportedFactory;
    private final BadgeDeviceConnection.Factory badgeDeviceConnectionFactory;
    private final Logger logger;
    /**
     * Keyed by the file descriptor from the USB event, because a detach event carries only that
     * descriptor to find the connection to stop.
     */
    private final Map<Integer, BadgeDeviceConnection> badgeDeviceConnections = new HashMap<Integer, BadgeDeviceConnection>();
    private final Sender sender;
    private boolean polling;

    BadgeDriver(UsbDeviceLoader usbDeviceLoader, IsDeviceSupported.Factory isDeviceSupportedFactory, BadgeDeviceConnection.Factory badgeDeviceConnectionFactory, Sender sender, Logger logger) {
        this.usbDeviceLoader = usbDeviceLoader;
        this.isDeviceSupportedFactory = isDeviceSupportedFactory;
        this.badgeDeviceConnectionFactory = badgeDeviceConnectionFactory;
        this.sender = sender;
        this.logger = logger;
    }

    @Override
    public void addCardEventListener(CardEventListener cardEventListener) {
    }

    @Override
    public void removeCardEventListener(CardEventListener cardEventListener) {
    }

    @Override
    public boolean isConnected() {
        // Connected when at least one card reader is connected
        return badgeDeviceConnections.size() > 0;
    }

    @Override
    public boolean isConfigured() {
        return true;
    }

    @Override
    public void setPolling(boolean polling) {
        logger.debug("Setting polling value to " + polling);
        this.polling = polling;
    }

    @Override
    public boolean isPolling() {
        return this.polling;
    }

    @Override
    public void setConfig(InputStream inputStream) {
    }

    @Override
    public InputStream getConfig() {
        // A stream that reports end of data on the first read, so a caller reading the config sees
        // it as empty.
        return new InputStream() {
            @Override
            public int read() {
                return -1;
            }
        };
    }

    @Override
    public String getConfiguredType() {
        return "GalriNix Badge Scan";
    }

    @Override
    public boolean initConfig() {
        return true;
    }

    /**
     * Connects on event type 1 and disconnects on event type 0.
     */
    @Override
    public synchronized void usbDeviceStatusNotify(int eventType, int fileDescriptor) {
        // Synchronized, with connect and disconnect running inside it, so events for several
        // devices are handled one at a time and no two of them change the map at once. Other event
        // types are ignored.
        if (eventType == 1) {
            connect(fileDescriptor);
        } else if (eventType == 0) {
            disconnect(fileDescriptor);
        }
    }

    private void connect(int fileDescriptor) {
        logger.info("Attempting to connect a USB badge device");

        USBDevice usbDevice = usbDeviceLoader.load(fileDescriptor);
        if (usbDevice == null) {
            logger.error("USB device could not be detected");
            return;
        }

        // Each device gets its own support check built by the factory. An unsupported device is
        // left alone and never started here.
        if (!isDeviceSupportedFactory.create(usbDevice, logger).check()) {
            logger.info("USB device is not supported");
            return;
        }

        BadgeDeviceConnection badgeDeviceConnection = badgeDeviceConnectionFactory.create(usbDevice, this, sender, logger);
        // A connection whose start fails is not stored, so a later detach for that descriptor only
        // logs that no device was found.
        try {
            badgeDeviceConnection.start(UsbPipeReader.factory);
        } catch (Exception e) {
            logger.error("Could not connect to USB device", e);
            return;
        }

        badgeDeviceConnections.put(fileDescriptor, badgeDeviceConnection);
        logger.info("USB badge device connected.  Total devices is " + badgeDeviceConnections.size());
    }

    private void disconnect(int fileDescriptor) {
        logger.info("Attempting to disconnect a USB badge device");

        BadgeDeviceConnection badgeDeviceConnection = badgeDeviceConnections.get(fileDescriptor);
        if (badgeDeviceConnection == null) {
            logger.error("Could not find badge device to disconnect");
            return;
        }

        // The entry is removed even when stop throws, so a failed stop never leaves a stale
        // connection counted by isConnected.
        try {
            badgeDeviceConnection.stop();
        } catch (Exception e) {
            logger.error("Could not disconnect USB device", e);
        }

        badgeDeviceConnections.remove(fileDescriptor);
        logger.info("USB badge device disconnected.  Total devices is " + badgeDeviceConnections.size());
    }
}
