/*
 * Drives a PC/SC smart card reader through javax.smartcardio to personalize a card and to read and
 * write its files, sending APDUs built from hex strings and byte chunks. connectTerminal picks a
 * reader and creates the shared byte list, and cardConnect opens a T=0 session and reads the card
 * number and serial; every other method sends commands over that channel, so calls must come in
 * that order. All commands pass through executeAPDU, which leaves the response data in recvStr for
 * the read helpers to return and reports success only as status 0x9000. Key checks derive the key
 * from the companyKey and atrStr fields, so each public method sets those before verifying.
 * createStructures runs the whole personalization sequence, and the wallet and personal-file
 * methods select root, verify, then select their target file.
 */
package org.solbevik.innv.bio;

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
 * The methods share mutable fields such as recvStr, arList and commandBuffer, so concurrent calls
 * on one instance would mix one command's response with another's.
 */
public class CardTrans {

	private Card card;
	private CardTerminal cardTerminal;
	private TerminalFactory terminalFactory;
	private CardChannel cardChannel;
	private List<CardTerminal> cardTerminals;
	private CommandAPDU commandAPDU;
	private ResponseAPDU responseAPDU;
	private ATR atr;
	@SuppressWarnings("rawtypes")
	private Iterator iterator;

	/**
	 * Holds the card number text that key derivation and the CHV1 and 10F1 writes use;
	 * createStructures, csUpdateChvA and the read/write methods reassign it.
	 */
	private String atrStr;
	/**
	 * Fixed at 3 in this class: it must be above 0 for read0002 and read2FE2 to read, and 3
	 * selects the derived-key path in verifyKey.
	 */
	private int iCard_Type = 3;
	/**
	 * Response data of the last command, decoded with the platform default charset; the read
	 * helpers return this field instead of their own result.
	 */
	private String recvStr;
	private byte[] recvByteArr;
	private String cardNumber;
	private String cardSerial;
	private String virginizeKey;
	private String companyKey;
	/**
	 * Rebuilt from scratch before each command that uses it, so no bytes carry over from an
	 * earlier command.
	 */
	private StringBuffer commandBuffer = new StringBuffer();
	/**
	 * Scratch list of byte chunks that Utility.getByteArrayFromArList joins into one APDU. It is
	 * created only in connectTerminal, so methods that clear or fill it need that call first.
	 */
	private ArrayList<byte[]> arList;

	public CardTrans() {

	}

	/**
	 * Returns true when at least one reader is listed. The loop turns each terminal's toString
	 * back into a name and looks it up, so cardTerminal ends up as the last terminal in the list.
	 * A CardException while listing leaves the result false and cardTerminal unset.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean connectTerminal() {

		boolean isTerminalConnected = false;

		terminalFactory = TerminalFactory.getDefault();

		try {
			cardTerminals = TerminalFactory.getDefault().terminals().list();

			iterator = cardTerminals.iterator();

			arList = new ArrayList();

			if (!cardTerminals.isEmpty()) {
				System.out.println(" terminal List is NOT empty ############");
				isTerminalConnected = true;
			}

			while (iterator.hasNext()) {

				String tString = iterator.next().toString();

				System.out.println(" iterator :  " + tString);
				// For example "PC/SC terminal Reader 0" becomes "Reader 0" before the lookup by
				// name.
				cardTerminal = terminalFactory.terminals().getTerminal(tString.replaceFirst("PC/SC terminal", "").trim());

			}
		} catch (CardException e) {

		}

		return isTerminalConnected;

	}

	/**
	 * Needs cardTerminal from connectTerminal. With no card present it returns false without
	 * opening a session. On success it keeps the basic channel for executeAPDU, then reads file
	 * 0002 and then 2FE2 (arguments run left to right) and stores both through
	 * setCardStrings('B'). connected is set before those reads, so a failed read still returns
	 * true.
	 */
	public boolean cardConnect() {

		boolean connected = false;

		try {

			if (cardTerminal.isCardPresent()) {

				card = cardTerminal.connect("T=0");

				atr = card.getATR();

				cardChannel = card.getBasicChannel();
				connected = true;
				setCardStrings('B', read0002(), read2FE2());

			}

		} catch (CardException ce) {
			ce.printStackTrace();
		}

		return connected;
	}

