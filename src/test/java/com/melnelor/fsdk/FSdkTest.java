/*
 * Robolectric tests drive FSdk's static calls against the UsbCardReader class, whose slot and card
 * live in static fields that insertCard and removeCard change directly. setUp builds an activity
 * and lists a CCID-class device with the shadow UsbManager. Each test then requests permission,
 * answers it by broadcasting the permission intent, opens the reader and inserts cards built by
 * ktpFiles. Results are checked against the exact strings FSdk returns.
 */
package com.melnelor.fsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.reader.usb.UsbCardReader;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FSdkTest {
	private static final String DEVICE_NAME = "/dev/bus/usb/001/002";
	private static final byte[] UID = {0x04, (byte) 0xA1, 0x5C, 0x3E};

	private Activity activity;
	private UsbDevice device;

	@Before
	public void setUp() {
		// Card state is static in UsbCardReader, so a card left in by an earlier test is cleared
		// here.
		UsbCardReader.removeCard();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A reader attached to the phone, as the USB host lists it
		device = Shadow.newInstanceOf(UsbDevice.class);
		ReflectionHelpers.setField(device, "mName", DEVICE_NAME);
		// isSupported accepts only the CCID class, so open would throw without this field.
		ReflectionHelpers.setField(device, "mClass", UsbConstants.USB_CLASS_CSCID);
		shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
	}

	@After
	public void tearDown() {
		FSdk.CloseReader();
	}

	// The system's answer to the permission request
	private void answerPermission(boolean granted) {
		Intent intent = new Intent("com.android.example.USB_PERMISSION");
		intent.putExtra(UsbManager.EXTRA_DEVICE, device);
		intent.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
		activity.sendBroadcast(intent);
		// Running the main looper delivers the broadcast now; without it the receiver has not run
		// when the next FSdk call checks permission.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void openReader() {
		assertEquals("Success", FSdk.RequestReaderPermission(activity));
		answerPermission(true);
		assertEquals("Success", FSdk.OpenReader());
	}

	private static Map<String, byte[]> ktpFiles(byte[] photo) {
		Map<String, byte[]> files = new HashMap<>();
		// 7F0A maps to an empty file, so selecting it answers 9000; a map without 6FF2 makes
		// selecting the photo answer 6A82.
		files.put("7F0A", new byte[0]);
		if (photo != null) {
			// The photo file holds a big-endian two-byte length before the data, e.g. 300 = 0x012C
			// gives 0x01, 0x2C.
			byte[] photoFile = new byte[photo.length + 2];
			photoFile[0] = (byte) (photo.length >> 8);
			photoFile[1] = (byte) photo.length;
			System.arraycopy(photo, 0, photoFile, 2, photo.length);
			files.put("6FF2", photoFile);
		}
		return files;
	}

	@Test
	public void opensReaderOnlyOncePermissionIsGranted() {
		assertEquals("Success", FSdk.RequestReaderPermission(activity));
		assertEquals("Waiting reader permission request broadcast receiver", FSdk.OpenReader());
		answerPermission(true);
		assertEquals("Success", FSdk.OpenReader());

		FSdk.RequestReaderPermission(activity);
		answerPermission(false);
		assertEquals("Permission denied for device " + DEVICE_NAME, FSdk.OpenReader());
	}

	@Test
	public void reportsCardOncePerStateChange() {
		openReader();
		assertFalse(FSdk.GetCardState());

		UsbCardReader.insertCard(UID, ktpFiles(null));
		assertTrue(FSdk.GetCardState());
		// A second poll with no change since the last one is false.
		assertFalse(FSdk.GetCardState());

		UsbCardReader.removeCard();
		assertFalse(FSdk.GetCardState());
	}

	@Test
	public void readsUidOfCardInReader() {
		openReader();
		UsbCardReader.insertCard(UID, ktpFiles(null));
		assertEquals("04A15C3E", FSdk.ReadUid());

		UsbCardReader.removeCard();
		// The text after the prefix is the exception message from the reader's slot check.
		assertEquals("Fail to read uid, catch exception:No card in slot 0", FSdk.ReadUid());
	}

	@Test
	public void readsPhotoInChunks() {
		// 2 length bytes + 300 bytes: an 8-byte read, two of 112 and a last one of 70
		byte[] photo = new byte[300];
		StringBuilder expected = new StringBuilder();
		for (int i = 0; i < photo.length; i++) {
			// The byte cast wraps; %02X formats a negative Byte as its unsigned value, so each
			// byte gives two digits.
			photo[i] = (byte) (i * 7 + 0xA0);
			expected.append(String.format("%02X", photo[i]));
		}
		openReader();
		UsbCardReader.insertCard(UID, ktpFiles(photo));
		assertEquals(expected.toString(), FSdk.ReadPhoto());

		UsbCardReader.insertCard(UID, ktpFiles(null));
		assertEquals("Failed to select EF Photograph, slot num = 0", FSdk.ReadPhoto());
	}

	@Test
	public void closedReaderNoLongerReads() {
		openReader();
		UsbCardReader.insertCard(UID, ktpFiles(null));
		FSdk.CloseReader();
		// a grant that comes after the close opens nothing
		answerPermission(true);
		assertTrue(FSdk.ReadUid().startsWith("Fail to read uid, catch exception:"));
	}
}
