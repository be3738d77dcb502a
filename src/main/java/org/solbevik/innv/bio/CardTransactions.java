/*
 * Talks to a smart card through javax.smartcardio and compares fingerprint templates with the
 * SecuGen JFPLib. connectTerminal picks a reader, and cardConnect opens the card over T=0 and
 * loads its card number and serial. After that, every operation is a chain of SELECT, key-verify
 * and read or write APDUs, built as hex strings or joined byte parts and sent through one of the
 * two executeAPDU overloads. Both overloads leave the last response in recvStr and recvByteArr,
 * which the read helpers return, so each card call overwrites what the previous one left.
 * createUdsmStructures lays out a fresh card; most wallet, personal, transaction and fingerprint
 * methods select 3F00 and 10F0 and verify a key derived from companyKey and the card number before
 * touching their target file.
 */
package org.solbevik.innv.bio;

import SecuGen.FDxSDK.jni.FDxDeviceInfoParam;
import SecuGen.FDxSDK.jni.JFPLib;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

/**
 * Holds one reader, one card connection and the last response as instance fields that methods
 * overwrite without locking, so concurrent calls on one instance would interleave their APDUs and
 * responses.
 */
public class CardTransactions {

	private Card card;
	private CardTerminal cardTerminal;
	private TerminalFactory terminalFactory;
	/**
	 * Basic channel opened by cardConnect; every APDU is sent over it. While it is still null,
	 * transmit throws a NullPointerException, which executeAPDU catches and reports as false.
	 */
	private CardChannel cardChannel;
	private List<CardTerminal> cardTerminals;
	private CommandAPDU commandAPDU;
	private ResponseAPDU responseAPDU;
	private ATR atr;
	private Iterator iterator;

	/**
	 * Holds the card number (read back from file 0002, or the padded number in
	 * createUdsmStructures) and serves as the second input of the key derivation in verifyKey and
	 * csUpdateChvA.
	 */
	private String atrStr;

	/**
	 * Only assigned here, so the case-3 branches of verifyKey run and the guards in read0002 and
	 * read2FE2 always pass.
	 */
	private int iCard_Type = 3;
	/**
	 * Data of the last response as a String, with recvByteArr holding the raw bytes. Both are
	 * shared by every read helper. On a caught exception, recvStr becomes "" but recvByteArr keeps
	 * the previous response.
	 */
	private String recvStr;
	private byte[] recvByteArr;

	private String cardNumber;
	private String cardSerial;
	private String virginizeKey;
	/**
	 * Set by each public card operation before verifyKey, which derives the key from it and
	 * atrStr.
	 */
	private String companyKey;
	/**
	 * Scratch buffer reused by the command builders; each builder replaces it with a new buffer
	 * before appending.
	 */
	private StringBuffer commandBuffer = new StringBuffer();
	/**
	 * Shared scratch list for commands built from byte parts; parts are added by index and joined
	 * by Utility.getByteArrayFromArList. It is only created in connectTerminal, so any builder
	 * that uses it throws a NullPointerException if connectTerminal has not run.
	 */
	private ArrayList<byte[]> arList;
	private FDxDeviceInfoParam deviceInfo = new FDxDeviceInfoParam();
	/**
	 * Closed and set to null at the end of every isImageMatched call, which builds a new instance
	 * when it finds null.
	 */
	private JFPLib jfpLib = new JFPLib();
	private long devicePort, ret;
	private BufferedImage rawBufferImage;
	byte[] minuatedImage = new byte[400];

	private ArrayList<byte[]> rightFingerArrFull, leftFingerArrFull,
			rightFingerArrSecu, leftFingerArrSecu;

	/**
	 * Returns true when PC/SC lists at least one reader; a CardException is swallowed and yields
	 * false.
	 */
	public boolean connectTerminal() {

		boolean isTerminalConnected = false;

		terminalFactory = TerminalFactory.getDefault();

		try {

			cardTerminals = TerminalFactory.getDefault().terminals().list();
			iterator = cardTerminals.iterator();

			arList = new ArrayList<byte[]>();
			if (!cardTerminals.isEmpty()) {
				System.out.println(" terminal List is NOT empty ############");
				isTerminalConnected = true;
			}
			// Each pass overwrites cardTerminal, so the last listed reader wins. Its name is
			// recovered by stripping the "PC/SC terminal" prefix from toString and looking it up
			// again.
			while (iterator.hasNext()) {

				String terminalStr = iterator.next().toString();
				System.out.println(" iterator :  " + terminalStr);
				cardTerminal = terminalFactory.terminals().getTerminal(
						terminalStr.replaceFirst("PC/SC terminal", "").trim());
			}

		} catch (CardException e) {

		}

		return isTerminalConnected;
	}

	/**
	 * Precondition: connectTerminal must have set cardTerminal, or isCardPresent throws an
	 * uncaught NullPointerException. Returns false when no card is present or the connect fails.
	 */
	public boolean cardConnect() {

		boolean connected = false;
		try {

			if (cardTerminal.isCardPresent()) {
				card = cardTerminal.connect("T=0");
				atr = card.getATR();
				cardChannel = card.getBasicChannel();
				connected = true;
				// card number from file 0002, serial from file 2FE2
				setCardStrings('B', read0002(), read2FE2());

			}

		} catch (CardException ce) {
			ce.printStackTrace();
		}

		return connected;
	}

	/**
	 * Reads 0x0A = 10 bytes, the same width setCardStrings pads the serial to. Returns "" when
	 * either SELECT fails; after a caught exception it returns whatever recvStr holds.
	 */
	private String read2FE2() {

		if (iCard_Type <= 0)
			return "";

		try {

			if (!selectFile("3F00")) {

				return "";
			}

			if (!selectFile("2FE2")) {

				return "";
			}

			readBinaryFile("00", "00", "0A");

		} catch (Exception e2) {

			e2.printStackTrace();
		}

		return recvStr;
	}

	/**
	 * Reads 0x10 = 16 bytes, the width the card number is padded to. Returns "" on a failed
	 * SELECT.
	 */
	private String read0002() {

		if (iCard_Type <= 0)
			return "";

		try {

			if (!selectFile("3F00")) {

				return "";
			}

			if (!selectFile("0002")) {

				return "";
			}

			readBinaryFile("00", "00", "10");

		} catch (Exception e2) {

			e2.printStackTrace();

		}

		return recvStr;

	}

