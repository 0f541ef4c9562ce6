/*
 * Wraps one UsbSerialDriver; print reaches the device through getDriver().getDevice(), so the
 * driver must not be null.
 */
package com.jwkj.print.tools.usbdriver;

/**
 * One port of an attached USB device, as USBPrint.refreshDeviceList lists it.
 */
public class UsbSerialPort {
	private final UsbSerialDriver mDriver;

	public UsbSerialPort(UsbSerialDriver driver) {
		mDriver = driver;
	}

	public UsbSerialDriver getDriver() {
		return mDriver;
	}
}
