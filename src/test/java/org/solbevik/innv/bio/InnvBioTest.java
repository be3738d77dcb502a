package org.solbevik.innv.bio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.Page;

class InnvBioTest {

	static final Path SCANNER = Paths.get(System.getenv("FDX_FINGER_FILE"));
	static final String AFIS = "127.0.0.1|7001";

	InnvBio applet;

	// a finger image of the scanner's size, its own for each seed
	static byte[] finger(int seed) {
		byte[] image = new byte[260 * 300];
		new Random(seed).nextBytes(image);
		return image;
	}

	static void onScanner(int seed) throws Exception {
		Files.createDirectories(SCANNER.getParent());
		Files.write(SCANNER, finger(seed));
	}

	JSONObject call(String method, String arg) {
		return new JSONObject((String) Page.call(applet, method + (arg == null ? "" : "\t" + arg)));
	}

	JSONObject scan(int seed, String slot) throws Exception {
		onScanner(seed);
		return call("OnFingerScan", slot + "|" + AFIS);
	}

	int enrol(int seed) throws Exception {
		assertEquals("200", scan(seed, "0|R").get("code"));
		int id = call("OnEnroll", AFIS).getInt("idkitId");
		Page.call(applet, "OnClear");
		call("OnDeviceInit", null);
		return id;
	}

	@BeforeEach
	void openPage() throws Exception {
		applet = (InnvBio) Page.open(InnvBio.class.getName(), System.out);
		JSONObject device = call("OnDeviceInit", null);
		assertEquals(200, device.get("code"));
		assertEquals(260, device.get("imageWidth"));
		assertEquals(300, device.get("imageHeight"));
	}

	@Test
	void scanKeepsTheFingerAndAnswersItsTemplate() throws Exception {
		JSONObject scanned = scan(101, "0|R");
		assertEquals("200", scanned.get("code"));
		assertEquals(400, Base64.decodeBase64(scanned.getString("minImgStr64")).length);
		assertTrue(scanned.getString("rawImg64").startsWith("iVBORw0KGgo"));

		assertEquals("Finger Already Captured!!", scan(101, "1|R").get("detail"));
		assertEquals("200", scan(101, "0|R").get("code"));
		assertEquals("200", scan(102, "1|R").get("code"));

		assertEquals("0", Page.call(applet, "OnClear"));
		assertEquals("Unable to Capture Fingerprint", scan(101, "0|L").get("detail"));
		call("OnDeviceInit", null);
		assertEquals("200", scan(101, "0|L").get("code"));
	}

	@Test
	void scanWithoutAFingerFails() throws Exception {
		Files.deleteIfExists(SCANNER);
		assertEquals("Unable to Capture Fingerprint", call("OnFingerScan", "0|R|" + AFIS).get("detail"));
	}

	@Test
	void enrolRegistersTheKeptFingersAsOneUser() throws Exception {
		scan(111, "0|R");
		scan(112, "0|L");
		JSONObject enrolled = call("OnEnroll", AFIS);
		assertEquals("[code, idkitId]", new java.util.TreeSet<String>(enrolled.keySet()).toString());
		int id = enrolled.getInt("idkitId");
		assertTrue(id > 0);

		assertEquals("0", Page.call(applet, "OnClear"));
		call("OnDeviceInit", null);
		assertEquals("Finger Already Enrolled", scan(112, "0|R").get("detail"));
		assertEquals("200", scan(113, "0|R").get("code"));
	}

	@Test
	void aSlotScannedAgainKeepsOnlyTheNewFinger() throws Exception {
		scan(141, "0|R");
		enrol(142);
		onScanner(141);
		assertEquals("Finger Not Enrolled!!", call("OnInquiry", AFIS).get("detail"));
	}

	@Test
	void inquiryFindsTheUserOfAFinger() throws Exception {
		int id = enrol(121);
		onScanner(121);
		JSONObject found = call("OnInquiry", AFIS);
		assertEquals("200", found.get("code"));
		assertEquals(id, found.get("idkitId"));

		onScanner(122);
		assertEquals("Finger Not Enrolled!!", call("OnInquiry", AFIS).get("detail"));
	}

	@Test
	void validateChecksAFingerAgainstOneUser() throws Exception {
		int id = enrol(131);
		onScanner(131);
		assertEquals("200", call("OnValidate", id + "|" + AFIS).get("code"));

		onScanner(132);
		assertEquals("Failed to Validate!!", call("OnValidate", id + "|" + AFIS).get("detail"));
	}

	@Test
	void pageWithoutAScannerAnswersDeviceNotConnected() throws Exception {
		ProcessBuilder page = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), Page.class.getName(), InnvBio.class.getName());
		page.environment().remove("FDX_FINGER_FILE");
		page.redirectErrorStream(true);
		Process process = page.start();
		try (OutputStream script = process.getOutputStream()) {
			script.write("OnDeviceInit\n".getBytes());
		}
		String out = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor());
		String result = out.substring(out.indexOf(">>> result: ") + 12).trim();
		assertEquals("401", new JSONObject(result).get("code"));
		assertEquals("Device Not Connected", new JSONObject(result).get("detail"));
	}
}