	/**
	 * Ends the session without resetting the card; throws a NullPointerException if cardConnect
	 * never connected.
	 */
	public boolean cardDisconnect() {

		try {
			card.disconnect(false);
			return true;
		} catch (CardException e) {
			return false;
		}
	}

	/**
	 * Builds SELECT as header 00A4, P1 P2 00 00, Lc 02 and the two-byte id; "3F00" gives
	 * "00A40000023F00". fileId must be exactly four hex digits to match Lc. Returns true only on
	 * status 9000, which callers use to test whether a file exists.
	 */
	public boolean selectFile(String fileId) {

		StringBuffer buf = new StringBuffer();

		buf.append("00A4");
		buf.append("000002");
		buf.append(fileId);
		return executeAPDU(buf.toString(), "SELECT FILE " + fileId);
	}

	/**
	 * Converts the hex command with Utility.getByteArFromString and transmits it. Success means
	 * status word 0x9000. Any other status returns false but still stores the response data, so
	 * recvStr may hold a partial or empty body.
	 */
	private boolean executeAPDU(String commandData, String message) {

		System.out.println("Command Data ##  " + commandData
				+ "\t ## Message \t" + message);
		boolean isExecuted = false;

		try {

			commandAPDU = new CommandAPDU(
					Utility.getByteArFromString(commandData));
			responseAPDU = cardChannel.transmit(commandAPDU);

			System.out.println(" responseAPDU ## " + responseAPDU);
			recvStr = "";
			recvByteArr = responseAPDU.getData();
			recvStr = new String(recvByteArr);
			if (responseAPDU.getSW() == 0x9000) {
				isExecuted = true;
			} else {
				isExecuted = false;
			}

		} catch (NullPointerException npe) {

			npe.printStackTrace();

			isExecuted = false;
			recvStr = "";

		} catch (CardException ce) {
			ce.printStackTrace();
			isExecuted = false;
			recvStr = "";
		}

		return isExecuted;
	}

	/**
	 * Same as the hex-string overload, for commands already joined from byte parts in arList.
	 */
	private boolean executeAPDU(byte[] commandData, String message) {

		System.out.println("Command Data ## Array Type \t ## Message \t"
				+ message);

		boolean isExecuted = false;

		try {

			commandAPDU = new CommandAPDU(commandData);

			responseAPDU = cardChannel.transmit(commandAPDU);

			System.out.println(" responseAPDU ## " + responseAPDU);
			recvStr = "";
			recvByteArr = responseAPDU.getData();
			recvStr = new String(recvByteArr);

			if (responseAPDU.getSW() == 0x9000) {
				isExecuted = true;
			} else {
				isExecuted = false;
			}

		} catch (NullPointerException npe) {

			npe.printStackTrace();
			isExecuted = false;
			recvStr = "";
		} catch (CardException ce) {
			ce.printStackTrace();
			isExecuted = false;
			recvStr = "";
		}

		return isExecuted;

	}

	/**
	 * 'B' sets both the card number (padded with "0" to 16) and the serial (padded to 10), 'K'
	 * sets only the number and 'S' only the serial. Any other character changes nothing.
	 */
	private void setCardStrings(char setType, String cardKey, String cardSerial) {

		switch (setType) {

		case 'B':
			cardNumber = Utility.getStringPadLeft(cardKey, "0", 16);
			this.cardSerial = Utility.getStringPadLeft(cardSerial, "0", 10);

			break;

		case 'K':

			cardNumber = Utility.getStringPadLeft(cardKey, "0", 16);

			System.out.println("###");

			break;

		case 'S':

			this.cardSerial = Utility.getStringPadLeft(cardSerial, "0", 10);

			break;

		default:
			break;

		}

	}

	/**
	 * Sends the same VIRGINIZE command as csVirginize; virginizeKey is appended verbatim as hex,
	 * so it must supply the 8 bytes the 08 length announces.
	 */
	public boolean virginizeCard(String virginizeKey) {

		commandBuffer = new StringBuffer();
		commandBuffer.append("802E");
		commandBuffer.append("000008");
		commandBuffer.append(virginizeKey);

		boolean isExecuted = executeAPDU(commandBuffer.toString(),
				" VIRGINIZE ");

		return isExecuted;

	}

	private boolean csVirginize(String viriginizeKey) {

		commandBuffer = new StringBuffer();
		commandBuffer.append("802E");
		commandBuffer.append("000008");
		commandBuffer.append(viriginizeKey);

		return executeAPDU(commandBuffer.toString(), " VIRGINIZE ");

	}

	/**
	 * Sends a fixed INITIALIZE FILE SYSTEM command with no caller input.
	 */
	private boolean csInitFileSystem() {

		commandBuffer = new StringBuffer();
		commandBuffer.append("805C");
		commandBuffer.append("000A08");
		commandBuffer.append("E26E55CB7F9F41F400");

		return executeAPDU(commandBuffer.toString(), "INITIALIZE FILE SYSTEM");
	}

	/**
	 * Writes three parts in order: the header with a fixed key string, the atrStr bytes and a
	 * trailing 0303. atrStr must be set first, as createUdsmStructures does.
	 */
	private boolean csUpdateChv1() {

		System.out.println("csUpdateChv1 ## " + atrStr);

		commandBuffer = new StringBuffer();
		commandBuffer.append("00D6");
		commandBuffer.append("000017");
		commandBuffer.append("010000").append("3131313131313131")
				.append("0303");

		arList.clear();
		arList.add(0, Utility.getByteArFromString(commandBuffer.toString()));
		arList.add(1, Utility.getByteArFromString(atrStr));
		arList.add(2, Utility.getByteArFromString("0303"));

		return executeAPDU(Utility.getByteArrayFromArList(arList),
				"CHV1 UPDATE BINARY");

	}

	/**
	 * Replaces atrStr with Utility.getString(atrStr, cardNumber) before deriving the key, so this
	 * changes the value later verifyKey calls use. The derived key, 0303, sixteen zero characters
	 * padded by getStringPadLeft and 030300 follow the header.
	 */
	private boolean csUpdateChvA() {

		System.out
		.println("## csUpdateChvAV ## " + atrStr);

		atrStr = Utility.getString(atrStr, cardNumber);

		String newGenKeyStr = Utility.GenNewKey(companyKey, atrStr);

		commandBuffer = new StringBuffer();
		commandBuffer.append("00D6");
		commandBuffer.append("000017");
		commandBuffer.append("010000");

		arList.clear();
		arList.add(0, Utility.getByteArFromString(commandBuffer.toString()));
		arList.add(1, Utility.getByteArFromString(newGenKeyStr));
		arList.add(2, Utility.getByteArFromString("0303"));
		arList.add(3, Utility.getByteArFromString(Utility.getStringPadLeft("0",
				"0", 16)));
		arList.add(4, Utility.getByteArFromString("030300"));

		return executeAPDU(Utility.getByteArrayFromArList(arList),
				"UPDATE CHVA FILE");

	}

