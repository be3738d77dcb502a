/*
 * Stand-in for the SecuGen FDx SDK's scanner library (no scanner nor SDK here). What lies on
 * the scanner is a raw 8-bit grey image of WIDTH x HEIGHT bytes in the file that the
 * environment variable FDX_FINGER_FILE names; the scanner counts as connected while that
 * variable is set. A template is the average grey of each of 20 x 20 blocks of the image;
 * two templates match when their correlation reaches a tenth of the security level.
 */
package SecuGen.FDxSDK.jni;

import java.nio.file.Files;
import java.nio.file.Paths;

public class JFPLib {

	static final int WIDTH = 260;
	static final int HEIGHT = 300;
	static final int DPI = 500;
	static final int BLOCKS = 20;
	static final long ERROR_NONE = 0L;
	static final long ERROR_DEVICE_NOT_FOUND = 2L;
	static final long ERROR_NOT_OPEN = 3L;
	static final long ERROR_NO_FINGER = 57L;

	private String fingerFile;
	private long error = ERROR_NONE;
	private boolean closed;

	public JFPLib() {
	}

	public JFPLib(long deviceName) {
	}

	public long openDevice(long devicePort) {
		fingerFile = System.getenv("FDX_FINGER_FILE");
		return fail(fingerFile == null ? ERROR_DEVICE_NOT_FOUND : ERROR_NONE);
	}

	public long closeDevice() {
		long result = fail(fingerFile == null ? ERROR_NOT_OPEN : ERROR_NONE);
		fingerFile = null;
		return result;
	}

	// Releases the library: nothing works on this instance after it.
	public long close() {
		fingerFile = null;
		closed = true;
		return ERROR_NONE;
	}

	public long getError() {
		return error;
	}

	public long getDeviceInfo(FDxDeviceInfoParam info) {
		if (fingerFile == null) {
			return fail(ERROR_NOT_OPEN);
		}
		info.imageWidth = WIDTH;
		info.imageHeight = HEIGHT;
		info.imageDPI = DPI;
		info.contrast = 50;
		return ERROR_NONE;
	}

	public long setContrast(int contrast) {
		return fail(fingerFile == null ? ERROR_NOT_OPEN : ERROR_NONE);
	}

	public long getImage(byte[] image) {
		if (fingerFile == null) {
			return fail(ERROR_NOT_OPEN);
		}
		try {
			byte[] raw = Files.readAllBytes(Paths.get(fingerFile));
			System.arraycopy(raw, 0, image, 0, Math.min(raw.length, image.length));
			return ERROR_NONE;
		} catch (Exception e) {
			return fail(ERROR_NO_FINGER);
		}
	}

	// Quality 0..100 from the spread of the grey levels.
	public long getImageQuality(int width, int height, byte[] image, int[] quality) {
		double sum = 0, squares = 0;
		for (int i = 0; i < width * height; i++) {
			int grey = image[i] & 0xFF;
			sum += grey;
			squares += grey * grey;
		}
		double mean = sum / (width * height);
		quality[0] = (int) Math.min(100, Math.sqrt(squares / (width * height) - mean * mean) * 100 / 64);
		return ERROR_NONE;
	}

	public long getMinutiae(byte[] image, byte[] template) {
		int blockWidth = WIDTH / BLOCKS, blockHeight = HEIGHT / BLOCKS;
		for (int by = 0; by < BLOCKS; by++) {
			for (int bx = 0; bx < BLOCKS; bx++) {
				int sum = 0;
				for (int y = by * blockHeight; y < (by + 1) * blockHeight; y++) {
					for (int x = bx * blockWidth; x < (bx + 1) * blockWidth; x++) {
						sum += image[y * WIDTH + x] & 0xFF;
					}
				}
				template[by * BLOCKS + bx] = (byte) (sum / (blockWidth * blockHeight));
			}
		}
		return ERROR_NONE;
	}

	public long matchForVerification(byte[] template1, byte[] template2, long securityLevel) {
		if (closed) {
			return fail(ERROR_NOT_OPEN);
		}
		int n = BLOCKS * BLOCKS;
		double sa = 0, sb = 0, saa = 0, sbb = 0, sab = 0;
		for (int i = 0; i < n; i++) {
			int a = template1[i] & 0xFF, b = template2[i] & 0xFF;
			sa += a;
			sb += b;
			saa += a * a;
			sbb += b * b;
			sab += a * b;
		}
		double spread = Math.sqrt((n * saa - sa * sa) * (n * sbb - sb * sb));
		boolean matched = spread > 0 && (n * sab - sa * sb) / spread >= securityLevel / 10.0;
		return matched ? ERROR_NONE : 1L;
	}

	private long fail(long code) {
		error = code;
		return code;
	}
}
