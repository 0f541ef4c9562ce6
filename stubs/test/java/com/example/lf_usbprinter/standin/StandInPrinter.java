/*
 * The stand-in printer, a device that is not rebuilt: under Robolectric it shadows
 * UsbDeviceConnection and keeps every byte that bulkTransfer sends it. Its static helpers plug a
 * printer of vendor 1155 into the UsbManager, read and clear what it received, and answer the
 * permission request (see StandInUsbManager).
 */
package com.example.lf_usbprinter.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class StandInPrinter extends ShadowUsbDeviceConnection {
	private static final ByteArrayOutputStream RECEIVED = new ByteArrayOutputStream();

	/**
	 * It takes every byte and returns length, ignoring endpoint and timeout, unlike a real
	 * UsbDeviceConnection, which can send fewer bytes or return a negative count on a timeout or
	 * error.
	 */
	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		synchronized (RECEIVED) {
			RECEIVED.write(buffer, offset, length);
		}
		return length;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	/** Plugs in a printer of vendor 1155: one interface with one bulk OUT endpoint. */
	public static UsbDevice plug(int productId, boolean permitted) {
		UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
		printer.setEndpoints(new Parcelable[] {out});
		UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 50);
		configuration.setInterfaces(new Parcelable[] {printer});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + productId, 1155, productId,
				UsbConstants.USB_CLASS_PER_INTERFACE, 0, 0, "stand-in", "printer " + productId, "1.00",
				new UsbConfiguration[] {configuration}, "SN" + productId, false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
		shadowOf(usbManager()).addOrUpdateUsbDevice(device, permitted);
		return device;
	}

	/** Answers the pending permission request as the system does after the user's choice. */
	public static void answerPermission(boolean granted) {
		((StandInUsbManager) Shadow.extract(usbManager())).answer(granted);
	}

	public static byte[] received() {
		synchronized (RECEIVED) {
			return RECEIVED.toByteArray();
		}
	}

	public static void clear() {
		synchronized (RECEIVED) {
			RECEIVED.reset();
		}
	}

	private static UsbManager usbManager() {
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}
}