	/**
	 * Sends two state-change commands in order. The first result is ignored, so the return value
	 * reflects only the second.
	 */
	private boolean csChangeState() {

		commandBuffer = new StringBuffer();
		commandBuffer.append("805E");
		commandBuffer.append("000000");

		executeAPDU(commandBuffer.toString(),
				"CHANGE CARD STATE FROM PRE-PER TO PER STATE");

		commandBuffer = new StringBuffer();
		commandBuffer.append("805E");
		commandBuffer.append("000100");

		return executeAPDU(commandBuffer.toString(),
				"CHANGE CARD STATE FROM PER STATE TO OP STATE");

	}

	/**
	 * fileLen is spliced in twice, before fileId and again near the end, so both copies always
	 * match.
	 */
	private boolean csCreatePersonalFile(String fileId, String fileLen) {

		commandBuffer = new StringBuffer();
		commandBuffer.append("80E0");
		commandBuffer.append("000011");
		commandBuffer.append("850F");
		commandBuffer.append(fileLen);
		commandBuffer.append(fileId);
		commandBuffer.append("010033333301040000");
		commandBuffer.append(fileLen).append("00");

		return executeAPDU(commandBuffer.toString(), "CREATE PERSONAL FILE");
	}

	/**
	 * Returns only whether the create succeeded; the following SELECT of 10F0 and the key
	 * verification leave their results unused, but they leave 10F0 selected and verified.
	 */
	private boolean csCreateFirewall() {

		boolean isExecuted = false;

		commandBuffer = new StringBuffer();
		commandBuffer.append("80E0");
		commandBuffer.append("000011");
		commandBuffer.append("850F110010F01000003333010400000000");
		isExecuted = executeAPDU(commandBuffer.toString(),
				"CREATE FIREWALL DF 10F0");

		selectFile("10F0");
		verifyKey(0, "verify key error");

		return isExecuted;
	}

	/**
	 * Creates the file under 10F0 only when selecting it fails, so an existing file is kept as is.
	 * Always returns true, even if creation failed.
	 */
	private boolean csCreateWallet(String fWallet, String lWallet,
			String rWallet, String tWallet) {

		selectFile("10F0");

		if (!selectFile(fWallet)) {
			createFile(fWallet, lWallet, rWallet, tWallet);
			selectFile(fWallet);
		}

		return true;
	}

	/**
	 * Same as csCreateWallet but under 3F00 instead of 10F0.
	 */
	private boolean csCreateBio(String fWallet, String lWallet,
			String rWallet, String tWallet) {

		selectFile("3F00");

		if (!selectFile(fWallet)) {
			createFile(fWallet, lWallet, rWallet, tWallet);
			selectFile(fWallet);
		}

		return true;
	}

	/**
	 * Returns false only when key verification fails; the CREATE result is ignored and true is
	 * returned.
	 */
	private boolean csCreateF1() {

		selectFile("3F00");

		if (!verifyKey(0, "verify key error")) {

			return false;
		}

		commandBuffer = new StringBuffer();
		commandBuffer.append("80E0");

		commandBuffer.append("000011");

		commandBuffer.append("850F001010F1010033333301040000001000");

		executeAPDU(commandBuffer.toString(), "CREATE FILE 10F1");
		selectFile("10F1");

		return true;
	}

	/**
	 * Writes the first 8 bytes of each array; Arrays.copyOfRange pads a shorter array with zero
	 * bytes up to 8. A trailing 00 byte follows.
	 */
	private boolean updateF1(byte[] newGenKey, byte[] atrStrBytes) {

		commandBuffer = new StringBuffer();
		commandBuffer.append("00DC");
		commandBuffer.append("010410");

		arList.clear();
		arList.add(0, Utility.getByteArFromString(commandBuffer.toString()));
		arList.add(1, Arrays.copyOfRange(newGenKey, 0, 8));
		arList.add(2, Arrays.copyOfRange(atrStrBytes, 0, 8));
		arList.add(3, Utility.getByteArFromString("00"));

		boolean isPersonalized = executeAPDU(Utility.getByteArrayFromArList(arList), "UPDATE 10F1");

		return isPersonalized;
	}

	/**
	 * Reads 16 bytes from file 0002 and right-pads a shorter result with '0'; for example "1234"
	 * becomes "1234000000000000". Longer results are returned unchanged.
	 */
	public String rCardNumber() {

		try {

			selectFile("3F00");
			selectFile("0002");
			readBinaryFile("00", "00", "10");

		} catch (Exception e) {
			e.printStackTrace();
		}
		StringBuffer respBuffer = new StringBuffer();
		if (recvStr.length() < 16) {
			respBuffer = new StringBuffer(recvStr);
			for (int i = recvStr.length(); i < 16; i++) {
				respBuffer.append("0");
			}

			recvStr = respBuffer.toString();
		}

		System.out.println("cardNumber" + recvStr);
		return recvStr;

	}

	/**
	 * Builds READ BINARY from two offset bytes and a length byte, e.g. ("00","00","10") gives
	 * "00B0000010". Returns recvStr whether or not the status was 9000.
	 */
	private String readBinaryFile(String offsetHigh, String offsetLow,
			String responseLength) {

		StringBuffer buf = new StringBuffer();

		buf.append("00B0");
		buf.append(offsetHigh);
		buf.append(offsetLow);
		buf.append(responseLength);

		executeAPDU(buf.toString(), "READ BINARY");

		return recvStr;
	}

	/**
	 * Joins fileLen, fileId, fileType, a fixed block, recordLen and 00 after a header that
	 * announces 0x11 bytes. readTransFile calls it as ("10F1","0BB8","FA","01").
	 */
	private boolean createFile(String fileId, String fileLen,
			String recordLen, String fileType) {

		StringBuffer buf = new StringBuffer();

		buf.append("80E0");
		buf.append("000011");
		buf.append("850F");
		buf.append(fileLen);
		buf.append(fileId);
		buf.append(fileType);
		buf.append("003633330104000000");
		buf.append(recordLen);
		buf.append("00");

		return executeAPDU(buf.toString(), "CREATE FILE " + fileId);
	}

