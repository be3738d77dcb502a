/*
 * Exposes smart-card operations as public methods that return strings. Each public method runs its
 * protected worker inside AccessController.doPrivileged and turns any thrown exception into its
 * message. Each worker opens a new CardTransactions, connects to the terminal and card, performs
 * one read, write, format or biometric step, and maps the outcome to a string. "0" or the read
 * data means success, "-2" or "-1" a failed card step, and longer text a missing card or reader.
 * No fields are kept, so calls can come in any order.
 */
package org.solbevik.innv.bio;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;

import javax.swing.JApplet;

import org.apache.commons.codec.binary.Base64;

public class CardApplet extends JApplet {

	/**
	 * Permission checks stop at this applet's code rather than its callers'. Any exception,
	 * including a runtime one from the worker, is returned as its message, which may be null.
	 */
	public String deviceConnected() {

		try {

			String isValid = AccessController.doPrivileged(new PrivilegedAction<String>() {
				public String run() {
					String response = checkDevice();
					return response;
				}
			});
			return isValid;
		} catch (Exception ex) {
			ex.printStackTrace();
			return ex.getMessage();
		}

	}

	/**
	 * Only the terminal is checked; no card is needed, and nothing is disconnected afterwards.
	 */
	protected String checkDevice() {

		System.out.println("CARD APPLET VERSION 0.1.1");
		CardTransactions cardTransactions = new CardTransactions();
		boolean isConnected = cardTransactions.connectTerminal();
		if (isConnected) {
			return "0";
		} else {
			return "CardReader Not Detected";
		}
	}

	public String readPers() {

		try {

			String isValid = AccessController.doPrivileged(new PrivilegedAction<String>() {
				public String run() {
					String response = readPersonalFile();
					return response;
				}
			});
			return isValid;
		} catch (Exception ex) {
			ex.printStackTrace();
			return ex.getMessage();
		}

	}

	protected String readPersonalFile() {

		CardTransactions cardTransactions = new CardTransactions();
		boolean isConnected = cardTransactions.connectTerminal();
		System.out.println("isConnected ## " + isConnected);
		boolean isPresent = cardTransactions.cardConnect();
		System.out.println("isPresent ## " + isPresent);
		// Terminal and select results are only logged; card presence alone decides the branch.
		if (isPresent) {
			boolean isFreshCard = cardTransactions.selectFile("3F00");
			System.out.println("isFreshCard ## " + isFreshCard);
			String readString = cardTransactions.readPersonalFile("PERSONAL_FILE_KEY_PLACEHOLDER", "1001", "EF");
			boolean isDisconnected = cardTransactions.cardDisconnect();
			System.out.println("isDisconnected ## " + isDisconnected);
			// A result of 102 characters or fewer counts as a failed read, so an empty string
			// gives "-2".
			if (readString.length() > 102) {
				return readString;
			} else {
				return "-2";
			}
		} else {
			return "Card Not Inserted";
		}

	}

	public String readWallet(String companyKey, String fWallet, String lWallet, String rWallet, String tWallet) {

		try {

			// The anonymous action captures the parameters, which works because they are never
			// reassigned.
			String isValid = AccessController.doPrivileged(new PrivilegedAction<String>() {
				public String run() {
					String response = readWalletFile(companyKey, fWallet, lWallet, rWallet, tWallet);
					return response;
				}
			});
			return isValid;
		} catch (Exception ex) {
			ex.printStackTrace();
			return ex.getMessage();
		}

	}

	// e)Read Udsm Public File//
	protected String readWalletFile(String companyKey, String fWallet, String lWallet, String rWallet, String tWallet) {

		CardTransactions cardTransactions = new CardTransactions();
		boolean isConnected = cardTransactions.connectTerminal();
		System.out.println("isConnected ## " + isConnected);
		boolean isPresent = cardTransactions.cardConnect();
		System.out.println("isPresent ## " + isPresent);
		if (isPresent) {
			boolean isFreshCard = cardTransactions.selectFile("3F00");
			System.out.println("isFreshCard ## " + isFreshCard);
			String readString = cardTransactions.readWalletFile("COMPANY_KEY_PLACEHOLDER", fWallet, lWallet, rWallet,
					tWallet);
			boolean isDisconnected = cardTransactions.cardDisconnect();
			System.out.println("isDisconnected ## " + isDisconnected);
			// Any result longer than 5 characters is returned as the wallet data; 5 or fewer gives
			// "-2".
			if (readString.length() > 5) {
				return readString;
			} else {
				return "-2";
			}

		} else {
			return "Card Not Inserted";
		}

	}

