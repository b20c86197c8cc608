/*
 * Stand-in for the reader maker's USB smart-card driver library, which no registry serves and
 * which needs a reader attached. It holds one slot (slot 0) and a card that insertCard puts in,
 * and answers the APDUs sent to that card from the card's files.
 */
package com.reader.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Arrays;
import java.util.Map;

public class UsbCardReader {
	public interface OnStateChangeListener {
		void onStateChange(int slotNum, int prevState, int currState);
	}

	// slot states: 1 = no card, 2 = card present
	private static final int STATE_ABSENT = 1;
	private static final int STATE_PRESENT = 2;

	private static UsbCardReader openReader = null;
	private static byte[] cardUid = null;
	private static Map<String, byte[]> cardFiles = null;
	private static boolean cardPowered = false;
	private static byte[] selectedFile = null;

	private OnStateChangeListener listener = null;
	private boolean opened = false;

	public UsbCardReader(UsbManager manager) {
	}

	/**
	 * Puts a card in slot 0: its UID and its files keyed by their 4-hex-digit id.
	 */
	public static void insertCard(byte[] uid, Map<String, byte[]> files) {
		cardUid = uid;
		cardFiles = files;
		cardPowered = false;
		selectedFile = null;
		notifyOpenReader(STATE_ABSENT, STATE_PRESENT);
	}

	public static void removeCard() {
		cardUid = null;
		cardFiles = null;
		cardPowered = false;
		selectedFile = null;
		notifyOpenReader(STATE_PRESENT, STATE_ABSENT);
	}

	private static void notifyOpenReader(int prevState, int currState) {
		if (openReader != null && openReader.listener != null) {
			openReader.listener.onStateChange(0, prevState, currState);
		}
	}

	public void setOnStateChangeListener(OnStateChangeListener listener) {
		this.listener = listener;
	}

	public boolean isSupported(UsbDevice device) {
		return device.getDeviceClass() == UsbConstants.USB_CLASS_CSCID;
	}

	public void open(UsbDevice device) {
		if (!isSupported(device)) {
			throw new IllegalArgumentException("Device not supported: " + device.getDeviceName());
		}
		opened = true;
		openReader = this;
		// A reader reports the slot's current state when it starts
		if (listener != null) {
			listener.onStateChange(0, 0, cardUid != null ? STATE_PRESENT : STATE_ABSENT);
		}
	}

	public void close() {
		opened = false;
		if (openReader == this) {
			openReader = null;
		}
	}

	private void checkCard(int slotNum) {
		if (!opened) {
			throw new IllegalStateException("Reader is not opened");
		}
		if (slotNum != 0 || cardUid == null) {
			throw new IllegalStateException("No card in slot " + slotNum);
		}
	}

	public void power(int slotNum, int action) {
		checkCard(slotNum);
		cardPowered = true;
		// A reset leaves no file selected
		selectedFile = null;
	}

	public void setProtocol(int slotNum, int preferredProtocols) {
		checkCard(slotNum);
	}

	public int transmit(int slotNum, byte[] command, int commandLength, byte[] response, int responseLength) {
		checkCard(slotNum);
		if (!cardPowered) {
			throw new IllegalStateException("Card is not powered");
		}

		byte[] data = new byte[0];
		int sw = 0x6D00;
		int cla = command[0] & 0xFF;
		int ins = command[1] & 0xFF;
		if (commandLength == 5 && cla == 0xFF && ins == 0xCA && command[2] == 0 && command[3] == 0) {
			// GET DATA: UID
			data = cardUid;
			sw = 0x9000;
		} else if (commandLength == 7 && cla == 0x00 && ins == 0xA4 && command[2] == 0 && command[3] == 0 && command[4] == 2) {
			// SELECT by file id
			selectedFile = cardFiles.get(String.format("%02X%02X", command[5], command[6]));
			sw = selectedFile != null ? 0x9000 : 0x6A82;
		} else if (commandLength == 5 && cla == 0x00 && ins == 0xB0) {
			// READ BINARY: offset in P1-P2, at most Le bytes
			int offset = ((command[2] & 0xFF) << 8) | (command[3] & 0xFF);
			int le = command[4] & 0xFF;
			if (selectedFile == null) {
				sw = 0x6986;
			} else if (offset >= selectedFile.length) {
				sw = 0x6B00;
			} else {
				data = Arrays.copyOfRange(selectedFile, offset, Math.min(offset + le, selectedFile.length));
				sw = 0x9000;
			}
		}

		System.arraycopy(data, 0, response, 0, data.length);
		response[data.length] = (byte) (sw >> 8);
		response[data.length + 1] = (byte) sw;
		return data.length + 2;
	}
}
