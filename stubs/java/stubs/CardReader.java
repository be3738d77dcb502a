/*
 * Stand-in for a PC/SC card reader with one card in it (no reader nor card here): a
 * javax.smartcardio provider whose card answers the commands that CardTransactions and
 * CardTrans send. The card's files stand in one table by their 2-byte id and last for the
 * life of the JVM. install() makes it the default TerminalFactory; call it before the first
 * use of TerminalFactory.
 */
package stubs;

import java.nio.ByteBuffer;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

public class CardReader extends Provider {

	static final String TYPE = "StandInReader";

	public static void install() {
		System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", TYPE);
		if (Security.getProvider(TYPE) == null) {
			Security.addProvider(new CardReader());
		}
	}

	CardReader() {
		super(TYPE, "1.0", "Stand-in card reader with one card");
		put("TerminalFactory." + TYPE, Factory.class.getName());
	}

	public static class Factory extends TerminalFactorySpi {

		public Factory(Object params) {
		}

		protected CardTerminals engineTerminals() {
			return TERMINALS;
		}
	}

	static final CardTerminal TERMINAL = new CardTerminal() {

		public String getName() {
			return "Stand-in Reader 0";
		}

		public Card connect(String protocol) {
			return CARD;
		}

		public boolean isCardPresent() {
			return true;
		}

		public boolean waitForCardPresent(long timeout) {
			return true;
		}

		public boolean waitForCardAbsent(long timeout) {
			return false;
		}

		public String toString() {
			return "PC/SC terminal " + getName();
		}
	};

	static final CardTerminals TERMINALS = new CardTerminals() {

		public List<CardTerminal> list(State state) {
			return Collections.singletonList(TERMINAL);
		}

		public boolean waitForChange(long timeout) {
			return false;
		}
	};

	static final Card CARD = new Card() {

		public ATR getATR() {
			return new ATR(new byte[] { 0x3B, 0x00 });
		}

		public String getProtocol() {
			return "T=0";
		}

		public CardChannel getBasicChannel() {
			return CHANNEL;
		}

		public CardChannel openLogicalChannel() throws CardException {
			throw new CardException("No logical channels");
		}

		public void beginExclusive() {
		}

		public void endExclusive() {
		}

		public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
			throw new CardException("No control commands");
		}

		public void disconnect(boolean reset) {
		}
	};

	static final CardChannel CHANNEL = new CardChannel() {

		public Card getCard() {
			return CARD;
		}

		public int getChannelNumber() {
			return 0;
		}

		public ResponseAPDU transmit(CommandAPDU command) {
			return Memory.process(command);
		}

		public int transmit(ByteBuffer command, ByteBuffer response) {
			ResponseAPDU answer = transmit(new CommandAPDU(command));
			response.put(answer.getBytes());
			return answer.getBytes().length;
		}

		public void close() {
		}
	};

	// The card's files: a body for the binary commands and records for the record commands.
	static class Memory {

		static final HashMap<Integer, Memory> FILES = new HashMap<Integer, Memory>();
		static Memory current;
		static int lastRecord;

		byte[] body = new byte[0];
		ArrayList<byte[]> records = new ArrayList<byte[]>();

		static synchronized ResponseAPDU process(CommandAPDU command) {
			byte[] data = command.getData();
			int p1 = command.getP1(), p2 = command.getP2();
			switch (command.getINS()) {
			case 0xA4: // SELECT
				current = FILES.get(id(data, 0));
				lastRecord = 0;
				return answer(current == null ? 0x6A82 : 0x9000);
			case 0x2E: // VIRGINIZE
				FILES.clear();
				current = null;
				return answer(0x9000);
			case 0x5C: // INITIALISE FILE SYSTEM
				for (int id : new int[] { 0x3F00, 0x0000, 0x0900 }) {
					FILES.put(id, new Memory());
				}
				return answer(0x9000);
			case 0x5E: // CHANGE STATE
				return answer(0x9000);
			case 0xE0: // CREATE FILE
				return answer(FILES.putIfAbsent(id(data, 4), new Memory()) == null ? 0x9000 : 0x6A89);
			case 0x20: // VERIFY
				Memory keyFile = FILES.get(p2 == 0x01 ? 0x0000 : 0x0900);
				boolean same = keyFile != null && keyFile.body.length >= 11
						&& Arrays.equals(Arrays.copyOfRange(keyFile.body, 3, 11), data);
				return answer(same ? 0x9000 : 0x63C0);
			case 0xB0: // READ BINARY
			case 0xD6: // UPDATE BINARY
			case 0xB2: // READ RECORD
			case 0xDC: // UPDATE RECORD
				return current == null ? answer(0x6986) : current.access(command.getINS(), p1, p2, data, command.getNe());
			default:
				return answer(0x6D00);
			}
		}

		ResponseAPDU access(int ins, int p1, int p2, byte[] data, int ne) {
			int offset = p1 << 8 | p2;
			// P2 04: record P1 (00 meaning 1); P2 00: record 1; P2 02: the one after the last read
			int record = p2 == 0x02 ? lastRecord + 1 : p2 == 0x00 ? 1 : Math.max(p1, 1);
			switch (ins) {
			case 0xB0:
				return answer(Arrays.copyOfRange(body, Math.min(offset, body.length), Math.min(offset + ne, body.length)));
			case 0xD6:
				body = Arrays.copyOf(body, Math.max(body.length, offset + data.length));
				System.arraycopy(data, 0, body, offset, data.length);
				return answer(0x9000);
			case 0xB2:
				if (record > records.size() || records.get(record - 1) == null) {
					return answer(0x6A83);
				}
				lastRecord = record;
				byte[] held = records.get(record - 1);
				return answer(Arrays.copyOf(held, Math.min(ne, held.length)));
			default:
				if (p2 == 0x03) { // cyclic: the new record becomes record 1
					records.add(0, data);
					return answer(0x9000);
				}
				while (records.size() < record) {
					records.add(null);
				}
				records.set(record - 1, data);
				return answer(0x9000);
			}
		}

		static int id(byte[] data, int at) {
			return (data[at] & 0xFF) << 8 | data[at + 1] & 0xFF;
		}

		static ResponseAPDU answer(int sw) {
			return new ResponseAPDU(new byte[] { (byte) (sw >> 8), (byte) sw });
		}

		static ResponseAPDU answer(byte[] data) {
			byte[] apdu = Arrays.copyOf(data, data.length + 2);
			apdu[data.length] = (byte) 0x90;
			return new ResponseAPDU(apdu);
		}
	}
}
