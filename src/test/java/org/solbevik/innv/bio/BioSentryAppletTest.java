package org.solbevik.innv.bio;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.Page;

class BioSentryAppletTest {

	static final Path SCANNER = Paths.get(System.getenv("BIOSENTRY_FINGER_FILE"));

	ByteArrayOutputStream page = new ByteArrayOutputStream();
	BioSentryApplet applet;

	@BeforeEach
	void openPage() throws Exception {
		applet = (BioSentryApplet) Page.open(BioSentryApplet.class.getName(), new PrintStream(page, true));
	}

	String captureAndSubmit() {
		applet.btnCaptureFing.doClick();
		applet.btnSubmitFing.doClick();
		return page.toString().trim();
	}

	@Test
	void captureWithAFingerSubmitsItsTemplate() throws Exception {
		byte[] template = new byte[1024];
		new Random(7).nextBytes(template);
		Files.createDirectories(SCANNER.getParent());
		Files.write(SCANNER, template);
		StringBuffer hex = new StringBuffer();
		for (byte b : template) {
			hex.append(String.format("%02X", b));
		}
		assertEquals(">>> page: submitForm(\"No Error\", \"0\", \"" + hex + "\")", captureAndSubmit());
	}

	@Test
	void captureWithoutAFingerSubmitsTheDriversError() throws Exception {
		Files.deleteIfExists(SCANNER);
		assertEquals(">>> page: submitForm(\"No response after defined time\", \"-19\", \"" + "0".repeat(2048) + "\")",
				captureAndSubmit());
	}

	@Test
	void bioTestConstructsTheApplet() {
		assertDoesNotThrow(() -> BioTest.main(new String[0]));
	}
}