	public String writeWallet(String companyKey, String fWallet, String lWallet, String rWallet, String tWallet,
			String commandData) {

		try {

			String isValid = AccessController.doPrivileged(new PrivilegedAction<String>() {
				public String run() {
					String response = writeWalletFile(companyKey, fWallet, lWallet, rWallet, tWallet, commandData);
					return response;
				}
			});
			return isValid;
		} catch (Exception ex) {
			ex.printStackTrace();
			return ex.getMessage();
		}

	}

	// f)Write Udsm Public File//
	protected String writeWalletFile(String companyKey, String fWallet, String lWallet, String rWallet, String tWallet,
			String commandData) {

		CardTransactions cardTransactions = new CardTransactions();
		boolean isConnected = cardTransactions.connectTerminal();
		System.out.println("isConnected ## " + isConnected);
		boolean isPresent = cardTransactions.cardConnect();
		System.out.println("isPresent ## " + isPresent);
		if (isPresent) {
			boolean isFreshCard = cardTransactions.selectFile("3F00");
			System.out.println("isFreshCard ## " + isFreshCard);
			String isWritten = cardTransactions.writeWalletFile("COMPANY_KEY_PLACEHOLDER", fWallet, lWallet, rWallet,
					tWallet, commandData);
			boolean isDisconnected = cardTransactions.cardDisconnect();
			System.out.println("isDisconnected ## " + isDisconnected);
			// The card layer reports a successful write as the string "1", translated here to "0".
			if (isWritten.equals("1")) {
				return "0";
			} else {
				return "-2";
			}
		} else {
			return "Card Not Inserted";
		}

	}

	public String writeLinear(String companyKey, String fWallet, String lWallet, String rWallet, String tWallet,
			String commandData) {

		try {

			String isValid = AccessController.doPrivileged(new PrivilegedAction<String>() {
				public String run() {
					String response = writeLinearFile(companyKey, fWallet, lWallet, rWallet, tWallet, commandData);
					return response;
				}
			});
			return isValid;
		} catch (Exception ex) {
			ex.printStackTrace();
			return ex.getMessage();
		}

	}

	protected String writeLinearFile(String companyKey, String fWallet, String lWallet, String rWallet, String tWallet,
			String commandData) {

		CardTransactions cardTransactions = new CardTransactions();
		boolean isConnected = cardTransactions.connectTerminal();
		System.out.println("isConnected ## " + isConnected);
		boolean isPresent = cardTransactions.cardConnect();
		System.out.println("isPresent ## " + isPresent);
		if (isPresent) {
			boolean isFreshCard = cardTransactions.selectFile("3F00");
			System.out.println("isFreshCard ## " + isFreshCard);
			boolean isWritten = cardTransactions.updateLinearRecord("COMPANY_KEY_PLACEHOLDER", fWallet, lWallet, rWallet,
					tWallet, commandData);
			boolean isDisconnected = cardTransactions.cardDisconnect();
			System.out.println("isDisconnected ## " + isDisconnected);
			// Unlike writeWalletFile, updateLinearRecord reports success as a boolean.
			if (isWritten) {
				return "0";
			} else {
				return "-2";
			}
		} else {
			return "Card Not Inserted";
		}

	}

	public String cardPers(String companyKey, String cardSerial, String cardNumber, String viriginizeKey,
			String fCardNo, String lCardNo, String fSerialNo, String lSerialNo, String fPersonal, String lPersonal,
			String fWalletA, String lWalletA, String rWalletA, String tWalletA, String fWalletB, String lWalletB,
			String rWalletB, String tWalletB, String fWalletC, String lWalletC, String rWalletC, String tWalletC,
			String fWalletD, String lWalletD, String rWalletD, String tWalletD, String fWalletE, String lWalletE,
			String rWalletE, String tWalletE, String fBio, String lBio, String rBio, String tBio, String personalData,
			String feeAmount) {

		try {

			String isValid = AccessController.doPrivileged(new PrivilegedAction<String>() {
				public String run() {
					// The four transaction-file arguments are passed as empty strings, so this
					// entry point never sets them.
					String response = personalizeCard(companyKey, cardSerial, cardNumber, viriginizeKey, fCardNo,
							lCardNo, fSerialNo, lSerialNo, fPersonal, lPersonal, fWalletA, lWalletA, rWalletA, tWalletA,
							fWalletB, lWalletB, rWalletB, tWalletB, fWalletC, lWalletC, rWalletC, tWalletC, fWalletD,
							lWalletD, rWalletD, tWalletD, fWalletE, lWalletE, rWalletE, tWalletE, fBio, lBio, rBio,
							tBio, "", "", "", "", personalData, feeAmount);
					return response;
				}
			});
			return isValid;
		} catch (Exception ex) {
			ex.printStackTrace();
			return ex.getMessage();
		}

	}

