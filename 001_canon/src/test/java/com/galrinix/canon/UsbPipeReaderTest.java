/*
 * Drives UsbPipeReader with scripted streams and checks what it posts to /authenticate/badge. Each
 * step of read() is either a byte array returned by one read or a Boolean passed to setPolling.
 * When the steps run out, the stream sets stopping and the reader thread ends. The tests cover
 * ending on unplug or end of stream and dropping reports from before polling starts. They also
 * cover dropping short reads, ending a scan only on Enter followed by a key-up, and keeping only
 * the newest 2048 bytes.
 */
package com.galrinix.canon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.canon.meap.comm.usb.USBDisconnectedException;

import java.io.InputStream;
import java.net.URL;

import org.junit.jupiter.api.Test;

class UsbPipeReaderTest {
	/**
	 * An all-zero boot keyboard report means no key is pressed.
	 */
	private static final byte[] KEY_UP = new byte[8];
	private static final String KEY_UP_HEX = "0000000000000000";

	private static byte[] key(int usage) {
		// Boot keyboard report with the usage in byte 2. key(0x1E) is 00 00 1E 00 00 00 00 00.
		return new byte[] {0, 0, (byte) usage, 0, 0, 0, 0, 0};
	}

	private static String keyHex(String usage) {
		// Hex form of key(). keyHex("1E") is "00001E0000000000".
		return "0000" + usage + "0000000000";
	}

	private static UsbPipeReader.Stopping stopping() {
		// A one-element array lets the anonymous class change the flag that get() reports.
		final boolean[] stopped = {false};
		return new UsbPipeReader.Stopping() {
			@Override
			public boolean get() {
				return stopped[0];
			}

			@Override
			public void set() {
				stopped[0] = true;
			}
		};
	}

	/**
	 * Runs a reader over the steps, each a read that returns those bytes, or a polling setting of
	 * the driver. Returns the service host that received the scans.
	 */
	private static TestServiceHost read(Object... steps) throws Exception {
		TestServiceHost serviceHost = new TestServiceHost();
		Logger logger = new Logger();
		ConnectionFactory connectionFactory = new ConnectionFactory(logger);
		connectionFactory.setBaseUrl(new URL(serviceHost.url()));
		final BadgeDriver badgeDriver = new BadgeDriver(null, null, null, null, logger);
		final UsbPipeReader.Stopping stopping = stopping();
		InputStream inputStream = new InputStream() {
			int next = 0;

			@Override
			public int read(byte[] buffer, int offset, int length) {
				// Once every step is used, the stream sets stopping and returns 0 bytes, so the
				// reader's loop ends and join returns.
				if (next == steps.length) {
					stopping.set();
					return 0;
				}
				Object step = steps[next++];
				if (step instanceof Boolean) {
					// Boolean steps change polling between reads and deliver no bytes.
					badgeDriver.setPolling((Boolean) step);
					return 0;
				}
				byte[] bytes = (byte[]) step;
				System.arraycopy(bytes, 0, buffer, offset, bytes.length);
				return bytes.length;
			}

			@Override
			public int read() {
				// Single-byte reads throw, so the test holds only while the reader uses the
				// buffered read.
				throw new UnsupportedOperationException();
			}
		};

		UsbPipeReader reader = UsbPipeReader.factory.create(inputStream, badgeDriver, Sender.factory.create(connectionFactory, logger), stopping, logger);
		reader.start();
		reader.join();
		return serviceHost;
	}

	@Test
	void theReaderEndsWhenItsDeviceIsUnpluggedOrItsStreamEnds() throws Exception {
		for (final boolean unplugged : new boolean[] {true, false}) {
			InputStream inputStream = new InputStream() {
				@Override
				public int read(byte[] buffer, int offset, int length) {
					// Each pass ends the stream a different way: first a USB disconnect, then end
					// of stream with -1.
					if (unplugged) throw new USBDisconnectedException("unplugged");
					return -1;
				}

				@Override
				public int read() {
					throw new UnsupportedOperationException();
				}
			};
			Logger logger = new Logger();
			// The sender is null because neither stream yields a scan.
			UsbPipeReader reader = UsbPipeReader.factory.create(inputStream, new BadgeDriver(null, null, null, null, logger), null, stopping(), logger);
			reader.start();
			reader.join(5000);
			assertFalse(reader.isAlive());
		}
	}

	private static String value(TestServiceHost.Request scan) {
		// Pulls the hex value out of the badge JSON body.
		return scan.body.replaceAll(".*\"value\": \"([0-9A-F]*)\".*", "$1");
	}

	@Test
	void aScanIsSentAfterEnterAndAKeyUpWithoutReportsFromBeforePollingOrShortReads() throws Exception {
		TestServiceHost serviceHost = read(
			false, key(0x04), KEY_UP,
			true, key(0x1E), new byte[] {0, 0, 0x05}, KEY_UP,
			// Enter followed by another key does not end the scan.
			key(0x28), key(0x1F), KEY_UP,
			key(0x28), KEY_UP);

		// A timeout of 0 returns at once. read() has already joined the reader, so the scan is
		// queued by now.
		TestServiceHost.Request scan = serviceHost.take("POST /authenticate/badge", 0);
		assertEquals(keyHex("1E") + KEY_UP_HEX + keyHex("28") + keyHex("1F") + KEY_UP_HEX + keyHex("28") + KEY_UP_HEX, value(scan));
		// Only one scan is sent, since the first Enter was followed by another key.
		assertNull(serviceHost.take("POST /authenticate/badge", 0));
	}

	@Test
	void aScanKeepsOnlyTheNewest2048Bytes() throws Exception {
		// One polling step, 300 pairs of key A and key-up, then Enter and key-up: 603 steps. That
		// is 602 reports, 4816 bytes.
		Object[] steps = new Object[603];
		steps[0] = true;
		for (int i = 1; i < 601; i += 2) {
			steps[i] = key(0x04);
			steps[i + 1] = KEY_UP;
		}
		steps[601] = key(0x28);
		steps[602] = KEY_UP;

		String value = value(read(steps).take("POST /authenticate/badge", 0));
		// 2048 kept bytes make 4096 hex chars, 128 whole pairs. The kept data starts on an A pair
		// and ends with Enter and key-up at 4096 − 32 = 4064.
		assertEquals(4096, value.length());
		assertEquals(keyHex("04") + KEY_UP_HEX, value.substring(0, 32));
		assertEquals(keyHex("28") + KEY_UP_HEX, value.substring(4064));
	}
}
