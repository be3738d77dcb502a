package org.solbevik.innv.bio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JApplet;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import SecuGen.FDxSDK.jni.JFPLib;
import stubs.Page;

class CardAppletTest {

	static final String PERSONAL = "NAME=JOHN DOE|DOB=1990-01-01|ADDRESS=12 HARBOUR ROAD, DAR ES SALAAM"
			+ "|ID=AB1234567|NATIONALITY=TZ|PHONE=+255700000000|ISSUED=2026-12-17";
	// companyKey .. lPersonal, wallets A to E, bio file, personal data, fee
	static final String[] PERS = { "ANY", "0000054321", "1234567890123456", "0000000000000000", "0002", "0010",
			"2FE2", "000A", "1001", "04EF", "1002", "0190", "14", "02", "1003", "0190", "14", "02", "", "", "", "",
			"1004", "0064", "0A", "02", "", "", "", "", "1005", "07F0", "CB", "01", PERSONAL, "0000001500" };

	JApplet applet;

	@BeforeEach
	void freshCard() throws Exception {
		applet = Page.open(CardApplet.class.getName(), System.out);
		CardTransactions card = connected();
		assertTrue(card.virginizeCard("0011223344556677"));
		assertFalse(card.selectFile("3F00"));
	}

	static CardTransactions connected() {
		CardTransactions card = new CardTransactions();
		card.connectTerminal();
		card.cardConnect();
		return card;
	}

	Object call(String... words) {
		return Page.call(applet, String.join("\t", words));
	}

	Object personalise() {
		return call("cardPers\t" + String.join("\t", PERS));
	}

	@Test
	void deviceConnected() {
		assertEquals("0", call("deviceConnected"));
	}

	@Test
	void personaliseThenReadPersonalFile() {
		assertEquals("0", personalise());
		assertEquals(PERSONAL, call("readPers"));
		assertEquals("Card is Already Personalized, Please try to Format & Re-Issue", personalise());
	}

	@Test
	void walletsKeepTheNewestRecordFirst() {
		personalise();
		assertEquals("0", call("writeWallet", "ANY", "1002", "0190", "14", "02", "TXN0001 AMOUNT 00050"));
		assertEquals("0", call("writeWallet", "ANY", "1002", "0190", "14", "02", "TXN0002 AMOUNT 00070"));
		assertEquals("TXN0002 AMOUNT 00070#TXN0001 AMOUNT 00050#", call("readWallet", "ANY", "1002", "0190", "14", "02"));
		assertEquals("0000001500#", call("readWallet", "ANY", "1004", "0064", "0A", "02"));
		assertEquals("-2", call("readWallet", "ANY", "1003", "0190", "14", "02"));
		assertEquals("-2", call("writeWallet", "ANY", "1009", "0190", "14", "02", "TXN0003 AMOUNT 00090"));
	}

	@Test
	void writeLinearPutsTheRecordNumberedInTWallet() {
		personalise();
		assertEquals("0", call("writeLinear", "ANY", "1003", "0190", "14", "01", "LINEAR RECORD ONE..."));
		assertEquals("LINEAR RECORD ONE...#", call("readWallet", "ANY", "1003", "0190", "14", "02"));
		assertEquals("-2", call("writeLinear", "ANY", "1009", "0190", "14", "01", "LINEAR RECORD ONE..."));
	}

	@Test
	void walletUnderAnotherCompanyKeyIsRefused() {
		personalise();
		CardTransactions card = connected();
		assertEquals("667", card.readWalletFile("OTHER_COMPANY_KEY", "1002", "0190", "14", "02"));
		assertEquals("667", card.writeWalletFile("OTHER_COMPANY_KEY", "1002", "0190", "14", "02", "TXN0003 AMOUNT 00090"));
	}

	@Test
	void refusedWritesAreReportedAndKeysAreNotTraced() {
		personalise();
		CardTransactions card = connected();
		assertFalse(card.updatePersonalFile("1009", "04EF", PERSONAL));
		assertEquals("-1", card.updateFeeUdsm("COMPANY_KEY_PLACEHOLDER", "1009", "0064", "0A", "02", "L", "0", "0000001500"));

		PrintStream console = System.out;
		ByteArrayOutputStream traced = new ByteArrayOutputStream();
		System.setOut(new PrintStream(traced, true));
		try {
			card.readWalletFile("TRACED_COMPANY_KEY", "1002", "0190", "14", "02");
		} finally {
			System.setOut(console);
		}
		assertFalse(traced.toString().contains("TRACED_COMPANY_KEY"));
		assertFalse(traced.toString().contains(Utility.GenNewKey("TRACED_COMPANY_KEY", card.rCardNumber())));
	}

