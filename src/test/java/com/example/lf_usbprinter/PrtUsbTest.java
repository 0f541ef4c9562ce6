package com.example.lf_usbprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.example.lf_usbprinter.standin.StandInPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrtUsbTest {
	private Prt_USB printer;

	@Before
	public void setUp() {
		StandInPrinter.clear();
		printer = new Prt_USB(RuntimeEnvironment.getApplication(), 0);
	}

	@After
	public void tearDown() {
		printer.Stop();
	}

	/** Waits up to five seconds for the stand-in printer to receive count bytes. */
	static byte[] await(int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (StandInPrinter.received().length < count && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		return StandInPrinter.received();
	}

	static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			b[i] = (byte) values[i];
		}
		return b;
	}

	@Test
	public void printsTextInGbk() throws Exception {
		StandInPrinter.plug(30016, true);
		assertEquals(0, printer.PrintTicket_GBK_LF("你好 A\n"));
		assertArrayEquals(bytes(0xC4, 0xE3, 0xBA, 0xC3, 0x20, 0x41, 0x0A, 0x0A), await(8));
	}
}
