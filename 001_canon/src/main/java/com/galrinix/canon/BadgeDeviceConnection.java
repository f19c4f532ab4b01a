/*
 * Owns one open USB badge reader. start opens the device, picks a pipe and hands its input stream
 * to a UsbPipeReader; stop asks that reader to end, waits for it, and closes the device. The
 * shared Stopping flag is the only signal this class sends to the reader. Both methods are
 * synchronized, so a stop cannot run in the middle of a start.
 */
package com.galrinix.canon;

import com.canon.meap.comm.usb.USBDevice;
import com.canon.meap.comm.usb.USBDisconnectedException;
import com.canon.meap.comm.usb.USBPipe;

import java.io.InputStream;

class BadgeDeviceConnection {
    private final USBDevice usbDevice;
    private final BadgeDriver badgeDriver;
    private final Sender sender;
    private final Logger logger;
    private UsbPipeReader usbPipeReader;
    /**
     * Volatile so the reader thread sees the write made by stop. The flag only goes from false to
     * true and is never reset, so once stop has run it stays true for the life of this object.
     */
    private final UsbPipeReader.Stopping stopping = new UsbPipeReader.Stopping() {
        volatile boolean value = false;

        @Override
        public boolean get() {
            return value;
        }

        @Override
        public void set() {
            value = true;
        }
    };
    private static final int TIMEOUT_PIPE = 160;
    /**
     * The constructor is private, so connections are built only through this factory, which
     * BadgeDriver takes as a constructor parameter.
     */
    static final Factory factory = BadgeDeviceConnection::new;

    interface Factory {
        BadgeDeviceConnection create(USBDevice usbDevice, BadgeDriver badgeDriver, Sender sender, Logger logger);
    }

    private BadgeDeviceConnection(USBDevice usbDevice, BadgeDriver badgeDriver, Sender sender, Logger logger) {
        this.usbDevice = usbDevice;
        this.badgeDriver = badgeDriver;
        this.sender = sender;
        this.logger = logger;
    }

    /**
     * Opens the device before searching its pipes. When no matching pipe is found or the reader
     * cannot be started, the device is closed again before the exception is thrown.
     */
    synchronized void start(UsbPipeReader.Factory usbPipeReaderFactory) throws Exception {
        logger.info("Starting BadgeDeviceConnection");

        usbDevice.open();

        // Look for an interrupt-type, inbound pipe
        USBPipe usbPipe = null;
        for (USBPipe pipe : usbDevice.getPipes()) {
            if (pipe.getTransferType() == 3 && pipe.getTransferDirection() == 1) {
                usbPipe = pipe;
                break;
            }
        }

        if (usbPipe == null) {
            usbDevice.close();
            throw new Exception("Could not find appropriate USB pipe");
        }

        // The caller drops a connection whose start threw, so the device is closed here.
        try {
            usbPipe.setTimeout(TIMEOUT_PIPE);

            InputStream inputStream = usbPipe.getInputStream();

            usbPipeReader = usbPipeReaderFactory.create(inputStream, badgeDriver, sender, stopping, logger);
            usbPipeReader.start();
        } catch (Exception e) {
            usbDevice.close();
            throw e;
        }

        logger.info("Done starting BadgeDeviceConnection");
    }

    synchronized void stop() {
        logger.info("Stopping BadgeDeviceConnection");

        // A null reader means start never got that far or stop already ran, so there is no thread
        // to wait for.
        if (usbPipeReader != null) {
            stopping.set();
            // Interrupts during join are swallowed and the join is retried, so stop returns only
            // after the reader thread has ended.
            while (true) {
                try {
                    usbPipeReader.join();
                    break;
                } catch (InterruptedException ignored) {
                }
            }
        }
        usbPipeReader = null;

        boolean isOpened;
        // An unplugged device reports this by throwing; it is treated as already closed and close
        // is skipped.
        try {
            isOpened = usbDevice.isOpened();
        } catch (USBDisconnectedException e) {
            isOpened = false;
        }

        if (isOpened) {
            usbDevice.close();
        }

        logger.info("Done stopping BadgeDeviceConnection");
    }
}
