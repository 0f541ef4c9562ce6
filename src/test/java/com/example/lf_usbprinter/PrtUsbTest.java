/*
 * Robolectric tests drive Prt_USB against StandInPrinter, whose shadow connection records every
 * byte sent over bulkTransfer. Each test plugs in a device of a given product id, calls one
 * Prt_USB method and checks the exact bytes. The methods return before the bytes arrive, since a
 * worker thread (myThread) sends them, so the helpers poll the recorded bytes with a five-second
 * deadline instead of reading them at once. Other helpers turn ESC * 33 band data back into a dot
 * grid and read QR codes from it with ZXing, so the checks cover what would be printed and not
 * just byte counts.
 */
package com.example.lf_usbprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import com.example.lf_usbprinter.standin.StandInPrinter;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrtUsbTest {
	/**
	 * Created with flag 0, which shows no toasts; toastsOnlyWithTheDebugFlag creates its own
	 * printer with flag 1.
	 */
	private Prt_USB printer;

	@Before
	public void setUp() {
		// The received bytes are static and shared by all tests, so they are cleared before each
		// new printer.
		StandInPrinter.clear();
		printer = new Prt_USB(RuntimeEnvironment.getApplication(), 0);
	}

	@After
	public void tearDown() {
		printer.Stop();
	}

	/** Waits up to five seconds for the stand-in printer to receive count bytes. */
	static byte[] await(int count) throws InterruptedException {
		// Returns whatever has arrived by the deadline, even if it is short, so the assertion
		// after it fails and shows the bytes instead of hanging.
		long end = System.currentTimeMillis() + 5000;
		while (StandInPrinter.received().length < count && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		return StandInPrinter.received();
	}

	/** Waits up to five seconds for what the printer received to end with tail. */
	static byte[] awaitEnd(byte[] tail) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		byte[] got = StandInPrinter.received();
		while (!endsWith(got, tail) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			got = StandInPrinter.received();
		}
		return got;
	}

	static boolean endsWith(byte[] data, byte[] tail) {
		// Data shorter than tail gives false instead of a bad copy range.
		return data.length >= tail.length
				&& Arrays.equals(Arrays.copyOfRange(data, data.length - tail.length, data.length), tail);
	}

	/**
	 * Writing the bytes as ints lets values above 127, such as 0xC4, be written without casts;
	 * they wrap to negative bytes.
	 */
	static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			b[i] = (byte) values[i];
		}
		return b;
	}

	/** The dots of ESC * 33 bands, [row][column], as the printer lays them: 24 rows a band. */
	static boolean[][] bands(byte[] data, int from) {
		List<boolean[][]> list = new ArrayList<boolean[][]>();
		int p = from;
		while (p + 5 <= data.length && data[p] == 0x1B && data[p + 1] == 0x2A && data[p + 2] == 0x21) {
			int col = (data[p + 3] & 0xFF) + (data[p + 4] & 0xFF) * 256;
			boolean[][] band = new boolean[24][col];
			for (int c = 0; c < col; c++) {
				for (int r = 0; r < 24; r++) {
					band[r][c] = (data[p + 5 + c * 3 + r / 8] & (0x80 >> (r % 8))) != 0;
				}
			}
			assertArrayEquals(bytes(0x0D, 0x0A), Arrays.copyOfRange(data, p + 5 + col * 3, p + 7 + col * 3));
			list.add(band);
			p += 7 + col * 3;
		}
		// Band rows are stacked top to bottom; arraycopy puts each band's row arrays in place, so
		// the rows are shared and not copied.
		boolean[][] dots = new boolean[list.size() * 24][];
		for (int b = 0; b < list.size(); b++) {
			System.arraycopy(list.get(b), 0, dots, b * 24, 24);
		}
		return dots;
	}

	/** The text of the QR code in dots, read back with ZXing's reader. */
	static String decode(boolean[][] dots) throws Exception {
		// A 32-pixel white margin is added around the dots to give the reader a quiet zone. The
		// width comes from the first row, so all rows are taken to be equally long.
		int margin = 32, width = dots[0].length + 2 * margin, height = dots.length + 2 * margin;
		int[] pixels = new int[width * height];
		Arrays.fill(pixels, 0xFFFFFFFF);
		for (int y = 0; y < dots.length; y++) {
			for (int x = 0; x < dots[y].length; x++) {
				if (dots[y][x]) {
					pixels[(y + margin) * width + x + margin] = 0xFF000000;
				}
			}
		}
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(width, height, pixels)))).getText();
	}

	/**
	 * An 800 by 600 picture whose left 400 columns are black; background fills only the right
	 * half.
	 */
	static Bitmap leftHalfBlack(int background) {
		Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(background);
		Paint black = new Paint();
		black.setColor(Color.BLACK);
		canvas.drawRect(0, 0, 400, 600, black);
		return bitmap;
	}

	/**
	 * The toast is posted to the main looper from another thread, so each round runs the looper's
	 * pending tasks before it checks; after five seconds the final assertion fails with the last
	 * toast.
	 */
	static void idleUntilToast(String text) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		} while (!text.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end);
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void findsOnlyTheKnownPrinters() {
		// With no device, the count is 0.
		assertEquals(0, printer.SearchUsbPrinter());
		// A device of vendor 1155 whose product is 1234 is not counted; 30016 is, and the index
		// returned is its 1-based place in printer.list.
		StandInPrinter.plug(1234, true);
		assertEquals(0, printer.SearchUsbPrinter());
		StandInPrinter.plug(30016, true);
		int index = printer.SearchUsbPrinter();
		assertEquals(30016, printer.list.get(index - 1).getDriver().getDevice().getProductId());
	}

	@Test
	public void printsOnlyAfterPermissionIsGranted() throws Exception {
		// The device is plugged in without permission; the call still returns 0 because the job is
		// only queued.
		StandInPrinter.plug(30016, false);
		assertEquals(0, printer.OpenCashBox_LF());
		// Not yet answered: the worker waits and sends nothing.
		Thread.sleep(300);
		assertEquals(0, StandInPrinter.received().length);
		// After the request is denied and then granted, only 1B 40 is expected, so the cash-drawer
		// job that came before the denial must never be sent.
		StandInPrinter.answerPermission(false);
		assertEquals(0, printer.PrintInitSet_LF());
		StandInPrinter.answerPermission(true);
		assertArrayEquals(bytes(0x1B, 0x40), await(2));
	}

	@Test
	public void printsTextInGbk() throws Exception {
		StandInPrinter.plug(30016, true);
		// The two characters give four GBK bytes, the space and A give 20 41, the newline gives
		// 0A, and one more 0A follows.
		assertEquals(0, printer.PrintTicket_GBK_LF("你好 A\n"));
		assertArrayEquals(bytes(0xC4, 0xE3, 0xBA, 0xC3, 0x20, 0x41, 0x0A, 0x0A), await(8));
	}

	@Test
	public void embedsCommandStringsInTextOfTheDefaultCharset() throws Exception {
		StandInPrinter.plug(30016, true);
		// This command string is just a newline.
		assertEquals("\n", Prt_USB.GetPrtCmdString_LF());
		String text = Prt_USB.GetDWFontCmdString_LF() + "A" + Prt_USB.GetCutPaperCmdString_LF();
		assertEquals(0, printer.PrintTicket_Decode_LF(text, null));
		// Each command string embedded in the text must come out as its own command bytes, with
		// the A (41) between them, and the job ends in 0D 0A.
		assertArrayEquals(bytes(0x1B, 0x21, 0x20, 0, 0, 0x04, 0x41, 0x1D, 0x56, 0x42, 0x0A, 0x0D, 0x0A), await(13));
	}

	@Test
	public void printsQrCodeAtFourSixAndEightDotsAModule() throws Exception {
		StandInPrinter.plug(30016, true);
		// The last bytes of a QR job; awaitEnd waits for them because the length varies with the
		// flag.
		byte[] end = bytes(0x1B, 0x32, 0x1B, 0x4A, 0x0A);
		for (int flag = 0; flag <= 2; flag++) {
			StandInPrinter.clear();
			// "hello" gives a QR code of 21 modules, and flags 0, 1 and 2 are expected to draw
			// each module with 4, 6 and 8 dots, so the code is 84, 126 or 168 dots wide.
			assertEquals(0, printer.PrintQR_LF("hello", 58, flag));
			byte[] got = awaitEnd(end);
			// The line spacing is set to 0 first, so bands touch; the band data starts after these
			// 3 bytes.
			assertArrayEquals(bytes(0x1B, 0x33, 0x00), Arrays.copyOf(got, 3));
			boolean[][] dots = bands(got, 3);
			assertEquals(21 * (4 + 2 * flag), dots[0].length);
			assertEquals("hello", decode(dots));
		}
	}

	@Test
	public void printsQrCodeRowByRowOnOtherPrinters() throws Exception {
		// On product 26433 the same flag 2 is expected to give 4 dots a module, sent one dot row
		// at a time instead of in 24-row bands.
		StandInPrinter.plug(26433, true);
		assertEquals(0, printer.PrintQR_LF("hello", 58, 2));
		byte[] got = awaitEnd(bytes(0x1B, 0x4A, 0x0A));
		// 21 modules of 4 dots: 1B 2A 0B 00 and 11 bytes a dot row, each module row sent 4 times.
		boolean[][] dots = new boolean[84][88];
		for (int y = 0; y < 84; y++) {
			// Each dot row takes 15 bytes: the 4-byte header and 11 bytes, or 88 dots, which cover
			// the 84 that are drawn.
			int p = y * 15;
			assertArrayEquals(bytes(0x1B, 0x2A, 11, 0), Arrays.copyOfRange(got, p, p + 4));
			for (int x = 0; x < 88; x++) {
				dots[y][x] = (got[p + 4 + x / 8] & (0x80 >> (x % 8))) != 0;
			}
			// Rows that are not the first of a module row must repeat the row before them byte for
			// byte.
			if (y % 4 != 0) {
				assertArrayEquals(Arrays.copyOfRange(got, p - 15, p), Arrays.copyOfRange(got, p, p + 15));
			}
		}
		// After the 84 rows, only the 3-byte tail 1B 4A 0A follows.
		assertEquals(84 * 15 + 3, got.length);
		assertEquals("hello", decode(dots));
	}

	@Test
	public void printsCode128WithCharsetB() throws Exception {
		StandInPrinter.plug(30016, true);
		assertEquals(0, printer.PrintBarcode_128_LF(80, "AB12"));
		// 1D 68 50 sets height 80; after 1D 6B 49 the length 6 counts the two bytes 7B 42 that
		// select charset B plus the 4 data bytes, and the job ends in 0A.
		assertArrayEquals(bytes(0x1D, 0x68, 0x50, 0x1D, 0x6B, 0x49, 0x06, 0x7B, 0x42, 0x41, 0x42, 0x31, 0x32, 0x0A),
				await(14));
	}

	@Test
	public void barcodeLengthsAndTerminators() throws Exception {
		StandInPrinter.plug(30016, true);
		// EAN13 (type 2) takes 12 or 13 digits and, as every type from 0 to 8, ends in 00.
		assertEquals(0, printer.PrintBarcode_LF(100, 2, "123456789012"));
		// A wrong length, or a character outside the type's set, sends only the height.
		assertEquals(0, printer.PrintBarcode_LF(50, 2, "12345"));
		assertEquals(0, printer.PrintBarcode_LF(51, 2, "12345678901A"));
		assertEquals(0, printer.PrintBarcode_LF(52, 4, "ab"));
		assertEquals(0, printer.PrintBarcode_LF(53, 65, "12345678901x"));
		// The closing 1B 40 makes the expected bytes end at a known point, so any barcode bytes
		// sent for the rejected calls would show up as a mismatch.
		assertEquals(0, printer.PrintInitSet_LF());
		byte[] expected = bytes(0x1D, 0x68, 100, 0x1D, 0x6B, 0x02, '1', '2', '3', '4', '5', '6', '7', '8', '9', '0',
				'1', '2', 0x00, 0x0A, 0x1D, 0x68, 50, 0x1D, 0x68, 51, 0x1D, 0x68, 52, 0x1D, 0x68, 53, 0x1B, 0x40);
		assertArrayEquals(expected, await(expected.length));
	}

	@Test
	public void setsBarcodeWidthAndHriWithinTheirRanges() throws Exception {
		StandInPrinter.plug(30016, true);
		// Width 9 and HRI 5 are outside their ranges and are expected to return 2 and send
		// nothing; only the bytes for 3 and 2 may arrive.
		assertEquals(2, printer.SetBarCodeWidth_LF((byte) 9));
		assertEquals(2, printer.SetBarCodeHRI_LF(5));
		assertEquals(0, printer.SetBarCodeWidth_LF((byte) 3));
		assertEquals(0, printer.SetBarCodeHRI_LF(2));
		assertArrayEquals(bytes(0x1D, 0x77, 0x03, 0x1D, 0x48, 0x02), await(6));
	}

	@Test
	public void printsBitmapOn58mmPaper() throws Exception {
		StandInPrinter.plug(30016, true);
		// The 800-dot width is scaled to 360 dots, so 600 rows become 270, in 12 bands: 3 + 12 ×
		// 1087 + 2 = 13049 bytes.
		assertEquals(0, printer.Prt_BitMap_LF(leftHalfBlack(Color.WHITE), 58));
		byte[] got = await(13049);
		assertEquals(13049, got.length);
		assertArrayEquals(bytes(0x1B, 0x33, 0x00, 0x1B, 0x2A, 0x21, 0x68, 0x01), Arrays.copyOf(got, 8));
		assertArrayEquals(bytes(0x1B, 0x32), Arrays.copyOfRange(got, 13047, 13049));
		boolean[][] dots = bands(got, 3);
		assertEquals(12 * 24, dots.length);
		// 270 rows: the last band's 6 rows stay in their places, and the rest of it is white.
		for (int y = 0; y < 288; y++) {
			// The black half becomes columns 0 to 179; columns 179 and 180 are left unchecked,
			// where scaling may blur the edge.
			assertEquals(y < 270, dots[y][0] && dots[y][178]);
			assertEquals(false, dots[y][181] || dots[y][359]);
		}
		// A transparent background prints as white paper, as the white one does.
		StandInPrinter.clear();
		assertEquals(0, printer.Prt_BitMap_LF(leftHalfBlack(Color.TRANSPARENT), 58));
		assertArrayEquals(got, await(13049));
	}

	@Test
	public void printsTheWholeScaledWidthOn80mmPaper() throws Exception {
		StandInPrinter.plug(30016, true);
		// On 80 mm paper, 0x28 + 2 × 256 = 552 columns, and the 600 rows scale to 414, which fill
		// 18 bands of 24.
		assertEquals(0, printer.Prt_BitMap_LF(leftHalfBlack(Color.WHITE), 80));
		byte[] got = await(3 + 18 * (552 * 3 + 7) + 2);
		assertEquals(3 + 18 * (552 * 3 + 7) + 2, got.length);
		assertArrayEquals(bytes(0x1B, 0x2A, 0x21, 0x28, 0x02), Arrays.copyOfRange(got, 3, 8));
		boolean[][] dots = bands(got, 3);
		assertEquals(18 * 24, dots.length);
		// 552 × 400 / 800 = 276 black columns, so column 274 is black and 277 is already white.
		assertEquals(true, dots[0][274] && !dots[0][277] && !dots[0][551]);
	}

	@Test
	public void setsFontSizes() throws Exception {
		StandInPrinter.plug(30016, true);
		assertEquals(0, printer.SetDefFontCmd_LF());
		assertEquals(0, printer.SetDWFontCmd_LF());
		assertEquals(0, printer.SetDHFontCmd_LF());
		assertEquals(0, printer.SetDHWFontCmd_LF());
		// Each size is sent as 6 bytes: 1B 21 with 02, 20, 10 or 30, then 00 00 and a last byte
		// that differs for each size.
		assertArrayEquals(bytes(0x1B, 0x21, 0x02, 0, 0, 0x02, 0x1B, 0x21, 0x20, 0, 0, 0x04,
				0x1B, 0x21, 0x10, 0, 0, 0x08, 0x1B, 0x21, 0x30, 0, 0, 0x0C), await(24));
	}

	@Test
	public void feedsCutsAndSpacesPaper() throws Exception {
		StandInPrinter.plug(30016, true);
		assertEquals(0, printer.FeedPaper_LF((byte) 0x20));
		assertEquals(0, printer.CutPaper_LF());
		assertEquals(0, printer.SetLineSpaceCmd_LF((byte) 0x18));
		// Feed 1B 4A 20, then the cut 1D 56 42 followed by 0A 0D, then line spacing 1B 33 18.
		assertArrayEquals(bytes(0x1B, 0x4A, 0x20, 0x1D, 0x56, 0x42, 0x0A, 0x0D, 0x1B, 0x33, 0x18), await(11));
	}

	@Test
	public void opensTheCashDrawer() throws Exception {
		StandInPrinter.plug(30016, true);
		assertEquals(0, printer.OpenCashBox_LF());
		assertArrayEquals(bytes(0x1B, 0x70, 0x00, 0x80, 0x80), await(5));
	}

	@Test
	public void initialisesThePrinter() throws Exception {
		StandInPrinter.plug(30016, true);
		assertEquals(0, printer.PrintInitSet_LF());
		assertArrayEquals(bytes(0x1B, 0x40), await(2));
	}

	@Test
	public void selfTestsOnProduct30016() throws Exception {
		StandInPrinter.plug(30016, true);
		assertEquals(0, printer.SetSelfTest_LF());
		// The self-test command depends on the product id: this one for 30016, 16 01 for 22336.
		assertArrayEquals(bytes(0x1D, 0x28, 0x41, 0x02, 0x00, 0x00, 0x02), await(7));
	}

	@Test
	public void selfTestsOnProduct22336() throws Exception {
		StandInPrinter.plug(22336, true);
		assertEquals(0, printer.SetSelfTest_LF());
		assertArrayEquals(bytes(0x16, 0x01), await(2));
	}

	@Test
	public void sendsRawBytes() throws Exception {
		StandInPrinter.plug(30016, true);
		assertEquals(0, printer.Send_Data_Cmd_LF(bytes(0x1B, 0x45, 0x01, 0x41)));
		assertArrayEquals(bytes(0x1B, 0x45, 0x01, 0x41), await(4));
	}

	@Test
	public void stopKeepsQueuedWorkUntilStartedAgain() throws Exception {
		StandInPrinter.plug(30016, true);
		// Joining lets the stopped worker end before the job is queued, so the job must wait for
		// start().
		Thread worker = printer.myThread;
		printer.Stop();
		worker.join(5000);
		assertEquals(0, printer.OpenCashBox_LF());
		Thread.sleep(300);
		assertEquals(0, StandInPrinter.received().length);
		printer.start();
		assertArrayEquals(bytes(0x1B, 0x70, 0x00, 0x80, 0x80), await(5));
		// Stopped and started again at once, the old worker still ends, so one worker runs.
		Thread second = printer.myThread;
		printer.Stop();
		printer.start();
		second.join(5000);
		assertEquals(false, second.isAlive());
	}

	@Test
	public void toastsOnlyWithTheDebugFlag() throws Exception {
		// With flag 1, a failure toasts at once, without idling the looper, while the success
		// toast comes later from the worker.
		Prt_USB chatty = new Prt_USB(RuntimeEnvironment.getApplication(), 1);
		try {
			assertEquals(1, chatty.CutPaper_LF());
			assertEquals("printer no found", ShadowToast.getTextOfLatestToast());
			StandInPrinter.plug(30016, true);
			assertEquals(0, chatty.PrintTicket_GBK_LF("A"));
			idleUntilToast("print success");
		} finally {
			chatty.Stop();
		}
		// The count of toasts so far; the flag-0 jobs below must not raise it.
		int shown = ShadowToast.shownToastCount();
		StandInPrinter.clear();
		assertEquals(0, printer.PrintTicket_GBK_LF("A"));
		assertEquals(0, printer.PrintInitSet_LF());
		// Waits for the worker to handle both jobs before the looper runs, so that any toast they
		// post would be counted.
		await(5);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown, ShadowToast.shownToastCount());
	}
}
