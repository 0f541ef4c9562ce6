/*
 * Holds one attached UsbDevice, fixed at construction; USBPrint.refreshDeviceList builds one for
 * each device, and print reads it back.
 */
package com.jwkj.print.tools.usbdriver;

import android.hardware.usb.UsbDevice;

/**
 * The driver of one attached USB device: it holds the device that the print layer opens.
 */
public class UsbSerialDriver {
	private final UsbDevice mDevice;

	public UsbSerialDriver(UsbDevice device) {
		mDevice = device;
	}

	public UsbDevice getDevice() {
		return mDevice;
	}
}
