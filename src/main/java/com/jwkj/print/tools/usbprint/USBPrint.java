/*
 * Finds attached USB devices and writes a byte array to one of them. refreshDeviceList wraps every
 * device the UsbManager reports in a driver and a port. print takes such a port, finds its first
 * bulk OUT endpoint, opens the device, claims that interface and calls bulkTransfer until every
 * byte is out. Each print call opens and closes the device by itself, so no connection is shared
 * between calls.
 */
package com.jwkj.print.tools.usbprint;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.jwkj.print.tools.usbdriver.UsbSerialDriver;
import com.jwkj.print.tools.usbdriver.UsbSerialPort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sends bytes to a USB printer over its bulk OUT endpoint.
 */
public class USBPrint {
	/**
	 * Each bulkTransfer call waits at most this long before it fails with a count that is not
	 * positive.
	 */
	private static final int TIMEOUT_MS = 3000;

	/** One port for each USB device attached now. */
	public static List<UsbSerialPort> refreshDeviceList(Context context) {
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		List<UsbSerialPort> ports = new ArrayList<UsbSerialPort>();
		// Nothing is filtered by vendor or class: every attached device becomes a port, and with
		// no device the list is empty.
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			ports.add(new UsbSerialPort(new UsbSerialDriver(device)));
		}
		return ports;
	}

	/**
	 * Opens the port's device, claims the interface that has a bulk OUT endpoint, sends all of data
	 * and closes the device. Returns 0 when everything was sent, 1 when it failed and 2 on an
	 * exception.
	 */
	public int print(Context context, UsbSerialPort port, byte[] data) {
		// This runs outside the try, so a port without a driver throws here instead of giving 2.
		UsbDevice device = port.getDriver().getDevice();
		UsbDeviceConnection connection = null;
		UsbInterface usbInterface = null;
		try {
			UsbEndpoint endpoint = null;
			// The test on endpoint ends the outer search after the first interface that has a bulk
			// OUT endpoint, and the break stops at its first such endpoint, so usbInterface and
			// endpoint always belong together.
			for (int i = 0; i < device.getInterfaceCount() && endpoint == null; i++) {
				UsbInterface candidate = device.getInterface(i);
				for (int e = 0; e < candidate.getEndpointCount(); e++) {
					UsbEndpoint ep = candidate.getEndpoint(e);
					if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
							&& ep.getDirection() == UsbConstants.USB_DIR_OUT) {
						usbInterface = candidate;
						endpoint = ep;
						break;
					}
				}
			}
			// Returning before openDevice leaves connection null, so the finally block closes
			// nothing.
			if (endpoint == null) {
				return 1;
			}
			UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			connection = usbManager.openDevice(device);
			// openDevice gives null when the app has no permission for the device; force true asks
			// Android to detach any kernel driver from the interface.
			if (connection == null || !connection.claimInterface(usbInterface, true)) {
				return 1;
			}
			int sent = 0;
			// Empty data skips the loop and returns 0 without a transfer; null data throws here
			// and gives 2.
			while (sent < data.length) {
				// The transfer with an offset needs API 18, so the rest is copied.
				byte[] rest = sent == 0 ? data : Arrays.copyOfRange(data, sent, data.length);
				int count = connection.bulkTransfer(endpoint, rest, rest.length, TIMEOUT_MS);
				// A timeout or error (0 or negative) ends with 1 instead of retrying the same
				// bytes forever.
				if (count <= 0) {
					return 1;
				}
				sent += count;
			}
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return 2;
		} finally {
			// This runs after every return in the try, so the device is released and closed after
			// success, failure and exceptions alike.
			if (connection != null) {
				connection.releaseInterface(usbInterface);
				connection.close();
			}
		}
	}
}