	protected String personalizeCard(String companyKey, String cardSerial, String cardNumber, String viriginizeKey,
			String fCardNo, String lCardNo, String fSerialNo, String lSerialNo, String fPersonal, String lPersonal,
			String fWalletA, String lWalletA, String rWalletA, String tWalletA, String fWalletB, String lWalletB,
			String rWalletB, String tWalletB, String fWalletC, String lWalletC, String rWalletC, String tWalletC,
			String fWalletD, String lWalletD, String rWalletD, String tWalletD, String fWalletE, String lWalletE,
			String rWalletE, String tWalletE, String fBio, String lBio, String rBio, String tBio, String transFile,
			String tfLength, String tfRecordLen, String tfFileType, String personalData, String feeAmount) {

		CardTransactions cardTransactions = new CardTransactions();
		boolean isConnected = cardTransactions.connectTerminal();
		System.out.println("isConnected ## " + isConnected);
		boolean isPresent = cardTransactions.cardConnect();
		System.out.println("isPresent ## " + isPresent);
		if (isPresent) {
			boolean isFreshCard = cardTransactions.selectFile("3F00");
			System.out.println("isFreshCard ## " + isFreshCard);
			// A successful select of 3F00 is treated as an existing structure. Structures are
			// created only when the select fails; otherwise the card is disconnected and left
			// unchanged.
			if (!isFreshCard) {
				boolean isWritten = cardTransactions.createUdsmStructures("COMPANY_KEY_PLACEHOLDER", cardSerial, cardNumber,
						"MASTER_KEY_PLACEHOLDER", fCardNo, lCardNo, fSerialNo, lSerialNo, fPersonal, lPersonal, fWalletA,
						lWalletA, rWalletA, tWalletA, fWalletB, lWalletB, rWalletB, tWalletB, fWalletC, lWalletC,
						rWalletC, tWalletC, fWalletD, lWalletD, rWalletD, tWalletD, fWalletE, lWalletE, rWalletE,
						tWalletE, fBio, lBio, rBio, tBio, transFile, tfLength, tfRecordLen, tfFileType, feeAmount);
				// All three writes run in turn even if an earlier one failed. The result is "0"
				// only if structures, personal file and fee all succeed.
				boolean isUpdated = cardTransactions.updatePersonalFile(fPersonal, lPersonal, personalData);
				// The fee goes into wallet D, with "L" and "0" passed ahead of the amount.
				String isFeeWritten = cardTransactions.updateFeeUdsm("COMPANY_KEY_PLACEHOLDER", fWalletD, lWalletD, rWalletD,
						tWalletD, "L", "0", feeAmount);
				boolean isDisconnected = cardTransactions.cardDisconnect();
				System.out.println("isDisconnected ## " + isDisconnected);
				if (isWritten && isUpdated && isFeeWritten.equals("1")) {
					return "0";
				} else {
					return "-2";
				}
			} else {
				cardTransactions.cardDisconnect();
				return "Card is Already Personalized, Please try to Format & Re-Issue";
			}
		} else {
			return "Card Not Inserted";
		}

	}

	public String formatCard() {

		try {

			String isValid = AccessController.doPrivileged(new PrivilegedAction<String>() {
				public String run() {
					String response = virginize();
					return response;
				}
			});
			return isValid;
		} catch (Exception ex) {
			ex.printStackTrace();
			return ex.getMessage();
		}

	}

	protected String virginize() {

		CardTransactions cardTransactions = new CardTransactions();
		boolean isConnected = cardTransactions.connectTerminal();
		System.out.println("isConnected ## " + isConnected);
		boolean isPresent = cardTransactions.cardConnect();
		System.out.println("isPresent ## " + isPresent);
		if (isPresent) {
			// The first master key is tried, and the second only if that fails. The card is
			// disconnected on both paths; for example, first key fails and second succeeds gives
			// "0".
			boolean formatted = cardTransactions.virginizeCard("MASTER_KEY_PLACEHOLDER");
			if (formatted) {
				cardTransactions.cardDisconnect();
				return "0";
			} else {
				formatted = cardTransactions.virginizeCard("LEGACY_MASTER_KEY_PLACEHOLDER");
				cardTransactions.cardDisconnect();
				if (formatted) {
					return "0";
				} else {
					return "Failed to Format the Card : -1";
				}
			}
		} else {
			// No select is done here, and without a card nothing is disconnected.
			return "Failed to Format the Card : -2";
		}

	}

