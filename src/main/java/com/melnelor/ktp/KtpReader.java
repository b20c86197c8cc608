/*
 * Drives a USB smart-card reader for identity cards through static shared state.
 * requestReaderPermission builds the reader, registers a permission receiver and asks for access
 * to the first supported device. The receiver then opens that device and writes the outcome to
 * status, which getStatus reports. A state listener records card presence on slot 0, and
 * isCardReady consumes it once per state change. readUid and readPhoto power the last reported
 * slot, set its protocols and exchange hex APDUs through transmitApdu, which keeps a payload only
 * when the response ends in 9000.
 */
package com.melnelor.ktp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.reader.usb.UsbCardReader;

import java.util.HashMap;
import java.util.Iterator;

public class KtpReader {
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	/**
	 * Set by requestReaderPermission and cleared by closeReader; the read methods use it without a
	 * null check, so a read before a request fails inside their catch blocks.
	 */
	private static UsbCardReader reader = null;
	/**
	 * Whichever slot last reported a state change; both read methods act on it.
	 */
	private static int slot;
	/**
	 * Filled asynchronously by the receiver, so it holds the waiting text until the permission
	 * answer arrives.
	 */
	private static String status;
	private static boolean ready = false;
	private static boolean cardPresent = false;
	private static Context receiverContext = null;
	private static BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					// The reader is opened only when permission is granted, and the open result or
					// exception message becomes the status.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (usbDevice != null) {	
							if (reader != null) {
								try {
									reader.open(usbDevice);
									status = "Success";
								} catch (Exception e) {
									status = e.getMessage();
								}									
							} else {
								status = "Reader should init firstly";
							}							
						}
					} else {
						status = "Permission denied for device " 
								+ usbDevice.getDeviceName();
					}
				}
			}
		}
	};

	public static String requestReaderPermission(Activity activity) {
		// "Success" here means only that the request was issued; if no supported device is
		// attached, no request is made, and status keeps its waiting text.
		String result = "Success";
		ready = false;
		cardPresent = false;
		status = "Waiting reader permission request broadcast receiver";
		try {
			// A reader opened by an earlier request is closed before it is replaced.
			closeReader();
			UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
			reader = new UsbCardReader(usbManager);
			reader.setOnStateChangeListener(new UsbCardReader.OnStateChangeListener() {
				@Override
				public void onStateChange(int cardSlot, int prevState, int currState) {	
					// Locks the class, which is the same lock isCardReady takes as a synchronized
					// static method, so ready and cardPresent change together.
					synchronized (KtpReader.class) {
						ready = true;
						slot = cardSlot;
						// States outside 0 to 6 are clamped to 0; only states 1 and 2 on slot 0
						// change cardPresent, and any other state leaves it as it was.
						if (prevState < 0 || prevState > 6) {
							prevState = 0;
						}

						if (currState < 0 || currState > 6) {
							currState = 0;
						}														

						// state 1: no card in slot 0, state 2: card present in slot 0
						if (cardSlot == 0 && currState == 1) {
							cardPresent = false;
						} else if (cardSlot == 0 && currState == 2) {
							cardPresent = true;
						}
					}
				}
			});

			PendingIntent permissionIntent = PendingIntent.getBroadcast(activity.getBaseContext(), 0, new Intent(ACTION_USB_PERMISSION), 0);
			IntentFilter usbFilter = new IntentFilter();
			usbFilter.addAction(ACTION_USB_PERMISSION);
			usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			// Registered on the application, so no activity is held, until closeReader unregisters it
			activity.getApplicationContext().registerReceiver(usbPermissionReceiver, usbFilter);
			receiverContext = activity.getApplicationContext();

			HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
			Iterator<UsbDevice> iterator = deviceList.values().iterator();

			// Permission is requested for the first supported device only, so the receiver handles
			// one device per request.
			while (iterator.hasNext()) {
				UsbDevice device = iterator.next();
				if (reader.isSupported(device)) {
					usbManager.requestPermission(device, permissionIntent);
					break;
				}
			}
		} catch (Exception e1) {
			result = "Request Ktp Reader Permission catch exception: " + e1.getMessage();
		}
		return result;
	}

	public static String getStatus() {
		return status;
	}

	/**
	 * Returns true only if a state change arrived since the last call and the card is present.
	 */
	public static synchronized boolean isCardReady() {
		boolean result = ready && cardPresent;
		// Clears ready once the result is taken, so a true result needs a fresh state change
		// before repeating.
		ready = false;
		return result;
	}

	public static String readPhoto() {
		String photoData = "";
		try {
			configureSlot(slot, 2);							
			setProtocol(slot);
			photoData = readPhotoData(slot);	
			// Every failure text from readPhotoData begins with "Failed", so this check catches
			// them and adds the slot for context.
			if (photoData.contains("Fail")) {
				photoData += ", slot num = " + slot;
			}				
		} catch (Exception e) {
			photoData = "Read photo catch exception:" + e.getMessage();
		}
		return photoData;
	}

	public static String readUid() {
		String uid = "";
		try {
			configureSlot(slot, 2);						
			setProtocol(slot);
			uid = readCardUid(slot);
			if (uid.contains("Fail")) {
				uid += ", slot num = " + slot;
			}				
		} catch (Exception e) {
			uid = "Fail to read uid, catch exception:" + e.getMessage();
		}
		return uid;
	}

	public static void closeReader() {
		if (reader != null) {
			reader.close();
			reader = null;
		}

		if (receiverContext != null) {
			receiverContext.unregisterReceiver(usbPermissionReceiver);
			receiverContext = null;
		}
	}

	private static void configureSlot(int slotNum, int cardManagement) throws Exception {
		// A mode outside 0 to 2 is replaced by 2; both callers pass 2.
		if (cardManagement < 0 || cardManagement > 2) {
			cardManagement = 2;
		} 

		reader.power(slotNum, cardManagement);
	}

	private static void setProtocol(int slotNum) throws Exception {
		// flag 1 = T=0, flag 2 = T=1
		int preferredProtocols = 1 | 2;
		String protocols = "";

		if ((preferredProtocols & 1) != 0) {
			protocols += "T=0/";
		}

		if ((preferredProtocols & 2) != 0) {
			protocols += "T=1";
		}	

		reader.setProtocol(slotNum, preferredProtocols);
	}

	private static String readPhotoData(int slotNum) {
		int CHUNK_SIZE = 112;
		String photoData = null;
		String responseData = null;
		String recvApdu = null;

		// Select DF
		String selectDFApdu = "00A40000027F0A";
		responseData = transmitApdu(slotNum, selectDFApdu);
		if (responseData == null) {
			return "Failed to select DF KTP-el";
		}		

		// Select EF
		String selectEFApdu = "00A40000026FF2";
		responseData = transmitApdu(slotNum, selectEFApdu);
		if (responseData == null) {
			return "Failed to select EF Photograph";
		}

		// get data size		
		String getDataSizeApdu = "00B0000008";
		recvApdu = transmitApdu(slotNum, getDataSizeApdu);
		if (recvApdu == null) {
			return "Failed to read first part";
		}

		// The first four hex characters give the content length, and 2 is added for that length
		// prefix itself. With prefix "0100", dataLen is 258 bytes.
		int dataLen = Integer.parseInt(recvApdu.substring(0, 4), 16) + 2;

		// Read data	
		int offset = 8;
		photoData = recvApdu;
		// Each read APDU carries the offset as four hex digits and the length as two. With dataLen
		// 258, reads start at offsets 8, 120 and 232, and the last one asks for 26 bytes, so 258
		// bytes are read in total.
		while (offset < dataLen) {
			if (offset + CHUNK_SIZE > dataLen) {				
				recvApdu = "00B0" + String.format("%04X", offset) + String.format("%02X", dataLen - offset);
			} else {
				recvApdu = "00B0" + String.format("%04X", offset) + String.format("%02X", CHUNK_SIZE);
			}			

			responseData = transmitApdu(slotNum, recvApdu);

			if (responseData == null) {
				return "Failed to read photo data";
			}

			photoData += responseData;	
			offset = offset + CHUNK_SIZE;
		}

		// Converts bytes to hex characters, leaving out the 2-byte prefix. For dataLen 258 this is
		// 512 characters, taken from index 4 to 516.
		dataLen = 2 * (dataLen - 2); 
		return photoData.substring(4, 4 + dataLen); // strip the 4-char length prefix at the beginning of response data
	}

	private static String readCardUid(int slotNum){
		String responseData = null;

		// Read UID
		String readUidApdu = "FFCA000000";
		responseData = transmitApdu(slotNum, readUidApdu);
		if (responseData == null) {
			return "Failed to read ktp card uid";
		}

		return responseData;		
	}

	private static String stripStatusWord(String response) {
		String sw1sw2 = "9000";
		if (response == null) {
			return null;
		}

		// Any response too short to hold a status word counts as a failure.
		if (response.length() < sw1sw2.length()) {
			return null;
		}

		int checkOffset = response.length() - 4;
		if (!response.substring(checkOffset, response.length()).equals(sw1sw2)) {
			// failure response
			return null;
		} else {
			// success response, strip sw1 sw2
			return response.substring(0, checkOffset);
		}
	}

	private static String transmitApdu(int slotNum, String apdu) {
		try {
			if (apdu == null) {
				return null;
			}

			byte[] cmd = HexUtil.hexToBytes(apdu);

			byte[] resp = transceive(cmd, slotNum);
			if (resp == null) {
				return null;
			}

			return stripStatusWord(HexUtil.bytesToHex(resp));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static byte[] transceive(byte[] pCommand, int slotNum) {
		// Responses longer than this buffer cannot be returned, and a negative length from the
		// reader is treated as no response.
		byte[] bResponse = new byte[255]; // 255 is max response length
		int responseLength;
		byte[] respData;

		try {			
			responseLength = reader.transmit(slotNum, pCommand, pCommand.length, bResponse, bResponse.length);

			if (responseLength < 0) {				
				return null;
			} else {				
				// Copies only the bytes the reader reported, so callers receive exactly the
				// response length.
				respData = new byte[responseLength];
				System.arraycopy(bResponse, 0, respData, 0, responseLength);
				return respData;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}	
	}
}
