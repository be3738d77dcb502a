/*
 * Stand-in for the Innovatrics IDKit client and the AFIS server behind it (neither can be had
 * here). The registered users stay in this process. A score compares two fingerprint images
 * pixel by pixel: the correlation of their grey levels times 20000, so the same image scores
 * 20000 and unrelated ones about 0.
 */
package com.innovatrics.idkit;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;

import javax.imageio.ImageIO;

public class IDKit {

	public enum ConfigParameter {
		CFG_STORE_IMAGES, CFG_SIMILARITY_THRESHOLD, CFG_BEST_CANDIDATES_COUNT, CFG_IDENTIFICATION_SPEED,
		CFG_RESOLUTION_DPI
	}

	public enum FingerPosition {
		UNKNOWN_FINGER, RIGHT_THUMB, RIGHT_INDEX, RIGHT_MIDDLE, RIGHT_RING, RIGHT_LITTLE, LEFT_THUMB,
		LEFT_INDEX, LEFT_MIDDLE, LEFT_RING, LEFT_LITTLE
	}

	public static class SearchResult {
		public int userID;
	}

	public static class MatchResult {
		public int score;
		public int bestIndex;
	}

	private static final IDKit INSTANCE = new IDKit();
	private static final ArrayList<User> USERS = new ArrayList<User>();

	private final EnumMap<ConfigParameter, Integer> parameters = new EnumMap<ConfigParameter, Integer>(
			ConfigParameter.class);
	private String server;

	public static IDKit getInstance() {
		return INSTANCE;
	}

	public void initClient(String connection) throws IDKitException {
		if (!connection.contains("server=")) {
			throw new IDKitException("No server in " + connection);
		}
		server = connection;
	}

	public void setParameter(ConfigParameter parameter, int value) {
		parameters.put(parameter, value);
	}

	public void terminateModule() {
		server = null;
	}

	public byte[] convertRawImage2Bmp(int width, int height, byte[] raw) throws IDKitException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		System.arraycopy(raw, 0, ((DataBufferByte) image.getRaster().getDataBuffer()).getData(), 0, width * height);
		try {
			ByteArrayOutputStream bmp = new ByteArrayOutputStream();
			ImageIO.write(image, "bmp", bmp);
			return bmp.toByteArray();
		} catch (IOException e) {
			throw new IDKitException(e.getMessage());
		}
	}

	public int registerUser(User user) throws IDKitException {
		connected();
		if (user.fingerprints.isEmpty()) {
			throw new IDKitException("User has no fingerprint");
		}
		synchronized (USERS) {
			USERS.add(user);
			return USERS.size();
		}
	}

	// Compares all of the user's fingerprints with every stored one.
	public SearchResult[] findUser(User user) throws IDKitException {
		return search(user.fingerprints);
	}

	public SearchResult[] findFingerprint(User user, int index) throws IDKitException {
		ArrayList<byte[]> one = new ArrayList<byte[]>();
		one.add(user.fingerprints.get(index));
		return search(one);
	}

	public MatchResult matchFingerprint(User user, int index, int userId) throws IDKitException {
		connected();
		User stored = stored(userId);
		MatchResult result = new MatchResult();
		for (int i = 0; i < stored.fingerprints.size(); i++) {
			int score = score(user.fingerprints.get(index), stored.fingerprints.get(i));
			if (score > result.score) {
				result.score = score;
				result.bestIndex = i + 1;
			}
		}
		return result;
	}

	private SearchResult[] search(ArrayList<byte[]> fingerprints) throws IDKitException {
		connected();
		ArrayList<int[]> found = new ArrayList<int[]>();
		synchronized (USERS) {
			for (int id = 1; id <= USERS.size(); id++) {
				int best = 0;
				for (byte[] stored : USERS.get(id - 1).fingerprints) {
					for (byte[] fingerprint : fingerprints) {
						best = Math.max(best, score(fingerprint, stored));
					}
				}
				if (best >= parameter(ConfigParameter.CFG_SIMILARITY_THRESHOLD, 0)) {
					found.add(new int[] { id, best });
				}
			}
		}
		found.sort((x, y) -> y[1] - x[1]);
		SearchResult[] results = new SearchResult[parameter(ConfigParameter.CFG_BEST_CANDIDATES_COUNT, 1)];
		for (int i = 0; i < results.length; i++) {
			results[i] = new SearchResult();
			results[i].userID = i < found.size() ? found.get(i)[0] : 0;
		}
		return results;
	}

	private static int score(byte[] bmp1, byte[] bmp2) throws IDKitException {
		int[] a = greys(bmp1), b = greys(bmp2);
		if (a.length != b.length) {
			return 0;
		}
		double n = a.length, sa = 0, sb = 0, saa = 0, sbb = 0, sab = 0;
		for (int i = 0; i < a.length; i++) {
			sa += a[i];
			sb += b[i];
			saa += (double) a[i] * a[i];
			sbb += (double) b[i] * b[i];
			sab += (double) a[i] * b[i];
		}
		double spread = Math.sqrt((n * saa - sa * sa) * (n * sbb - sb * sb));
		return spread > 0 ? (int) Math.max(0, 20000 * (n * sab - sa * sb) / spread) : 0;
	}

	private static int[] greys(byte[] bmp) throws IDKitException {
		try {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(bmp));
			return image.getRaster().getPixels(0, 0, image.getWidth(), image.getHeight(), (int[]) null);
		} catch (Exception e) {
			throw new IDKitException("Not a BMP image");
		}
	}

	private User stored(int userId) throws IDKitException {
		synchronized (USERS) {
			if (userId < 1 || userId > USERS.size()) {
				throw new IDKitException("No user " + userId);
			}
			return USERS.get(userId - 1);
		}
	}

	private int parameter(ConfigParameter parameter, int otherwise) {
		Integer value = parameters.get(parameter);
		return value == null ? otherwise : value;
	}

	private void connected() throws IDKitException {
		if (server == null) {
			throw new IDKitException("Client not initialised");
		}
	}
}