	/**
	 * Like createFile, but the type and access bytes are fixed and only the length and id vary.
	 */
	private boolean createTransparentFile(String fileId, String fileLen) {

		StringBuffer buf = new StringBuffer();

		buf.append("80E0");
		buf.append("000011");
		buf.append("850F");
		buf.append(fileLen);
		buf.append(fileId);
		buf.append("00000A000005040000000000");

		return executeAPDU(buf.toString(), "CREATE TRANSPARENT FILE " + fileId);

	}

	/**
	 * Header is 00D6, 00 and then dataLen verbatim, so dataLen must supply the rest of the header
	 * bytes. The data goes through getByteArFromText rather than the hex converter.
	 */
	private boolean updateBinaryFile(String dataLen, String commandData,
			String message) {

		boolean isExecuted = false;

		StringBuffer sbuf = new StringBuffer();
		sbuf.append("00D6");
		sbuf.append("00");
		sbuf.append(dataLen);

		arList.clear();
		arList.add(0, Utility.getByteArFromString(sbuf.toString()));
		arList.add(1, Utility.getByteArFromText(commandData));

		isExecuted = executeAPDU(Utility.getByteArrayFromArList(arList),
				message);

		arList.clear();

		return isExecuted;
	}

	/**
	 * Key places 0 and 1 share one path: with iCard_Type 3 the key is GenNewKey(companyKey,
	 * atrStr). The other card types fall back to fixed strings by key place. Place 2 starts with
	 * an empty key, so the length check always pads it to "11111111". Any other keyPlace sends
	 * nothing and returns false.
	 */
	private boolean verifyKey(int keyPlace, String error) {

		System.out.println("Verify Key #### " + keyPlace);

		String keyValue = "";
		boolean AppCPIN = false;

		switch (keyPlace) {

		case 0:
		case 1:

			switch (iCard_Type) {
			case 3:
				keyValue = Utility.GenNewKey(companyKey, atrStr);
				break;

			default:
				if (keyValue.trim().equals("")) {
					switch (keyPlace) {

					case 0:
						keyValue = "DEFAULT_KEY_PLACEHOLDER";
						break;
					case 1:
						keyValue = "1111111111111111";
						break;
					}
				}
				break;
			}

			byte[] keyBytes = keyValue.getBytes();

			switch (iCard_Type) {

			case 3:

				commandBuffer = new StringBuffer();
				commandBuffer.append("0020");
				commandBuffer.append("000A08");
				commandBuffer.append(keyValue);

				// In this branch the key text is appended to the hex header and the whole string
				// goes through getByteArFromString. The other branch appends keyBytes from
				// getBytes() as a separate part.
				AppCPIN = executeAPDU(
						Utility.getByteArFromString(commandBuffer.toString()),
						"Verify CHV");

				arList.clear();
				break;

			default:
				// other card types use the general security command
				commandBuffer = new StringBuffer();
				commandBuffer.append("002A");
				commandBuffer.append("000108");

				arList.clear();
				arList.add(0,
						Utility.getByteArFromString(commandBuffer.toString()));
				arList.add(1, keyBytes);
				arList.add(2, Utility.getByteArFromString("00"));

				AppCPIN = executeAPDU(Utility.getByteArrayFromArList(arList),
						"VERIFY KEY");
				arList.clear();

			}

			break;

		case 2:

			AppCPIN = false;

			if (keyValue.trim().length() <= 8) {

				keyValue = keyValue + "11111111";
			}

			byte[] keyByte = keyValue.getBytes();

			commandBuffer = new StringBuffer();

			commandBuffer.append("0020");
			commandBuffer.append("000108");

			arList.clear();
			arList.add(0, Utility.getByteArFromString(commandBuffer.toString()));
			arList.add(1, keyByte);
			arList.add(2, Utility.getByteArFromString("00"));

			AppCPIN = executeAPDU(Utility.getByteArrayFromArList(arList),
					"VERIFY CHV");

			arList.clear();

			break;

		}

		return AppCPIN;
	}

	// For Personal Data File Update & Read
	public boolean updatePersonalFile(String fPersonal, String lPersonal,
			String personalData) {

		selectFile(fPersonal);

		arList.clear();

		arList.add(
				0,
				Arrays.copyOfRange(
						Utility.getByteArFromString("00DC00" + lPersonal), 0, 5));
		arList.add(1,
				Arrays.copyOfRange(
						Utility.getByteArFromText(personalData), 0, 239));
		boolean isUpdated = executeAPDU(Utility.getByteArrayFromArList(arList),
				"UPDATE PERSONAL FILE");

		arList.clear();

		return isUpdated;
	}

	/**
	 * Sets companyKey and atrStr from the card number, then verifies key 0. A failed verification
	 * is only logged, and record 01 is still read. Returns recvStr after Utility.getString
	 * processing.
	 */
	public String readPersonalFile(String companyKey, String fPersonal,
			String lPersonal) {

		selectFile(fPersonal);
		this.companyKey = companyKey;

		String cardNo = rCardNumber();
		System.out.println(cardNo);
		this.atrStr = cardNo;

		if (!verifyKey(0, "verify key error")) {

			System.out.println("Security Command Not Satisified");

		}

		selectFile(fPersonal);

		commandBuffer = new StringBuffer(readRecord("01", "04", lPersonal));

		recvStr = Utility.getString(recvStr, "");
		System.out.println(recvStr);

		return recvStr;
	}

	/**
	 * Sends 00B2 with the record number and mode 04, and returns the trimmed text. Callers that
	 * need the raw bytes read recvByteArr right after, before another APDU overwrites it.
	 */
	private String getResultFromLinearRecord(String recordNum,
											 String recordLen) {

		System.out.println("getResultFromLinearRecord: \t" + recordNum + "\t"
				+ recordLen);

		StringBuffer buf = new StringBuffer();

		buf.append("00B2");
		buf.append(recordNum);
		buf.append("04");
		buf.append(recordLen);

		executeAPDU(buf.toString(), "READ LINEAR " + recordNum + " RECORD");
		System.out.println("recvStr for Linear data read : \t" + recvStr.trim());
		return recvStr.trim();

	}

