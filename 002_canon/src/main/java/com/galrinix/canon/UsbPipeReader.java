package com.galrinix.canon;

import com.canon.meap.comm.usb.USBDisconnectedException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads badge reports from a {@link com.canon.meap.comm.usb.USBPipe}.
 */
class UsbPipeReader extends Thread {
    /**
     * Creates pipe readers.
     * <br>
     * Since the reader runs a constant loop, the thread should be stopped once the
     * {@link #inputStream} is or soon to be closed.
     */
    static final Factory factory = UsbPipeReader::new;

    private static final int REPORT_SIZE = 8;
    private static final byte ENTER_KEY = 40;
    private static final int MAXIMUM_RAW_VALUE_SIZE = 131072;

    private final InputStream inputStream;
    private final BadgeDriver badgeDriver;
    private Sender sender;
    private final Logger logger;

    //raw card reader value is built as individual bytes are received within the bytes returned from reads
    private final List<Byte> rawValue = new ArrayList<>();

    private Stopping stopping;

    private UsbPipeReader(InputStream inputStream,
                          BadgeDriver badgeDriver,
                          Sender sender,
                          Stopping stopping,
                          Logger logger) {
        this.inputStream = inputStream;
        this.badgeDriver = badgeDriver;
        this.sender = sender;
        this.stopping = stopping;
        this.logger = logger;
    }

    @Override
    public void run() {
        //reads are made one whole report at a time
        byte[] report = new byte[REPORT_SIZE];

        while (!stopping.get()) {
            boolean reportRead = readReport(report);
            if (!reportRead) {
                continue;
            }
            if (badgeDriver.isPolling()) {
                //append the bytes into an array, until the enter key appears followed by 8 null bytes indicating the end of the transmission.
                for (byte b : report) { rawValue.add(b); }
                // send all of the collected bytes once the badge entry is complete
                if (shouldSend()) {
                    try {
                        // A copy is sent, so clearing rawValue afterwards does not change the data
                        // handed to the sender.
                        sender.sendAuthenticateBadge(new ArrayList<>(rawValue));
                    } catch (IOException e) {
                        logger.error("Could not send raw badge data", e);
                    }
                    // Cleared even when sending fails, so a failed entry is never merged into the
                    // next one.
                    rawValue.clear();
                    logger.info("Done sending raw badge data");
                }
                // Caps the buffer for input that never ends with the enter-then-release pattern,
                // so it cannot grow without bound.
                if (rawValue.size() > MAXIMUM_RAW_VALUE_SIZE) {
                    rawValue.clear();
                }
            } else {
                // Drops any partial entry while not polling, so stale bytes never prefix a later
                // badge.
                rawValue.clear();
            }
        }
    }

    private boolean readReport(byte[] report) {
        try {
            int bytesRead = inputStream.read(report);
            if (bytesRead == REPORT_SIZE) {
                return true;
            }
            if (bytesRead != 0) {
                logger.warning("Badge report data was not completely received");
            }
        } catch (USBDisconnectedException | IOException e) {
            // Read errors and disconnects count as no report; the loop keeps retrying until
            // stopping is set.
            return false;
        }
        return false;
    }

    private boolean shouldSend() {
        boolean isKeyUp = true;
        for (int j = 0; j < REPORT_SIZE; j++) {
            // Safe to index because shouldSend only runs right after a full 8-byte report is
            // appended, so the list always holds at least 8 bytes.
            if (rawValue.get(rawValue.size() - REPORT_SIZE + j) != 0) {
                isKeyUp = false;
                break;
            }
        }

        //card might not use enter, another key, or any key at all to terminate entry
        // but we assume it does
        boolean hasEnoughData = rawValue.size() >= REPORT_SIZE * 2;
        // Index size - 16 + 2 is the third byte of the report before the trailing all-zero one;
        // with 24 bytes collected it reads index 10. The size check short-circuits first, so the
        // index is never negative.
        boolean lastWasEnterKey = hasEnoughData
                && rawValue.get(rawValue.size() - REPORT_SIZE*2 + 2) == ENTER_KEY;

        return isKeyUp && hasEnoughData && lastWasEnterKey;
    }

    /**
     * Used for suspending/stopping the thread acting as pipe reader.
     */
    interface Stopping {
        boolean get();
        void set();
    }

    /**
     * Factory for creating pipe readers.
     */
    interface Factory {
        UsbPipeReader create(InputStream inputStream,
                                    BadgeDriver badgeDriver,
                                    Sender sender,
                                    Stopping stopping,
                                    Logger logger);
    }
}
