/*
 * Stand-in for the outside QR encoder com.swetake.util.Qrcode, which no registry serves: only the
 * members that Prt_USB calls, handing the encoding on to ZXing core.
 */
package com.swetake.util;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.nio.charset.StandardCharsets;

public class Qrcode {
	private ErrorCorrectionLevel errorCorrect = ErrorCorrectionLevel.M;

	/** 'L', 'M', 'Q' or 'H'. */
	public void setQrcodeErrorCorrect(char level) {
		errorCorrect = ErrorCorrectionLevel.valueOf(String.valueOf(level));
	}

	/**
	 * ZXing picks the mode that fits the bytes by itself; each mode decodes to the same bytes, so
	 * the mode asked for is not kept.
	 */
	public void setQrcodeEncodeMode(char mode) {
	}

	/**
	 * The modules of the code for data, [row][column], true for dark, without the quiet zone; an
	 * empty array when data does not fit in a QR code.
	 */
	public boolean[][] calQrcode(byte[] data) {
		ByteMatrix matrix;
		try {
			// ISO-8859-1 is ZXing's byte mode charset: each byte goes in as it is, with no ECI.
			matrix = Encoder.encode(new String(data, StandardCharsets.ISO_8859_1), errorCorrect).getMatrix();
		} catch (WriterException e) {
			return new boolean[0][0];
		}
		boolean[][] modules = new boolean[matrix.getHeight()][matrix.getWidth()];
		for (int y = 0; y < matrix.getHeight(); y++) {
			for (int x = 0; x < matrix.getWidth(); x++) {
				modules[y][x] = matrix.get(x, y) == 1;
			}
		}
		return modules;
	}
}