	/**
	 * Same layout as getResultFromLinearRecord but with 00DC as the first two bytes and no data
	 * part.
	 */
	private String getResultFromLinearRecordFo(String recordNum,
											   String recordLen) {

		System.out.println("getResultFromLinearRecord: \t" + recordNum + "\t"
				+ recordLen);

		StringBuffer buf = new StringBuffer();

		buf.append("00DC");
		buf.append(recordNum);
		buf.append("04");
		buf.append(recordLen);

		executeAPDU(buf.toString(), "READ LINEAR " + recordNum + " RECORD");
		System.out.println("recvStr for Linear data read : \t" + recvStr.trim());
		return recvStr.trim();

	}

	/**
	 * Caller supplies record number, mode and expected length as two hex digits each, e.g.
	 * ("01","04",lPersonal).
	 */
	private String readRecord(String recordNumber, String recordMode,
							  String responseLength) {

		StringBuffer buf = new StringBuffer();

		buf.append("00B2");
		buf.append(recordNumber);
		buf.append(recordMode);
		buf.append(responseLength);

		executeAPDU(buf.toString(), "READ RECORD");

		return recvStr;
	}

	// Start Wallet
	public String writeWalletFile(String companyKey, String fWallet,
								  String lWallet, String rWallet, String tWallet, String commandData) {

		if (!selectFile("3F00")) {

			return "666";
		}

		this.companyKey = companyKey;

		String cardNo = rCardNumber();
		System.out.println(cardNo);
		this.atrStr = cardNo;

		if (!verifyKey(0, "verify key error")) {

			return "667";
		}

		if (!selectFile("10F0")) {

			return "668";
		}

		selectFile(fWallet);

		commandBuffer = new StringBuffer();
		commandBuffer.append(commandData);

		boolean isUpdated = updateCyclicRecord(rWallet, commandBuffer.toString());

		if (isUpdated) {

			return "1";

		} else {

			return "-1";

		}
	}

	/**
	 * Same checks and error codes as writeWalletFile. It then reads the first cyclic record and 19
	 * more, 20 in all, and keeps only records whose trimmed text is longer than 8 characters, each
	 * followed by "#". Returns "" when none qualify.
	 */
	public String readWalletFile(String companyKey, String fWallet,
								 String lWallet, String rWallet, String tWallet) {

		StringBuffer responseBuffer = new StringBuffer();

		if (!selectFile("3F00")) {

			return "666";
		}

		this.companyKey = companyKey;

		String cardNo = rCardNumber();
		System.out.println(cardNo);
		this.atrStr = cardNo;

		if (!verifyKey(0, "verify key error")) {

			return "667";
		}

		if (!selectFile("10F0")) {

			return "668";
		}

		selectFile(fWallet);

		recvStr = getFirstResultFromRecord(rWallet);

		if (recvStr.trim().length() > 8) {

			responseBuffer.append(recvStr).append("#");
		}

		for (int i = 2; i <= 20; i++) {

			recvStr = getNextResultFromRecord(rWallet).trim();
			System.out.println(recvStr);
			if (recvStr.trim().length() > 8) {

				responseBuffer.append(recvStr).append("#");
			}
		}

		System.out.println("Reading Wallet ## " + fWallet + "\t"
				+ responseBuffer.toString());
		return responseBuffer.toString();
	}

	/**
	 * Prefixes the fixed header 00DC0003 and the recordLen byte to the text data.
	 */
	private boolean updateCyclicRecord(String recordLen, String commandData) {

		arList.clear();
		arList.add(0, Utility.getByteArFromString("00DC0003"));
		arList.add(1, Utility.getByteArFromString(recordLen));
		arList.add(2, Utility.getByteArFromText(commandData));

		System.out.println("00DC0003" + recordLen + commandData);

		return executeAPDU(Utility.getByteArrayFromArList(arList),
				"UPDATE CYCLIC RECORD");
	}

	private String getFirstResultFromRecord(String recordLen) {

		StringBuffer buf = new StringBuffer();

		buf.append("00B2");
		buf.append("0100");
		buf.append(recordLen);

		executeAPDU(buf.toString(), "FETCH 1ST CYCLIC RECORD");

		return recvStr;
	}

	private String getNextResultFromRecord(String recordLen) {

		StringBuffer buf = new StringBuffer();

		buf.append("00B2");
		buf.append("0102");
		buf.append(recordLen);

		executeAPDU(buf.toString(), "FETCH NEXT CYCLIC RECORD");

		return recvStr;
	}

	/**
	 * Uses tWallet as the record-number byte and rWallet as the length byte of the update, with
	 * mode 04 between them. Returns false on any failed select or verification.
	 */
	public boolean updateLinearRecord(String companyKey, String fWallet,
									  String lWallet, String rWallet, String tWallet, String commandData) {

		if (!selectFile("3F00")) {

			return false;

		}

		this.companyKey = companyKey;

		String cardNo = rCardNumber();
		System.out.println(cardNo);

		this.atrStr = cardNo;

		if (!verifyKey(0, "verify key error")) {

			return false;

		}

		if (!selectFile("10F0")) {

			return false;

		}

		selectFile(fWallet);

		arList.clear();
		arList.add(0, Utility.getByteArFromString("00DC"));
		arList.add(1, Utility.getByteArFromString(tWallet));
		arList.add(2, Utility.getByteArFromString("04"));
		arList.add(3, Utility.getByteArFromString(rWallet));
		arList.add(4, Utility.getByteArFromText(commandData));

		return executeAPDU(Utility.getByteArrayFromArList(arList),
				"UPDATE LINEAR RECORD");

	}