	@Test
	void formatCardIsStoppedByThePlaceholderKey() {
		personalise();
		assertEquals("Failed to Format the Card : -1", call("formatCard"));
		assertEquals(PERSONAL, call("readPers"));
	}

	static byte[] template(int seed) {
		byte[] template = new byte[400];
		new JFPLib().getMinutiae(InnvBioTest.finger(seed), template);
		return template;
	}

	@Test
	void readBioMatchesAScanAgainstTheTemplatesWritten() {
		personalise();
		StringBuffer bio = new StringBuffer();
		for (int seed = 11; seed <= 14; seed++) {
			bio.append(Base64.encodeBase64String(template(seed)));
		}
		assertEquals("0", call("writeBio", "1005", "CB", bio.toString()));

		CardTransactions card = connected();
		ArrayList<byte[]> onCard = card.cardFingerPrintRW('R', new FingerPrintVO(), null, "1005", "CB").getAllImages();
		assertEquals(4, onCard.size());
		assertTrue(Arrays.equals(template(13), onCard.get(2)));
		assertTrue(card.isImageMatched(template(13), onCard));
		assertTrue(card.isImageMatched(template(13), onCard));

		assertEquals("0", call("readBio", "1005", "CB", Base64.encodeBase64String(template(13))));
		assertEquals("-1", call("readBio", "1005", "CB", Base64.encodeBase64String(template(15))));
	}

	@Test
	void innvBioHoldsTheSameCardJobs() throws Exception {
		applet = Page.open(InnvBio.class.getName(), System.out);
		assertEquals("0", personalise());
		assertEquals(PERSONAL, call("readPers"));
	}

	@Test
	void transactionFileKeepsTheRecordWritten() {
		CardTransactions card = connected();
		String[] p = PERS;
		assertTrue(card.createUdsmStructures(p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8], p[9], p[10], p[11],
				p[12], p[13], p[14], p[15], p[16], p[17], p[18], p[19], p[20], p[21], p[22], p[23], p[24], p[25], p[26],
				p[27], p[28], p[29], p[30], p[31], p[32], p[33], "1006", "0BB8", "FA", "01", p[35]));
		card.cardTransactionsRW('W', "1006", "FA");
		String read = card.readTransFile(p[0], "1006", "FA");
		assertTrue(read.trim().startsWith("6660|0000000034903005|38104|"), read);
		assertTrue(read.endsWith("|VALUE&"), read);
	}

	@Test
	void cardTransBuildsAndReadsTheSameCard() {
		CardTrans card = new CardTrans();
		card.connectTerminal();
		card.cardConnect();
		assertFalse(card.updatePersonalFile("1001", "04EF", PERSONAL));
		String[] p = PERS;
		assertFalse(createStructures(card));
		System.setProperty("org.solbevik.innv.bio.masterKey", "TEST MASTER KEY");
		try {
			assertTrue(createStructures(card));
		} finally {
			System.clearProperty("org.solbevik.innv.bio.masterKey");
		}
		assertTrue(card.updatePersonalFile("1001", "04EF", PERSONAL));
		assertEquals(PERSONAL, card.readPersonalFile(p[0], "1001", "EF"));
		assertEquals("-1", card.writeWalletFile(p[0], "1009", "0190", "14", "02", "TXN0001 AMOUNT 00050"));

		assertEquals("", card.writeWalletFile(p[0], "1002", "0190", "14", "02", "TXN0001 AMOUNT 00050"));
		card.writeWalletFile(p[0], "1002", "0190", "14", "02", "TXN0002 AMOUNT 00070");
		assertEquals("TXN0002 AMOUNT 00070#TXN0001 AMOUNT 00050>", card.readWalletFile(p[0], "1002", "0190", "14", "02"));
		assertEquals("667", card.readWalletFile("OTHER_COMPANY_KEY", "1002", "0190", "14", "02"));

		assertTrue(card.updateLinearRecord(p[0], "1003", "0190", "14", "01", "LINEAR RECORD ONE..."));
		assertEquals("LINEAR RECORD ONE...#", card.readWalletFile(p[0], "1003", "0190", "14", "02"));
	}

	static boolean createStructures(CardTrans card) {
		String[] p = PERS;
		return card.createStructures(p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8], p[9], p[10], p[11], p[12],
				p[13], p[14], p[15], p[16], p[17], p[18], p[19], p[20], p[21], p[22], p[23], p[24], p[25], p[26], p[27],
				p[28], p[29], p[30], p[31], p[32], p[33]);
	}
}
