package app.peripheral;

import java.util.Arrays;

/**
 * ESC/POS commands of a receipt printer.
 */
public class EscPosCommands {

	// GS ! character sizes: normal, double height, double width, double size, triple size
	private static final byte[] SIZES = {0x00, 0x01, 0x10, 0x11, 0x22};

	public static byte[] newLineBytes(int lines) {
		byte[] feeds = new byte[lines];
		Arrays.fill(feeds, (byte) 10);
		return feeds;
	}

	/** GS V 0: full cut. */
	public static byte[] cutPaperBytes() {
		return new byte[]{29, 86, 0};
	}

	/** ESC B n t: the buzzer sounds 3 times. */
	public static byte[] beepBytes() {
		return new byte[]{27, 66, 3, 2};
	}

	/** ESC p m t1 t2: a pulse on drawer pin 2, 120 ms on and 510 ms off. */
	public static byte[] openDrawerBytes() {
		return new byte[]{27, 112, 0, 60, (byte) 255};
	}

	/**
	 * Modes 0 to 11 are alignment (mode % 3: left, centre, right) by size (mode / 3: normal,
	 * double height, double width, double size); mode 12 is left aligned, triple size.
	 */
	public static byte[] fontModeBytes(int mode) {
		return new byte[]{27, 97, (byte) (mode % 3), 29, 33, SIZES[mode / 3]};
	}

	/**
	 * GS L left margin in dots, GS h height in dots, GS w module width, then GS k with the barcode
	 * system (4 is CODE39) and the NUL-ended data; the margin is set back to 0 afterwards.
	 */
	public static byte[] barcodeBytes(String data, int margin, int height, int system, int width) {
		byte[] head = new byte[]{29, 76, (byte) margin, 0, 29, 104, (byte) height, 29, 119, (byte) width, 29, 107, (byte) system};
		byte[] tail = new byte[]{0, 29, 76, 0, 0};
		return ByteUtils.concat(ByteUtils.concat(head, data.getBytes()), tail);
	}
}