	/**
	 * Runs the personalisation steps in a fixed order: virginize, init the file system, write the
	 * CHV files, write the card number, change state, verify, then the serial, personal file,
	 * 10F0, wallets, bio and transaction file. Files are created only when their SELECT fails, and
	 * an empty file id skips that wallet or file. Most step results are ignored; the return value
	 * is that of the final updateF1, or false when an existing 10F1 fails key verification.
	 */
	public boolean createUdsmStructures(String companyKey, String cardSerial,
										String cardNumber, String viriginizeKey, String fCardNo,
										String lCardNo, String fSerialNo, String lSerialNo,
										String fPersonal, String lPersonal, String fWalletA,
										String lWalletA, String rWalletA, String tWalletA,
										String fWalletB, String lWalletB, String rWalletB,
										String tWalletB, String fWalletC, String lWalletC,
										String rWalletC, String tWalletC,
										String fWalletD, String lWalletD, String rWalletD,
										String tWalletD,
										String fWalletE, String lWalletE, String rWalletE,
										String tWalletE,
										String fBio, String lBio, String rBio, String tBio,
										String transFile, String tfLength, String tfRecordLen, String tfFileType,
										String feeBalance) {

		boolean isPersonalized = false;

		setCardStrings('B', cardNumber, cardSerial);

		// atrStr must hold the padded card number before csUpdateChv1 and csUpdateChvA, which read
		// it.
		this.atrStr = this.cardNumber;
		this.companyKey = companyKey;

		csVirginize(viriginizeKey);

		csInitFileSystem();

		selectFile("0000");

		csUpdateChv1();

		selectFile("0900");
		csUpdateChvA();

		if (!selectFile(fCardNo)) {
			createTransparentFile(fCardNo, lCardNo);
			selectFile(fCardNo);
		}

		setCardStrings('K', this.cardNumber, "");

		updateBinaryFile(lCardNo, this.cardNumber, "WRITE CARD NUMBER FILE");

		csChangeState();

		boolean b = verifyKey(0, "verify key error");

		b = verifyKey(2, "verify key error");

		if (selectFile("3F00") && !selectFile(fSerialNo)) {
			createTransparentFile(fSerialNo, lSerialNo);
			selectFile(fSerialNo);
		}

		setCardStrings('S', "", this.cardSerial);

		updateBinaryFile(lSerialNo, this.cardSerial,
				"WRITING CARD SERIAL NUMBER");

		if (!selectFile(fPersonal)) {
			csCreatePersonalFile(fPersonal, lPersonal);
			selectFile(fPersonal);
		}

		if (!selectFile("10F0")) {

			selectFile("3F00");
			csCreateFirewall();

		}

		// For Wallets
		if (!fWalletA.equalsIgnoreCase("")) {
			selectFile("10F0");
			csCreateWallet(fWalletA, lWalletA, rWalletA, tWalletA);

		}

		// For Wallets
		if (!fWalletB.equalsIgnoreCase("")) {
			selectFile("10F0");
			csCreateWallet(fWalletB, lWalletB, rWalletB, tWalletB);

		}

		// For Wallets
		if (!fWalletC.equalsIgnoreCase("")) {
			selectFile("10F0");
			csCreateWallet(fWalletC, lWalletC, rWalletC, tWalletC);

		}

		// For Wallets
		if (!fWalletD.equalsIgnoreCase("")) {
			selectFile("10F0");
			csCreateWallet(fWalletD, lWalletD, rWalletD, tWalletD);

		}

		// For Wallets
		if (!fWalletE.equalsIgnoreCase("")) {
			selectFile("10F0");
			csCreateWallet(fWalletE, lWalletE, rWalletE, tWalletE);

		}

		// for Bio
		if (!fBio.equalsIgnoreCase("")) {
			csCreateBio(fBio, lBio, rBio, tBio);

		}

		// For transaction file
		if (!transFile.equalsIgnoreCase("")) {
			selectFile("10F0");
			csCreateWallet(transFile, tfLength, tfRecordLen, tfFileType);
		}

		// Reads the number back from file 0002 after it was written; this value, not the argument,
		// feeds the key written to 10F1.
		String cardNo = rCardNumber();

		if (!selectFile("10F1")) {
			csCreateF1();
		} else {
			if (!verifyKey(0, "verify key error")) {

				return false;
			}
		}

		System.out.println("Update Binary ###" + cardNo);

		byte[] newGenKey = Utility.GenNewKey("MASTER_KEY_PLACEHOLDER", cardNo).getBytes();
		isPersonalized = updateF1(newGenKey, atrStr.getBytes());

		return isPersonalized;

	}

	/**
	 * Reads the wallet first and only logs its length; writeWalletFile runs with the same
	 * arguments in either branch, and its code is returned.
	 */
	public String updateFeeUdsm(String companyKey, String fWallet,
								String lWallet, String rWallet, String tWallet, String type,
								String feeAmount, String data) {

		String val = readWalletFile(companyKey, fWallet, lWallet, rWallet,
				tWallet);
		System.out.println("Value Length" + val.length());
		String isWritten;
		if (val.length() > 100) {
			isWritten = writeWalletFile(companyKey, fWallet, lWallet, rWallet, tWallet,
					data);
		} else {
			System.out.println(fWallet + "\n" + lWallet
					+ "\n" + rWallet + "\n" + tWallet + "\n" + data);
			isWritten = writeWalletFile(companyKey, fWallet, lWallet, rWallet, tWallet,
					data);
		}
		return isWritten;
	}