	/**
	 * Selects root 3F00, then 2FE2, then reads 10 bytes (Le 0x0A) from offset 0. It returns ""
	 * when either select fails; otherwise it returns whatever the read left in recvStr.
	 */
	private String read2FE2() {
		if (iCard_Type <= 0)
			return "";
		try {
			if (selectFile("3F00") == false)
				return "";
			if (selectFile("2FE2") == false)
				return "";

			readBinaryFile("00", "00", "0A");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return recvStr;
	}

	/**
	 * Same path as read2FE2 for file 0002, reading 16 bytes (Le 0x10).
	 */
	private String read0002() {
		if (iCard_Type <= 0)
			return "";
		try {
			if (selectFile("3F00") == false)
				return "";
			if (selectFile("0002") == false)
				return "";

			readBinaryFile("00", "00", "10");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return recvStr;
	}

	/**
	 * disconnect(false) ends the session without resetting the card; a CardException gives false.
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
	 * Builds SELECT by id as 00 A4 00 00 02 followed by the two-byte id, for example "3F00" gives
	 * 00 A4 00 00 02 3F 00. It returns true only on 9000, and callers treat false as a missing
	 * file and create it.
	 */
	public boolean selectFile(String fileId) {
		StringBuffer buf = new StringBuffer();
		buf.append("00A4");
		buf.append("000002");
		buf.append(fileId);
		return executeAPDU(buf.toString(), "SELECT FILE " + fileId);
	}

	/**
	 * Parses the hex string through Utility into a CommandAPDU, transmits it on cardChannel, and
	 * stores the response data (status bytes excluded) in recvByteArr and recvStr. A
	 * NullPointerException, such as when cardConnect has not set the channel, or a CardException
	 * gives false and an empty recvStr.
	 */
	private boolean executeAPDU(String commandData, String message) {

		System.out.println("Command Data ##  " + commandData + "\t ## Message \t" + message);

		boolean isExecuted = false;

		try {

			commandAPDU = new CommandAPDU(Utility.getByteArFromString(commandData));
			responseAPDU = cardChannel.transmit(commandAPDU);
			System.out.println(" responseAPDU ## " + responseAPDU);
			recvStr = "";
			recvByteArr = responseAPDU.getData();
			recvStr = new String(recvByteArr);

			// Any other status word, warnings included, returns false, but recvStr still holds
			// the response data for callers to read.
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
	 * Same contract as the string overload, for commands assembled from byte chunks that mix hex,
	 * text and derived key bytes.
	 */
	private boolean executeAPDU(byte[] commandData, String message) {

		System.out.println("Command Data ## Array Type \t ## Message \t" + message);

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
	 * 'B' sets both fields, 'K' only the number (padded via getStringPadLeft with "0" to 16), 'S'
	 * only the serial (to 10); any other type leaves both fields unchanged.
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
	 * Sends 80 2E 00 00 08 followed by the key, so the key is expected as 16 hex digits to fill
	 * the 8 bytes that Lc declares.
	 */
	public boolean virginizeCard(String virginizeKey) {

		commandBuffer = new StringBuffer();
		commandBuffer.append("802E");
		commandBuffer.append("000008");
		commandBuffer.append(virginizeKey);

		boolean isExecuted = executeAPDU(commandBuffer.toString(), " VIRGINIZE ");

		return isExecuted;

	}

	/**
	 * Personalizes a card in a fixed order: virginize, init file system, CHV1 and CHVA, card
	 * number file, state change, verify, serial file, personal file, firewall DF 10F0, optional
	 * wallets and bio file, then 10F1. Each f/l/r/t group is the hex file id, length, record
	 * length and type passed to csCreateWallet or csCreateBio. Most step results are ignored;
	 * false comes only from a failed verify when 10F1 exists, a missing master key property, or a
	 * failed 10F1 update.
	 */
	public boolean createStructures(String companyKey, String cardSerial, String cardNumber, String viriginizeKey,
			String fCardNo, String lCardNo, String fSerialNo, String lSerialNo, String fPersonal, String lPersonal,
			String fWalletA, String lWalletA, String rWalletA, String tWalletA, String fWalletB, String lWalletB,
			String rWalletB, String tWalletB, String fWalletC, String lWalletC, String rWalletC, String tWalletC,
			String fWalletD, String lWalletD, String rWalletD, String tWalletD, String fWalletE, String lWalletE,
			String rWalletE, String tWalletE, String fBio, String lBio, String rBio, String tBio) {

		boolean isPersonalized = false;

		setCardStrings('B', cardNumber, cardSerial);
		// atrStr must hold the padded card number before csUpdateChv1 writes it to the card and
		// before csUpdateChvA derives the CHVA key from it.
		atrStr = this.cardNumber;
		this.companyKey = companyKey;

		// VIRGINIZE
		csVirginize(viriginizeKey);

		// INITIALIZE FILE SYSTEM
		csInitFileSystem();

		// UPDATE CHV1
		selectFile("0000");
		csUpdateChv1();

		// UPDATE CHVA
		selectFile("0900");
		csUpdateChvA();

		// A card number file that cannot be selected is created as a transparent file and then
		// selected, so the write below lands on it.
		if (selectFile(fCardNo) == false) {

			createTransparentFile(fCardNo, lCardNo);
			selectFile(fCardNo);

		}

		// WRITE CARD NO
		setCardStrings('K', this.cardNumber, "");
		updateBinaryFile(lCardNo, this.cardNumber, "WRITE CARD NUMBER FILE");

		// CHANGE CARD STATE FROM PRE-PER TO PER STATE
		csChangeState();

		// VERIFY KEY
		boolean verified = verifyKey(0, "verify key error");
		// Neither verification result stops the sequence; both only have to run before the serial
		// file is written.
		verified = verifyKey(2, "verify key error");

		// Root is selected first so the serial file is looked up from 3F00; if root itself fails,
		// creation is skipped.
		if (selectFile("3F00") == true && selectFile(fSerialNo) == false) {

			createTransparentFile(fSerialNo, lSerialNo);
			selectFile(fSerialNo);

		}

		// WRITING CARD SERIAL NUMBER
		setCardStrings('S', "", this.cardSerial);
		updateBinaryFile(lSerialNo, this.cardSerial, "WRITING CARD SERIAL NUMBER");

		if (selectFile(fPersonal) == false) {

			csCreatePersonalFile(fPersonal, lPersonal);
			selectFile(fPersonal);

		}

		// Wallets are later selected under 10F0, so the firewall DF is created from root when it
		// cannot be selected.
		if (selectFile("10F0") == false) {

			// select root first (MF)
			selectFile("3F00");

			// CREATE FIREWALL DF
			csCreateFirewall();

		}

		// An empty file id skips that wallet slot; a null id would throw NullPointerException
		// here.
		if (!fWalletA.equalsIgnoreCase("")) {

			csCreateWallet(fWalletA, lWalletA, rWalletA, tWalletA);

		}
		if (!fWalletB.equalsIgnoreCase("")) {

			csCreateWallet(fWalletB, lWalletB, rWalletB, tWalletB);

		}
		if (!fWalletC.equalsIgnoreCase("")) {

			csCreateWallet(fWalletC, lWalletC, rWalletC, tWalletC);

		}
		if (!fWalletD.equalsIgnoreCase("")) {

			csCreateWallet(fWalletD, lWalletD, rWalletD, tWalletD);

		}
		if (!fWalletE.equalsIgnoreCase("")) {

			csCreateWallet(fWalletE, lWalletE, rWalletE, tWalletE);

		}

		if (!fBio.equalsIgnoreCase("")) {

			csCreateBio(fBio, lBio, rBio, tBio);

		}

		// cardNo is the number read back from file 0002, padded to 16 characters, and is the input
		// for the 10F1 key below.
		String cardNo = rCardNumber();

		// A missing 10F1 is created by csCreateF1, which verifies key 0 itself; when 10F1 exists,
		// key 0 must verify here or the method returns false.
		if (selectFile("10F1") == false) {

			csCreateF1();

		}

		else {

			if (verifyKey(0, "verify key error") == false)
				return false;

		}

		// The new key depends on the card number just read back from file 0002, not on the value
		// passed in, and on the master key that the deployment sets; without it, no 10F1 key.
		String masterKey = System.getProperty("org.solbevik.innv.bio.masterKey");
		if (masterKey == null)
			return false;
		byte[] newGenKey = Utility.GenNewKey(masterKey, cardNo).getBytes();

		// By this point atrStr holds the value csUpdateChvA produced, and updateF1 writes its
		// first 8 bytes after the key.
		isPersonalized = updateF1(newGenKey, atrStr.getBytes());

		return isPersonalized;
	}

	/**************************
	 * Application Specific Functions
	 ************************************/

	// VIRGINIZATION APDU COMMAND
	private boolean csVirginize(String viriginizeKey) {

		commandBuffer = new StringBuffer();
		commandBuffer.append("802E");
		commandBuffer.append("000008");
		commandBuffer.append(viriginizeKey);

		return executeAPDU(commandBuffer.toString(), " VIRGINIZE ");

	}

	// INITIALIZE FILE SYSTEM
	private boolean csInitFileSystem() {

		// Sends a fixed 80 5C command with no card-specific input, so every card gets the same
		// initialization data.
		commandBuffer = new StringBuffer();
		commandBuffer.append("805C");
		commandBuffer.append("000A08");
		commandBuffer.append("E26E55CB7F9F41F400");

		return executeAPDU(commandBuffer.toString(), "INITIALIZE FILE SYSTEM");
	}

	// CHV1 UPDATE BINARY COMMAND
	private boolean csUpdateChv1() {

		// The whole commandBuffer, header included, becomes chunk 0. Lc 0x17 = 23 adds up as 3 + 8
		// + 2 fixed data bytes, 8 bytes from a 16-digit atrStr read as hex, and the final 2 bytes.
		commandBuffer = new StringBuffer();
		commandBuffer.append("00D6");
		commandBuffer.append("000017");
		commandBuffer.append("010000").append("3131313131313131").append("0303");

		arList.clear();
		arList.add(0, Utility.getByteArFromString(commandBuffer.toString()));
		arList.add(1, Utility.getByteArFromString(atrStr));
		arList.add(2, Utility.getByteArFromString("0303"));

		return executeAPDU(Utility.getByteArrayFromArList(arList), "CHV1 UPDATE BINARY");
	}

	// UPDATE CHVA COMMAND
	private boolean csUpdateChvA() {

		// atrStr is replaced here and keeps the new value, so verifyKey later derives the key from
		// the same companyKey and atrStr that this method writes. After the 00 D6 00 00 17 header
		// the data is 010000, the derived key, 0303, sixteen "0" digits, then 030300.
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
		arList.add(3, Utility.getByteArFromString(Utility.getStringPadLeft("0", "0", 16)));
		arList.add(4, Utility.getByteArFromString("030300"));

		return executeAPDU(Utility.getByteArrayFromArList(arList), "UPDATE CHVA FILE");

	}

	// CHANGE CARD STATE FROM PRE-PER TO PER STATE, THEN TO OP STATE
	private boolean csChangeState() {

		// Sends two 80 5E commands, P2 00 then P2 01, in that order; the first one's status is
		// ignored and only the second decides the return value.
		commandBuffer = new StringBuffer();
		commandBuffer.append("805E");
		commandBuffer.append("000000");

		executeAPDU(commandBuffer.toString(), "CHANGE CARD STATE FROM PRE-PER TO PER STATE");

		commandBuffer = new StringBuffer();
		commandBuffer.append("805E");
		commandBuffer.append("000100");

		return executeAPDU(commandBuffer.toString(), "CHANGE CARD STATE FROM PER STATE TO OP STATE");

	}

	// CREATE PERSONAL FILE COMMAND
	private boolean csCreatePersonalFile(String fileId, String fileLen) {

		// fileLen goes in twice, after the 850F tag and again before the closing 00, around fixed
		// bytes; Lc stays fixed at 0x11 whatever the arguments are.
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

	// CREATE FIREWALL DF COMMAND
	private boolean csCreateFirewall() {

		// The create command is entirely fixed. Afterwards 10F0 is selected and key 0 verified,
		// but the return value reflects only the create status.
		boolean isExecuted = false;

		commandBuffer = new StringBuffer();
		commandBuffer.append("80E0");
		commandBuffer.append("000011");
		commandBuffer.append("850F110010F01000003333010400000000");

		isExecuted = executeAPDU(commandBuffer.toString(), "CREATE FIREWALL DF 10F0");

		selectFile("10F0");
		verifyKey(0, "verify key error");

		return isExecuted;

	}

	// CREATE WALLET FILE COMMAND
	private boolean csCreateWallet(String fWallet, String lWallet, String rWallet, String tWallet) {

		// Selects 10F0 first so the wallet id is looked up and created from there; it returns true
		// whatever the card answers.
		selectFile("10F0");

		if (selectFile(fWallet) == false) {

			createFile(fWallet, lWallet, rWallet, tWallet);
			selectFile(fWallet);

		}

		return true;
	}

	// CREATE BIO FILE COMMAND
	private boolean csCreateBio(String fWallet, String lWallet, String rWallet, String tWallet) {

		// Same as csCreateWallet, but it starts from root 3F00 instead of 10F0.
		selectFile("3F00");

		if (selectFile(fWallet) == false) {

			createFile(fWallet, lWallet, rWallet, tWallet);
			selectFile(fWallet);

		}

		return true;
	}

	// CREATE FILE 10F1
	private boolean csCreateF1() {

		// Returns false without creating anything when key 0 fails from root. Otherwise it sends a
		// fixed create for 10F1 and selects it, returning true whatever the card answered.
		selectFile("3F00");

		if (verifyKey(0, "verify key error") == false)
			return false;

		commandBuffer = new StringBuffer();
		commandBuffer.append("80E0");
		commandBuffer.append("000011");
		commandBuffer.append("850F001010F1010033333301040000001000");

		executeAPDU(commandBuffer.toString(), "CREATE FILE 10F1");
		selectFile("10F1");
		return true;
	}

	// UPDATE FILE 10F1 WITH THE GENERATED KEY AND CARD NUMBER
	private boolean updateF1(byte[] newGenKey, byte[] atrStrBytes) {

		// Header 00 DC 01 04 10: Lc 0x10 = 16 is the first 8 key bytes plus the first 8 atrStr
		// bytes, followed by a 00. Both inputs are character bytes from String.getBytes, and
		// Arrays.copyOfRange zero-fills either one if it is shorter than 8.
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

	// READ CARD NUMBER FILE COMMAND
	private String rCardNumber() {

		// Select and read results are not checked, so recvStr may hold "" after a failure and then
		// pads to sixteen zeros.
		try {

			selectFile("3F00");
			selectFile("0002");

			// READ CARD NO & SERIAL
			readBinaryFile("00", "00", "10");

		} catch (Exception e) {
			e.printStackTrace();
		}

		StringBuffer respBuffer = new StringBuffer();

		// A short read is padded with zeros to 16.
		if (recvStr.length() < 16) {

			respBuffer = new StringBuffer(recvStr);

			// For example, a 5-character read "12345" gets eleven zeros appended on the right,
			// giving "1234500000000000".
			for (int i = recvStr.length(); i < 16; i++) {
				respBuffer.append("0");
			}

			recvStr = respBuffer.toString();

		}

		return recvStr;

	}

	/**
	 * Sends 00 B0 with offset high, offset low and Le, and returns recvStr whatever the status
	 * word was.
	 */
	private String readBinaryFile(String offsetHigh, String offsetLow, String responseLength) {

		StringBuffer buf = new StringBuffer();
		buf.append("00B0");
		buf.append(offsetHigh);
		buf.append(offsetLow);
		buf.append(responseLength);

		executeAPDU(buf.toString(), "READ BINARY");

		return recvStr;

	}

	/**
	 * Lc is fixed at 0x11, so fileLen, fileId, fileType and recordLen must keep the hex widths
	 * that createStructures passes for the command to stay that size.
	 */
	private boolean createFile(String fileId, String fileLen, String recordLen, String fileType) {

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
	 * Uses the same 850F layout as createFile, but with a fixed trailer in place of the type and
	 * record length.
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

	// UPDATE BINARY FILE COMMAND
	private boolean updateBinaryFile(String dataLen, String commandData, String message) {

		// dataLen supplies the bytes after P1 (P2 and Lc when it is two bytes), and commandData is
		// sent as text through getByteArFromText, not as hex. In createStructures lCardNo serves
		// both as the created file's length and as this dataLen.
		boolean isExecuted = false;

		StringBuffer sbuf = new StringBuffer();
		sbuf.append("00D6");
		sbuf.append("00");
		sbuf.append(dataLen);

		arList.clear();
		arList.add(0, Utility.getByteArFromString(sbuf.toString()));
		arList.add(1, Utility.getByteArFromText(commandData));

		isExecuted = executeAPDU(Utility.getByteArrayFromArList(arList), message);

		arList.clear();

		return isExecuted;

	}

	// VERIFY KEY COMMAND
	private boolean verifyKey(int keyPlace, String error) {

		// keyPlace 0 or 1 with iCard_Type 3 sends 00 20 00 0A 08 with the hex key
		// GenNewKey(companyKey, atrStr); other types send 00 2A with a fixed key for each
		// keyPlace. keyPlace 2 sends 00 20 00 01 08 with a trailing 00. Any other keyPlace returns
		// false without sending anything.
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
						keyValue = "2C15E526E93E8A19";
						break;
					case 1:
						keyValue = "1111111111111111";
						break;
					default:
						break;
					}
				}
				break;
			}

			byte[] keyBytes = keyValue.getBytes();

			switch (iCard_Type) {
			case 3: {
				commandBuffer = new StringBuffer();
				commandBuffer.append("0020");
				commandBuffer.append("000A08");
				arList.clear();
				arList.add(0, Utility.getByteArFromString(commandBuffer.toString()));
				arList.add(1, Utility.getByteArFromString(keyValue));
				AppCPIN = executeAPDU(Utility.getByteArrayFromArList(arList), "VERIFY CHV");
				arList.clear();
				return AppCPIN;
			}
			default: {
				commandBuffer = new StringBuffer();
				commandBuffer.append("002A");
				commandBuffer.append("000108");
				arList.clear();
				arList.add(0, Utility.getByteArFromString(commandBuffer.toString()));
				arList.add(1, keyBytes);
				arList.add(2, Utility.getByteArFromString("00"));
				AppCPIN = executeAPDU(Utility.getByteArrayFromArList(arList), "VERIFY KEY");
				arList.clear();
				return AppCPIN;
			}

			}

		case 2:

			AppCPIN = false;

			// keyValue is still "" on this path, so it becomes "11111111": 8 character bytes,
			// matching Lc 08.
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

			AppCPIN = executeAPDU(Utility.getByteArrayFromArList(arList), "VERIFY CHV");
			arList.clear();

			break;

		}

		return AppCPIN;

	}

	// UPDATE PERSONAL FILE COMMAND
	public boolean updatePersonalFile(String fPersonal, String lPersonal, String personalData) {

		// Selects the file and writes it without any key verification of its own, so a card that
		// requires one must be verified earlier in the session.
		selectFile(fPersonal);

		arList.clear();

		// The 5-byte header takes P2 and Lc from the first two bytes of lPersonal. The data is cut
		// or zero-filled to exactly 239 bytes.
		arList.add(0,
				Arrays.copyOfRange(Utility.getByteArFromString("00DC00" + lPersonal), 0, 5));
		// For example, lPersonal "04EF" gives the header 00 DC 00 04 EF, where Lc 0xEF = 239
		// matches the data size.
		arList.add(1, Arrays.copyOfRange(Utility.getByteArFromText(personalData), 0, 239));

		boolean isUpdated = executeAPDU(Utility.getByteArrayFromArList(arList), "UPDATE PERSONAL FILE");

		arList.clear();

		return isUpdated;
	}

	// READ PERSONAL FILE COMMAND
	public String readPersonalFile(String companyKey, String fPersonal, String lPersonal) {

		// Sets companyKey, and sets atrStr to the number read from file 0002, so verifyKey derives
		// the key from the card's stored number. A failed verify is only logged and the read goes
		// ahead. It reads record 1 with P2 04 and Le from lPersonal, then returns
		// Utility.getString(recvStr, "").
		selectFile(fPersonal);

		this.companyKey = companyKey;

		String cardNo = rCardNumber();

		System.out.println(cardNo);
		atrStr = cardNo;

		if (verifyKey(0, "verify key error") == false) {
			System.out.println("Security Command Not Satisified");
		}

		selectFile(fPersonal);
		commandBuffer = new StringBuffer(readRecord("01", "04", lPersonal));
		recvStr = Utility.getString(recvStr, "");
		System.out.println(recvStr);
		return recvStr;

	}

	// READ RECORD COMMAND
	private String readRecord(String recordNumber, String referenceControl, String responseLength) {

		// Sends 00 B2 with the record number, P2 and Le, and returns recvStr whatever the status
		// word was.
		StringBuffer buf = new StringBuffer();
		buf.append("00B2");
		buf.append(recordNumber);
		buf.append(referenceControl);
		buf.append(responseLength);

		executeAPDU(buf.toString(), "READ RECORD");

		return recvStr;
	}

	/**
	 * After root select, verify and the 10F0 select, it writes commandData as a text record
	 * through updateCyclicRecord, with rWallet as Lc.
	 */
	public String writeWalletFile(String companyKey, String fWallet, String lWallet, String rWallet, String tWallet,
			String commandData) {

		// "666", "667" and "668" mark root select, verify and 10F0 select failures, "-1" a refused
		// record update. "" is a record written.
		if (selectFile("3F00") == false)
			return "666";
		this.companyKey = companyKey;
		String cardNo = rCardNumber();

		System.out.println(cardNo);
		atrStr = cardNo;

		if (verifyKey(0, "verify key error") == false)
			return "667";
		if (selectFile("10F0") == false)
			return "668";

		selectFile(fWallet);
		commandBuffer = new StringBuffer();
		commandBuffer.append(commandData);

		if (updateCyclicRecord(rWallet, commandBuffer.toString()) == false)
			return "-1";

		return "";

	}

	/**
	 * Uses the same select-verify sequence and error codes as writeWalletFile. It reads the first
	 * record, then four more, keeping only records longer than 8 characters after trimming: the
	 * first ends with "#", later ones with ">", so "first#second>third>" is a possible result.
	 * Each of the four later records is trimmed before it is appended, unlike the first.
	 */
	public String readWalletFile(String companyKey, String fWallet, String lWallet, String rWallet, String tWallet) {

		StringBuffer responseBuffer = new StringBuffer();

		if (selectFile("3F00") == false)
			return "666";
		this.companyKey = companyKey;
		String cardNo = rCardNumber();

		System.out.println(cardNo);
		atrStr = cardNo;

		if (verifyKey(0, "verify key error") == false)
			return "667";
		if (selectFile("10F0") == false)
			return "668";

		selectFile(fWallet);
		recvStr = getFirstResultFromRecord(rWallet);

		if( recvStr.trim().length() > 8 ) {
			
			responseBuffer.append(recvStr).append("#");
			
		}
		
		for (int i = 1; i < 5; i++) {
			recvStr = getNextResultFromRecord(rWallet).trim();
			System.out.println(recvStr);

			if (recvStr.trim().length() > 8) {

				responseBuffer.append(recvStr).append(">");
			}
		}

		System.out.println("Reading Wallet ## "+fWallet + "\t"+ responseBuffer.toString());
		return responseBuffer.toString();

	}

	/**
	 * Header 00 DC 00 03, then rWallet as the Lc byte, then the text data, whose length should
	 * match that Lc.
	 */
	private boolean updateCyclicRecord(String recordLen, String commandData) {

		arList.clear();
		arList.add(0, Utility.getByteArFromString("00DC0003"));
		arList.add(1, Utility.getByteArFromString(recordLen));
		arList.add(2, Utility.getByteArFromText(commandData));

		return executeAPDU(Utility.getByteArrayFromArList(arList), "UPDATE CYCLIC RECORD");

	}

	/**
	 * Reads with P1 01 and P2 00; readWalletFile calls this once before the
	 * getNextResultFromRecord calls.
	 */
	private String getFirstResultFromRecord(String recordLen) {

		StringBuffer buf = new StringBuffer();
		buf.append("00B2");
		buf.append("0100");
		buf.append(recordLen);

		executeAPDU(buf.toString(), "FETCH 1ST CYCLIC RECORD");

		return recvStr;

	}

	/**
	 * Same as getFirstResultFromRecord except P2 is 02; readWalletFile calls it four times in a
	 * row.
	 */
	private String getNextResultFromRecord(String recordLen) {

		StringBuffer buf = new StringBuffer();
		buf.append("00B2");
		buf.append("0102");
		buf.append(recordLen);

		executeAPDU(buf.toString(), "FETCH NEXT CYCLIC RECORD");

		return recvStr;
	}

	/**
	 * Uses the same select and verify steps as writeWalletFile but returns false instead of codes.
	 * The header is 00 DC, P1 from tWallet, P2 04, Lc from rWallet, followed by the text data.
	 */
	public boolean updateLinearRecord(String companyKey, String fWallet, String lWallet, String rWallet, String tWallet,
			String commandData) {

		if (selectFile("3F00") == false)
			return false;
		this.companyKey = companyKey;
		String cardNo = rCardNumber();

		System.out.println(cardNo);
		atrStr = cardNo;

		if (verifyKey(0, "verify key error") == false)
			return false;
		if (selectFile("10F0") == false)
			return false;

		selectFile(fWallet);

		arList.clear();
		arList.add(0, Utility.getByteArFromString("00DC"));
		arList.add(1, Utility.getByteArFromString(tWallet));
		arList.add(2, Utility.getByteArFromString("04"));
		arList.add(3, Utility.getByteArFromString(rWallet));
		arList.add(4, Utility.getByteArFromText(commandData));

		return executeAPDU(Utility.getByteArrayFromArList(arList), "UPDATE LINEAR RECORD");

	}

}
