/*
 * Part of the stand-in printer: the UsbManager under Robolectric, which shows no permission dialog.
 * It keeps the request, and answer() plays the user's choice: it grants the device or not, then
 * sends the request's PendingIntent with EXTRA_PERMISSION_GRANTED, as the system does.
 */
package com.example.lf_usbprinter.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class StandInUsbManager extends ShadowUsbManager {
	private volatile UsbDevice requestedDevice;
	private volatile PendingIntent requestIntent;

	/**
	 * It only keeps the request, unlike UsbManager, which asks the user and then sends pi; nothing
	 * is sent until answer() runs, and a newer request replaces one not yet answered.
	 */
	@Implementation
	protected void requestPermission(UsbDevice device, PendingIntent pi) {
		requestedDevice = device;
		requestIntent = pi;
	}

	/** Waits up to five seconds for a request, then answers it on the main looper. */
	void answer(boolean granted) {
		long end = System.currentTimeMillis() + 5000;
		while (requestIntent == null && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		if (requestIntent == null) {
			throw new IllegalStateException("no permission request");
		}
		if (granted) {
			grantPermission(requestedDevice);
		}
		Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, requestedDevice)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
		try {
			requestIntent.send(RuntimeEnvironment.getApplication(), 0, answer);
		} catch (PendingIntent.CanceledException e) {
			throw new IllegalStateException(e);
		}
		requestIntent = null;
		shadowOf(Looper.getMainLooper()).idle();
	}
}