	/*
	 * Reads ('R') or writes ('W') finger images on the card. Each image is
	 * stored as two consecutive linear records of 200 bytes each.
	 */
	public FingerPrintVO cardFingerPrintRW(char type,
										   FingerPrintVO fingerVO, ArrayList<FingerPrintVO> fingerVOArr,
										   String fWallet, String lenWallet) {

		try {
			selectFile("3F00");

			this.companyKey = "CARD_KEY_PLACEHOLDER";

			String cardNo = rCardNumber();

			System.out.println(cardNo);

			this.atrStr = cardNo;
			selectFile("3F00");
			selectFile("10F0");
			ArrayList<byte[]> allImages = new ArrayList<byte[]>();

			if (!verifyKey(0, "verify key error")) {

				System.out.println("Security Command Not Satisified");
			}
			selectFile(fWallet);

			switch (type) {

				case 'R':
					try {
						// i runs 0, 2, 4, 6, 8, giving record pairs 01/02 through 09/10. Record 10
						// takes the two-digit branch.
						for (int i = 0; i < 9; i += 2) {
							int recordNum1 = i + 1;
							int recordNum2 = i + 2;
							String rnm = "";

							if (recordNum1 < 10) {
								rnm = "0" + recordNum1;
							} else if (recordNum1 >= 10) {
								rnm = "" + recordNum1;
							}
							getResultFromLinearRecord(rnm, lenWallet);
							byte[] result1 = recvByteArr;

							System.out.println("\n result1: \n");
							for (int j = 0; j < result1.length; j++) {
								System.out.print(byteToHex(result1[j]));
							}

							String rnm2 = "";
							if (recordNum2 < 10) {
								rnm2 = "0" + recordNum2;
							} else if (recordNum2 >= 10) {
								rnm2 = "" + recordNum2;
							}

							getResultFromLinearRecord(rnm2, lenWallet);
							byte[] result2 = recvByteArr;

							System.out.println("\n result2: \n");
							for (int j = 0; j < result2.length; j++) {
								System.out.print(byteToHex(result2[j]));
							}

							try {
								// A pair counts as an image only if its first record returned more
								// than 50 bytes; a second record shorter than 200 bytes is
								// zero-padded by copyOfRange.
								if (result1.length > 50) {
									allImages.add(getFingerImageFromCard(result1,
											result2));
								}
							} catch (NullPointerException npe) {
								npe.printStackTrace();
							}

						}

					} catch (NullPointerException npe) {
						npe.printStackTrace();
					}

					fingerVO.setAllImages(allImages);

					break;

				case 'W':
					int recordNum = 0;

					// Each image uses two records and recordNum is checked before each, so at most
					// 5 images are written: after four images recordNum is 8, the fifth writes 09
					// and 10 and the loop stops. Each image must be at least 400 bytes, or the
					// second copyOfRange zero-pads it.
					for (int i = 0; i < fingerVOArr.size()
							&& recordNum <= 8; i++) {
						fingerVO = fingerVOArr.get(i);

						byte[] test = fingerVO.getImage();
						for (int j = 0; j < test.length; j++) {
							System.out.print(byteToHex(test[j]));
						}

						String rnm = "";
						if ((++recordNum) < 10) {
							rnm = "0" + recordNum;
						} else if (recordNum >= 10) {
							rnm = "" + recordNum;
						}

						// write the first 200 bytes of the image
						updateFingerImageLinearRecord(rnm, lenWallet,
								Utility.getSubString(Utility.getStringPadLeft(
										fingerVO.getImageType(), " ", 2), 0, 2),
								"1", Arrays.copyOfRange(fingerVO.getImage(), 0,
										200));

						if ((++recordNum) < 10) {
							rnm = "0" + recordNum;
						} else if (recordNum >= 10) {
							rnm = "" + recordNum;
						}

						// Only the second half's result is stored on the VO; a failed first half
						// is not reflected.
						boolean isSaved = updateFingerImageLinearRecord(
								rnm,
								lenWallet,
								Utility.getSubString(Utility.getStringPadLeft(
										fingerVO.getImageType(), " ", 2), 0, 2),
								"2",
								Arrays.copyOfRange(fingerVO.getImage(), 200,
										400));
						fingerVO.setSaved(isSaved);

						System.out.println("FpW######## \t" + recordNum + "\t"
								+ i);

					}
					break;
				default:
					break;
			}

		} catch (Exception ce) {

			ce.printStackTrace();

		}

		return fingerVO;

	}

	/**
	 * Gives no leading zero, so 0x0A prints "a" and -1 prints "ff". The concatenated dumps
	 * therefore cannot be split back into bytes.
	 */
	public static String byteToHex(byte b) {
		int i = b & 0xFF;
		return Integer.toHexString(i);
	}

	/**
	 * Appends, after the image bytes, the 2-character image type and the part marker "1" or "2" as
	 * text.
	 */
	private boolean updateFingerImageLinearRecord(String recordNum,
												  String recordLen, String fingerType, String fingerImageNumber,
												  byte[] fingerImage) {

		boolean b = false;

		arList.clear();
		arList.add(0, Utility.getByteArFromString("00DC"));
		arList.add(1, Utility.getByteArFromString(recordNum));
		arList.add(2, Utility.getByteArFromString("04"));
		arList.add(3, Utility.getByteArFromString(recordLen));
		arList.add(4, fingerImage);
		arList.add(5, Utility.getByteArFromText(fingerType));
		arList.add(6, Utility.getByteArFromText(fingerImageNumber));
		b = executeAPDU(Utility.getByteArrayFromArList(arList),
				"UPDATE LINEAR RECORD");
		System.out.println("updateFingerImageLinearRecord: \t" + b);
		return b;

	}

	private boolean updateLinearRecord(String recordNum, String recordLen,
									   String data) {

		boolean b = false;

		arList.clear();
		arList.add(0, Utility.getByteArFromString("00DC"));
		arList.add(1, Utility.getByteArFromString(recordNum));
		arList.add(2, Utility.getByteArFromString("04"));
		arList.add(3, Utility.getByteArFromString(recordLen));
		arList.add(4, Utility.getByteArFromText(data));

		b = executeAPDU(Utility.getByteArrayFromArList(arList),
				"UPDATE LINEAR RECORD");
		System.out.println("updateLinearRecord: \t" + b);
		return b;

	}

	/**
	 * Joins the first 200 bytes of each record into one 400-byte array; shorter inputs are
	 * zero-padded.
	 */
	private byte[] getFingerImageFromCard(byte[] recvByteArr1, byte[] recvByteArr2) {

		ArrayList<byte[]> fingerImageParts = new ArrayList<byte[]>();

		fingerImageParts.add(0, Arrays.copyOfRange(recvByteArr1, 0, 200));

		fingerImageParts.add(1, Arrays.copyOfRange(recvByteArr2, 0, 200));

		byte[] finalByte = Utility.getByteArrayFromArList(fingerImageParts);

		return finalByte;

	}

