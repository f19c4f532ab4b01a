// Stand-in for the printer platform's API, which can't be had here: only what the bundle calls.
package com.canon.meap.comm.usb;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An interrupt pipe into the printer. Each read returns one queued report, or 0 bytes when none
 * comes within the timeout.
 */
public class USBPipe {
    private final USBDevice usbDevice;
    private final BlockingQueue<byte[]> reports = new LinkedBlockingQueue<byte[]>();
    private volatile int timeout;

    USBPipe(USBDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    /**
     * 3, interrupt.
     */
    public int getTransferType() {
        return 3;
    }

    /**
     * 1, in.
     */
    public int getTransferDirection() {
        return 1;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                usbDevice.checkPlugged();
                byte[] report;
                try {
                    report = reports.poll(timeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                if (report == null) {
                    return 0;
                }
                int size = Math.min(length, report.length);
                System.arraycopy(report, 0, buffer, offset, size);
                return size;
            }

            @Override
            public int read() throws IOException {
                throw new IOException("Reports are read whole");
            }
        };
    }

    void queue(byte[] report) {
        reports.add(report);
    }
}
