/*
 * A thread that reads fixed 8-byte reports from a badge reader stream and collects their bytes
 * while the badge driver is polling. A scan counts as complete when the last report is all zeros
 * and the report before it has ENTER_KEY at index 2. The buffered bytes are then posted through
 * Sender and the buffer is cleared. The thread runs until its Stopping flag is set, which it does
 * itself at end of stream or on USB disconnect.
 */
package com.galrinix.canon;

import com.canon.meap.comm.usb.USBDisconnectedException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

class UsbPipeReader extends Thread {
	static final Factory factory = UsbPipeReader::new;

	private static final int REPORT_SIZE = 8;
	private static final byte ENTER_KEY = 0x28;
	private static final int MAXIMUM_RAW_VALUE_SIZE_IN_BYTES = 2048;

	private final InputStream inputStream;
	private final BadgeDriver badgeDriver;
	private final Sender sender;
	private final Logger logger;

	/**
	 * Only this reader thread touches the buffer, and it never holds more than 2048 bytes.
	 */
	private final List<Byte> rawValue = new ArrayList<>();

	private final UsbPipeReader.Stopping stopping;

	private UsbPipeReader(InputStream inputStream, BadgeDriver badgeDriver, Sender sender, UsbPipeReader.Stopping stopping, Logger logger) {
		this.inputStream = inputStream;
		this.badgeDriver = badgeDriver;
		this.sender = sender;
		this.stopping = stopping;
		this.logger = logger;
	}

	@Override
	public void run() {
		byte[] report = new byte[REPORT_SIZE];

		while (! stopping.get()) {
			// An IOException or a short read just retries with the next report.
			if (! readReport(report)) continue;

			if (badgeDriver.isPolling()) {
				for (byte b : report) rawValue.add(b);

				// Keep only the most recent MAXIMUM_RAW_VALUE_SIZE_IN_BYTES bytes
				if (rawValue.size() > MAXIMUM_RAW_VALUE_SIZE_IN_BYTES) {
					// Reports arrive 8 bytes at a time, so at 2056 bytes the first 8 (one whole
					// report) are dropped.
					final int endIndex = rawValue.size() - MAXIMUM_RAW_VALUE_SIZE_IN_BYTES;
					rawValue.subList(0, endIndex).clear();
				}

				if (shouldSend()) {
					try {
						// A copy is sent so the clear below cannot change the list being encoded.
						sender.sendAuthenticateBadge(new ArrayList<>(rawValue));
					} catch (IOException e) {
						logger.error("Could not send raw badge data", e);
					}
					// Cleared even when sending failed, so a failed scan is never resent.
					rawValue.clear();
					logger.info("Done sending raw badge data");
				}
			} else {
				// Reports arriving while polling is off are thrown away.
				rawValue.clear();
			}
		}
	}

	private boolean readReport(byte[] report) {
		int size;
		try {
			size = inputStream.read(report);
		} catch (USBDisconnectedException e) {
			size = -1; // An unplugged reader never reads again, as at end of stream
		} catch (IOException e) {
			return false;
		}
		// Short reads discard the report. Zero-length reads produce no warning, and end of stream
		// stops the reader.
		if (size == -1) {
			stopping.set();
			return false;
		} else if (size == REPORT_SIZE) {
			return true;
		} else {
			if (size != 0) {
				logger.warning("Badge report data was not completely received");
			}
			return false;
		}
	}

	private boolean shouldSend() {
		boolean isKeyUp = true;
		for (int i = 0; i < REPORT_SIZE; ++i) {
			// Safe to index because a full 8-byte report was just appended. For example, a 24-byte
			// buffer checks indexes 16 to 23 for zero and index 10 for ENTER_KEY.
			if (rawValue.get(rawValue.size() - REPORT_SIZE + i) != 0) {
				isKeyUp = false;
				break;
			}
		}

		boolean hasEnoughData = rawValue.size() >= REPORT_SIZE * 2;

		boolean lastWasEnterKey = false;
		if (hasEnoughData) {
			lastWasEnterKey = rawValue.get(rawValue.size() - REPORT_SIZE * 2 + 2) == ENTER_KEY;
		}

		return isKeyUp && hasEnoughData && lastWasEnterKey;
	}

	interface Stopping {
		boolean get();
		void set();
	}

	interface Factory {
		UsbPipeReader create(InputStream inputStream, BadgeDriver badgeDriver, Sender sender, UsbPipeReader.Stopping stopping, Logger logger);
	}
}