	/**
	 * Compares the captured template with each stored one at level 7L and treats a 0 result as a
	 * match. Returns true if any entry matches; an empty list or an exception gives false. jfpLib
	 * is always closed and nulled at the end.
	 */
	public boolean isImageMatched(byte[] capturedImage,
								   ArrayList<byte[]> chipImages) {

		boolean isCaptured = false;
		int capturedNumber = 0, i;

		boolean isMatched = false;

		System.out.println("Device Init ###");

		try {

			if (jfpLib == null) {

				try {

					System.out.println("jfpLib Nullable Loading");

					jfpLib = new JFPLib();

					System.out.println("jfpLib Not Nullable Loaded");

				} catch (Exception e) {

					e.printStackTrace();
				}

			}

			System.out.println("Match Init ###");

			for (i = 0; i < chipImages.size(); i++) {

				if (jfpLib.matchForVerification(chipImages.get(i),
						capturedImage, 7L) == 0L) {

					capturedNumber++;
					isMatched = true;

				}

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (jfpLib != null) {
				jfpLib.close();
				jfpLib = null;
			}
		}

		return isMatched;
	}

	/**
	 * If fTrans cannot be selected, it verifies again and creates file 10F1 with fixed sizes,
	 * whatever fTrans names. It then reads fTrans through cardTransactionsR, which repeats the
	 * select and verify.
	 */
	public String readTransFile(String companyKey, String fTrans, String lTrans) {

		selectFile("3F00");

		this.companyKey = companyKey;

		String cardNo = rCardNumber();
		this.atrStr = cardNo;

		selectFile("10F0");
		if (!verifyKey(0, "verify key error")) {

			System.out.println("Security Command Not Satisified");

		}
		boolean isFile = selectFile(fTrans);
		System.out.println("fTrans:: " + isFile);

		if (isFile == false) {

			selectFile("3F00");
			selectFile("10F0");
			if (!verifyKey(0, "verify key error")) {

				System.out.println("Security Command Not Satisified");

			}

			boolean isCreated = createFile("10F1", "0BB8", "FA", "01");

			selectFile("10F1");
			System.out.println(isCreated);

		}

		return readTxnFile(companyKey, fTrans, lTrans);

	}

	private String readTxnFile(String companyKey, String fTrans, String lTrans) {

		String response = cardTransactionsR('R', fTrans, lTrans);
		System.out.println(response);
		return response;
	}

	/**
	 * 'R' reads record pairs as in cardFingerPrintRW, but the collected list is discarded. 'W'
	 * writes each entry of the fixed sample array to record 01, left-padded with spaces to 250,
	 * the size FA gives in hex. Always returns "".
	 */
	public String cardTransactionsRW(char type, String fWallet, String lenWallet) {

		try {

			this.companyKey = "CARD_KEY_PLACEHOLDER";

			// get this from card.
			String cardNo = rCardNumber();

			System.out.println(cardNo);

			this.atrStr = cardNo;

			selectFile("3F00");

			selectFile("10F0");
			ArrayList<byte[]> allImages = new ArrayList<byte[]>();

			if (!verifyKey(0, "verify key error")) {

				System.out.println("Security Command Not Satisified");
			}
			selectFile(fWallet);

			switch (type) {

				case 'R':
					try {
						for (int i = 0; i < 9; i += 2) {
							int recordNum1 = i + 1;
							int recordNum2 = i + 2;
							String rnm = "";

							if (recordNum1 < 10) {
								rnm = "0" + recordNum1;
							} else if (recordNum1 >= 10) {
								rnm = "" + recordNum1;
							}
							getResultFromLinearRecord(rnm, lenWallet);
							byte[] result1 = recvByteArr;

							System.out.println("\n result1: \n");
							for (int j = 0; j < result1.length; j++) {
								System.out.print(byteToHex(result1[j]));
							}

							String rnm2 = "";
							if (recordNum2 < 10) {
								rnm2 = "0" + recordNum2;
							} else if (recordNum2 >= 10) {
								rnm2 = "" + recordNum2;
							}

							getResultFromLinearRecord(rnm2, lenWallet);
							byte[] result2 = recvByteArr;

							System.out.println("\n result2: \n");
							for (int j = 0; j < result2.length; j++) {
								System.out.print(byteToHex(result2[j]));
							}

							try {
								if (result1.length > 50) {
									allImages.add(getFingerImageFromCard(result1,
											result2));
								}
							} catch (NullPointerException npe) {
								npe.printStackTrace();
							}

						}

					} catch (NullPointerException npe) {
						npe.printStackTrace();
					}

					break;

				case 'W':

					/*--------------------	Write Transactions		--------------------*/

					int recordNum = 1;

					String[] sampleData = {
							"6660|0000000034903005|38104|val3|5|NO|2014-08-13|2014-08-30|10|165.00,Rice*Kgs*364454+Legumes*kg*364455+b1Oil*Lts*364456+b1veg*count*364457+Dry Milk*gms*364458+Millet*kg*364459|VALUE" };
					for (int i = 0; i < sampleData.length; i++) {
						System.out.println(sampleData[i]);
						String rnm = "";
						if ((recordNum) < 10) {
							rnm = "0" + recordNum;
						} else if (recordNum >= 10) {
							rnm = "" + recordNum;
						}

						updateLinearRecord(rnm, "FA",
								Utility.getStringPadLeft(sampleData[i], " ",
										250));
					}
					break;

				default:
					break;
			}

		} catch (Exception ce) {

			ce.printStackTrace();

		}

		return "";

	}

	/**
	 * Reads records 01 to 09 and keeps those whose trimmed text exceeds 20 characters; only their
	 * count is logged, and "" is always returned.
	 */
	public String cardTransactionsW(char type, String fWallet, String lenWallet, String data) {

		try {

			this.companyKey = "CARD_KEY_PLACEHOLDER";

			// get this from card.
			String cardNo = rCardNumber();

			System.out.println(cardNo);

			this.atrStr = cardNo;

			selectFile("3F00");

			selectFile("10F0");
			ArrayList<byte[]> allImages = new ArrayList<byte[]>();

			if (!verifyKey(0, "verify key error")) {

				System.out.println("Security Command Not Satisified");
			}
			selectFile(fWallet);

			try {
				for (int i = 0; i < 9; i++) {
					int recordNum1 = i + 1;

					String rnm = "0" + recordNum1;

					String recvStr = getResultFromLinearRecord(rnm, lenWallet);
					byte[] result1 = recvByteArr;
					if (recvStr.length() > 20)
						allImages.add(result1);
				}
				System.out.println("###############\t "+allImages.size()+"#######");
			} catch (NullPointerException npe) {
				npe.printStackTrace();
			}

		} catch (Exception ce) {

			ce.printStackTrace();

		}

		return "";

	}

	/**
	 * Reads records 01 to 09 after the usual select and verify, and decodes every record whose
	 * trimmed text exceeds 20 characters as ASCII. Each is followed by "&", so a non-empty result
	 * ends with "&". An exception returns whatever was gathered so far.
	 */
	public String cardTransactionsR(char type, String fWallet, String lenWallet) {

		StringBuffer sbuf = new StringBuffer();
		try {

			// get this from card.
			rCardNumber();

			selectFile("3F00");

			selectFile("10F0");

			if (!verifyKey(0, "verify key error")) {

				System.out.println("Security Command Not Satisified");
			}
			selectFile(fWallet);

			try {
				for (int i = 0; i < 9; i++) {
					int recordNum1 = i + 1;

					String rnm = "0" + recordNum1;

					String rs = getResultFromLinearRecord(rnm, lenWallet);

					if (rs.length() > 20) {
						recvStr = new String(recvByteArr, "ASCII");
						sbuf.append(recvStr).append("&");
					}
				}
			} catch (NullPointerException npe) {
				npe.printStackTrace();
			}

		} catch (Exception ce) {

			ce.printStackTrace();

		}

		return sbuf.toString();

	}

}