	public String writeBio(String fileLen, String recordLen, String bioData) {

		try {

			String isValid = AccessController.doPrivileged(new PrivilegedAction<String>() {
				public String run() {
					String response = writeBioData(fileLen, recordLen, bioData);
					return response;
				}
			});
			return isValid;
		} catch (Exception ex) {
			ex.printStackTrace();
			return ex.getMessage();
		}

	}

	protected String writeBioData(String file, String recordLen, String bioData) {

		CardTransactions cardTransactions = new CardTransactions();
		boolean isConnected = cardTransactions.connectTerminal();
		System.out.println("isConnected ## " + isConnected);
		boolean isPresent = cardTransactions.cardConnect();
		System.out.println("isPresent ## " + isPresent);
		if (isPresent) {
			ArrayList<FingerPrintVO> fingerVOArr = new ArrayList<FingerPrintVO>();
			// bioData is expected as four Base64 images each ending in "==". For example,
			// "a==b==c==d==" splits into a, b, c and d, and each gets "==" appended back before
			// decoding.
			String baseArr[] = bioData.split("==");
			// Fewer than four segments throws ArrayIndexOutOfBoundsException, which writeBio
			// returns as its message; segments beyond the fourth are ignored.
			for (int i = 0; i < 4; i++) {
				FingerPrintVO fingerVO = new FingerPrintVO();
				byte[] image = baseToByte(baseArr[i] + "==");
				fingerVO.setImage(image);
				fingerVO.setImageType("S");
				fingerVOArr.add(fingerVO);
			}

			FingerPrintVO fingerVO = new FingerPrintVO();
			// Mode 'W' writes the four images using the given file and record lengths. The
			// returned object replaces the empty one and carries the isSaved flag.
			fingerVO = cardTransactions.cardFingerPrintRW('W', fingerVO, fingerVOArr, file, recordLen);
			cardTransactions.cardDisconnect();
			if (fingerVO.isSaved()) {
				return "0";
			} else {
				return "Failed to Write BIO Data";
			}

		} else {
			return "Failed to Write BIO Data";
		}

	}

	/**
	 * Inputs shorter than 800 characters are decoded whole. Longer ones keep only the text before
	 * the first "==", so a 1000-character "X==Y" decodes just X.
	 */
	private static byte[] baseToByte(String base) {
		byte[] img;

		if (base.length() < 800) {
			img = Base64.decodeBase64(base.getBytes());
			return img;
		} else {
			String baseSplit[] = base.split("==");
			img = Base64.decodeBase64(baseSplit[0].getBytes());
			return img;
		}

	}

	public String readBio(String fileLen, String recordLen, String bioData) {

		try {

			String isValid = AccessController.doPrivileged(new PrivilegedAction<String>() {
				public String run() {
					String response = readBioData(fileLen, recordLen, bioData);
					return response;
				}
			});
			return isValid;
		} catch (Exception ex) {
			ex.printStackTrace();
			return ex.getMessage();
		}

	}

	protected String readBioData(String fileLen, String recordLen, String bioData) {

		System.out.println("readBioData 0####");

		CardTransactions cardTransactions = new CardTransactions();
		boolean isConnected = cardTransactions.connectTerminal();
		System.out.println("isConnected ## " + isConnected);
		boolean isPresent = cardTransactions.cardConnect();
		System.out.println("isPresent ## " + isPresent);
		if (isPresent) {

			FingerPrintVO fingerVO = new FingerPrintVO();
			// Mode 'R' with a null list reads the stored images into the returned object.
			fingerVO = cardTransactions.cardFingerPrintRW('R', fingerVO, null, fileLen, recordLen);
			System.out.println("readBioData 1####" + fingerVO.getAllImages().size());
			// The probe image goes through the same 800-character rule, so long input keeps only
			// its part before the first "==".
			byte[] image = baseToByte(bioData);
			System.out.println("readBioData 2####" + image.length);
			boolean isMatched = cardTransactions.isImageMatched(image, fingerVO.getAllImages());
			cardTransactions.cardDisconnect();
			System.out.println("readBioData 3####" + isMatched);
			// A mismatch returns "-1", unlike the "-2" the other workers use for a failed card
			// step.
			if (isMatched) {
				return "0";
			} else {
				return "-1";
			}

		} else {
			return "Failed to Read BIO Data";
		}

	}

}
