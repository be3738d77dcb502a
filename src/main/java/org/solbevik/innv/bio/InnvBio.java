/*
 * Runs as a browser applet that drives a fingerprint reader through JFPLib, checks and enrolls
 * prints against an IDKit matching server, and passes smart-card operations to CardTransactions.
 * Most public entry points wrap their work in AccessController.doPrivileged and return a string.
 * The fingerprint ones return a JSON object with a "code" and usually a "detail"; the card ones
 * return "0" on success or a message. OnDeviceInit must first open the reader, which fills
 * deviceInfo with the image size that every later capture uses. OnFingerScan collects prints into
 * four parallel per-hand lists, OnEnroll sends them to the server as one user, and OnClear or init
 * empties them. OnInquiry and OnValidate each capture one print and search or match it on the
 * server without touching the lists.
 */
package org.solbevik.innv.bio;

import SecuGen.FDxSDK.jni.FDxDeviceInfoParam;
import SecuGen.FDxSDK.jni.JFPLib;

import com.innovatrics.idkit.IDKit;
import com.innovatrics.idkit.IDKitException;
import com.innovatrics.idkit.User;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayOutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.JApplet;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Base64OutputStream;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the open reader, its reported geometry and the prints captured so far as instance state,
 * so every call on one applet instance shares them.
 */
public class InnvBio extends JApplet {

	/**
	 * Filled by getDeviceInfo in initailizeDevice; its imageWidth and imageHeight size every
	 * capture buffer and every raw-to-BMP conversion.
	 */
	private FDxDeviceInfoParam deviceInfo = new FDxDeviceInfoParam();
	/**
	 * Null means no reader is open; initailizeDevice sets it and close resets it to null.
	 */
	private JFPLib jfpLib = null;
	private long devicePort;
	/**
	 * Status of the last device call in initailizeDevice, where 0 means success.
	 */
	private long ret;
	
	/**
	 * Reply objects rebuilt at the start of each call that fills them: deviceObj for opening,
	 * codeObj for closing, and imgObj for capture, search, match and enroll.
	 */
	JSONObject deviceObj = new JSONObject();
	JSONObject codeObj   = new JSONObject();
	JSONObject imgObj   = new JSONObject();
	
	private BufferedImage rawBufferImage;
	/**
	 * Receives the template from getMinutiae. Each capture replaces it with a fresh 400-byte array
	 * before and after the scan, so an array already stored in a Secu list is never overwritten by
	 * a later scan.
	 */
	byte[] minuatedImage = new byte[400];
	
	/**
	 * Parallel lists per hand: Full holds raw grey pixel arrays for enrollment, and Secu holds the
	 * templates used by isImageCaptured. getImage keeps both lists at the same index for one
	 * finger slot.
	 */
	private ArrayList<byte[]> rightFingerArrFull;
	private ArrayList<byte[]> leftFingerArrFull;
	private ArrayList<byte[]> rightFingerArrSecu;
	private ArrayList<byte[]> leftFingerArrSecu;
	
	/**
	 * Releases any reader still open from an earlier run before starting with empty lists. With no
	 * reader open, close just builds a code 500 reply, which is ignored here.
	 */
	public void init() {
		    System.out.println("Initializing CLearing existing Cache Data v1.0.2");
		    try {
		    	close();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		    rightFingerArrFull = new ArrayList<byte[]>();
		    leftFingerArrFull = new ArrayList<byte[]>();
		    rightFingerArrSecu = new ArrayList<byte[]>();
		    leftFingerArrSecu = new ArrayList<byte[]>();
		  }
	/**
	 * Applet lifecycle hooks; stop and destroy both release the reader, discard close's reply, and
	 * leave the captured lists as they are.
	 */
	public void stop() {
		try {
			close();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public void destroy() {
		try {
			close();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	public String OnDeviceInit() {
		// doPrivileged runs initailizeDevice with this applet code's own permissions rather than
		// those of the calling stack. A JSONException yields an empty string.
		String isValid = AccessController.doPrivileged(
		new PrivilegedAction<String>() {
		    public String run() {
		    	try {
		    		return initailizeDevice();
		    	} catch (JSONException e) {
		    		e.printStackTrace();
		    	}
		    	return "";
		    }
		});
		return isValid;
	  }
	
	/**
	 * Opens reader port 0 and returns deviceObj as JSON. On success it holds code 200 (a number)
	 * with DPI, height and width. If openDevice fails it holds code "401" (a string), and any
	 * exception gives "500" with the message. If getDeviceInfo fails or JFPLib cannot be built,
	 * nothing is put and the reply is "{}".
	 */
	public String initailizeDevice() throws JSONException {
		deviceObj = new JSONObject();
		System.out.println("##1");
		try {
			if (jfpLib == null) {
				System.out.println("##2");
				try {
					System.out.println("##3-0");
					System.out.println("##3-1");
					System.out.println("##3-2");
					jfpLib = new JFPLib(8L);
					System.out.println("##3-3");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A failed construction is only printed; jfpLib stays null and the check below
				// takes the error branch.
				System.out.println("##3-4");
				if (jfpLib != null) {
					System.out.println("##4");
					devicePort = 0;
					ret = jfpLib.openDevice(devicePort);
					System.out.println("##5");
					if (ret == 0L) {
						ret = jfpLib.getDeviceInfo(deviceInfo);
						if (ret == 0L) {
							// Sized from the reported geometry; each capture method rebuilds it
							// the same way per scan.
							rawBufferImage = new BufferedImage(deviceInfo.imageWidth, deviceInfo.imageHeight, BufferedImage.TYPE_BYTE_GRAY);
							ret = jfpLib.setContrast(deviceInfo.contrast);
							deviceObj.put("code", 200);
							deviceObj.put("imageDpi", deviceInfo.imageDPI);
							deviceObj.put("imageHeight", deviceInfo.imageHeight);
							deviceObj.put("imageWidth", deviceInfo.imageWidth);
						} else {
							System.out.println("GetDevice Info Error contact admin");
						}
					} else {
						System.out.println("Initialize 88");
						deviceObj.put("detail", "Device Not Connected");
						deviceObj.put("code", "401");
					}
				} else {
					System.out.println("Error to Initialize JFPLib");
				}
			} else {
				// already initialized
				System.out.println("Initialize x");
				// A second call reopens the device: it closes the reader, drops the library object
				// and recurses into the null branch. The recursion assigns a new deviceObj field,
				// so the return below sends the recursive call's reply.
				jfpLib.closeDevice();
				jfpLib = null;
				initailizeDevice();
			}
		} catch (Exception e) {
			// Any exception, including one from a JFPLib call, becomes code "500" with its
			// message.
			deviceObj.put("detail", e.getMessage());
			deviceObj.put("code", "500");
			e.printStackTrace();
		}
		return deviceObj.toString();
	}
	/**
	 * Closes the reader if one is open and always sets jfpLib to null, even when closeDevice
	 * reports an error, so the next initailizeDevice builds a new library object. Replies "200" on
	 * status 0, and "500" on any other status or when nothing was open. The final empty return is
	 * reached only if a put inside the inner tries throws.
	 */
	private String close() throws JSONException {
		codeObj = new JSONObject();
		long iError = 0;
		if (jfpLib != null) {
			iError = jfpLib.closeDevice();
			
			System.out.println("jfpLib.getError() :: " + jfpLib.getError());
			jfpLib = null;
			if (iError == 0L) {
				System.out.println("close:1-0");
				try {
					codeObj.put("code", "200");
					codeObj.put("detail", "Close Success");
					System.out.println("close:1-1");
					return codeObj.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				System.out.println("close:1-2");
				try {
					codeObj.put("code", "500");
					codeObj.put("detail", "Unable to Close");
					System.out.println("close:1-2");
					return codeObj.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			System.out.println("No OpenDevice To Close#");
			codeObj.put("code", "500");
			codeObj.put("detail", "No OpenDevice To Close");
			return codeObj.toString();
		}
		return "";
	}

	
	/**
	 * Gets the IDKit singleton, makes it a "type=service" client of afisIp:afisPort, and sets
	 * image storing, threshold, candidate count, speed and 500 DPI. Each stage catches its own
	 * exceptions. If getInstance fails, idkit stays null and null is returned, which callers test.
	 * If initClient fails, that is only printed and the parameters are still set. Within the last
	 * try, parameters after a failing one are skipped.
	 */
	private IDKit connectIdkit(String afisIp, String afisPort) {
		IDKit idkit = null;
		try {
			idkit = IDKit.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			idkit.initClient("type=service;server=" + afisIp+":"+afisPort);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			idkit.setParameter(IDKit.ConfigParameter.CFG_STORE_IMAGES, 1);
			idkit.setParameter(IDKit.ConfigParameter.CFG_SIMILARITY_THRESHOLD, 12300);
			idkit.setParameter(IDKit.ConfigParameter.CFG_BEST_CANDIDATES_COUNT, 1);
			idkit.setParameter(IDKit.ConfigParameter.CFG_IDENTIFICATION_SPEED, 5);
			idkit.setParameter(IDKit.ConfigParameter.CFG_RESOLUTION_DPI, 500);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return idkit;
	}
	
	public String OnFingerScan(String info){
		// Expects "index|hand|afisIp|afisPort", for example "2|R|host|port" for slot 2 of the
		// right hand; split takes a regex, so the bar is escaped. Fewer than four fields throw
		// ArrayIndexOutOfBoundsException from the log line. A non-numeric index throws
		// NumberFormatException out of run, because only JSONException is caught there.
		final String[] splitString =info.split("\\|");
		System.out.println("OnFingerScan Info collected for"+splitString[0]+"\t"+splitString[1]+"\t"+splitString[2]+"\t"+splitString[3]);
		String isValid = AccessController.doPrivileged(
		new PrivilegedAction<String>() {
		    public String run() {
		    	try {
					return getImage(Integer.parseInt(splitString[0]),splitString[1],splitString[2],splitString[3]);
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    	return null;
		    }
		});
		return isValid;	
	}
	
	/**
	 * Captures one print into slot index of hand "L" or "R" and returns JSON. It grabs the image
	 * and builds its template, then rejects the print if it matches one already held
	 * (isImageCaptured) or one the server already knows (isImageDBDistinct). Only then does it
	 * store the print and reply code 200 with a base64 PNG of the raw image, the base64 template,
	 * their lengths and the quality. Every rejection or error replies code "401". A hand other
	 * than L or R passes the checks and gets code 200 without being stored.
	 */
	public String getImage(int index, String hand,String afisIp, String afisPort) throws JSONException {
		codeObj = new JSONObject();
		imgObj= new JSONObject();
		int[] quality = new int[1];
		minuatedImage = new byte[400];
		
		try {
			rawBufferImage = new BufferedImage(deviceInfo.imageWidth, deviceInfo.imageHeight, BufferedImage.TYPE_BYTE_GRAY);
			// The byte array is the image's own raster buffer, so jfpLib.getImage fills the
			// BufferedImage in place and convertBase64String later encodes those same pixels.
			byte[] rawImgbyteArr = ((DataBufferByte) rawBufferImage.getRaster().getDataBuffer()).getData();
			// If no reader was opened, jfpLib is null and this throws into the catch below, giving
			// the generic "Unable to Capture Fingerprint" reply.
			long iError = jfpLib.getImage(rawImgbyteArr);
			jfpLib.getImageQuality(deviceInfo.imageWidth, deviceInfo.imageHeight, rawImgbyteArr, quality);
			System.out.println("GetImage Success ##" + deviceInfo.imageWidth);
			if (iError == 0L) {
				iError = jfpLib.getMinutiae(rawImgbyteArr, minuatedImage);
				// The local duplicate check runs first, so a print already in the lists never
				// costs a server round trip.
				boolean isCaptured = isImageCaptured(minuatedImage, index, hand);
				System.out.println("isDistinct Success ##" + isCaptured);
				String isDBDistinct = "";
				if(!isCaptured){
					// isDBDistinct is "0" only when the server found no enrolled user. Any other
					// text becomes the detail of a 401 reply, including the empty string when no
					// IDKit client could be made.
					isDBDistinct = isImageDBDistinct(rawImgbyteArr, "",afisIp, afisPort);
					if(isDBDistinct.equalsIgnoreCase("0")) {
						String rawImg64 = convertBase64String(rawBufferImage);
						String minImg64 = ConvertToBase64(minuatedImage);
						
						// a slot scanned again takes the new finger in its place
						if(hand.equalsIgnoreCase("L")){
							// Example: with three left prints held, index 1 replaces the second
							// and index 3 appends. add(index) needs index <= size, so index 5 with
							// three held throws IndexOutOfBoundsException, which the catch turns
							// into the generic 401; slots must therefore be filled in order.
							if(index < leftFingerArrSecu.size()){
								leftFingerArrSecu.remove(index);
								leftFingerArrFull.remove(index);
							}
							leftFingerArrSecu.add(index, minuatedImage);
							leftFingerArrFull.add(index, rawImgbyteArr);
						} else if(hand.equalsIgnoreCase("R")){
							if(index < rightFingerArrSecu.size()){
								rightFingerArrSecu.remove(index);
								rightFingerArrFull.remove(index);
							}
							rightFingerArrSecu.add(index, minuatedImage);
							rightFingerArrFull.add(index, rawImgbyteArr);
						}
						imgObj.put("code", "200");
						imgObj.put("minArrImgLength", minuatedImage.length);
						imgObj.put("minStrImgLength", minImg64.length());
						
						imgObj.put("minImgStr64",minImg64);
						
						imgObj.put("rawArrImgLength", rawImgbyteArr.length);
						imgObj.put("rawArrStrLength", rawImg64.length());
						
						imgObj.put("rawImg64",rawImg64);
						imgObj.put("quality", quality);
						return imgObj.toString();
					} else{
						imgObj.put("code", "401");
						imgObj.put("detail", isDBDistinct);
						return imgObj.toString();
					}
				}
				// Reached when isImageCaptured found the print among those already held.
				imgObj.put("code", "401");
				imgObj.put("detail", "Finger Already Captured!!");
				return imgObj.toString();
			} else {
				imgObj.put("code", "401");
				imgObj.put("detail", "Unable to Capture Fingerprint");
				System.out.println("Error in Capturing");
				return imgObj.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			minuatedImage = new byte[400];
		}
		imgObj.put("code", "401");
		imgObj.put("detail", "Unable to Capture Fingerprint");
		return imgObj.toString();
	}
	
	/**
	 * Compares the new template with every held template of both hands using matchForVerification
	 * with third argument 7L, and counts a result of 0 as a match. A single match is accepted only
	 * when it is the slot being rescanned, with the same index and the same hand. Example:
	 * rescanning R slot 1 when only rightFingerArrSecu[1] matches gives count 1 with
	 * isSameRightImage true, so false is returned. If left slot 1 matched instead, the hand
	 * differs and true is returned. Matching two held prints gives count 2 and true.
	 */
	private boolean isImageCaptured(byte[] capturedImage, int arrayIndex, String leftRight) {
		boolean isCaptured = false;
		int capturedNumber = 0;
		boolean isSameRightImage = false;
		boolean isSameLeftImage = false;
		//check for right fingers
		for(int i=0; i<rightFingerArrSecu.size();i++){
			if(jfpLib.matchForVerification(rightFingerArrSecu.get(i), capturedImage, 7L) == 0L){
				capturedNumber += 1;
				if(arrayIndex == i){
					if(leftRight.equalsIgnoreCase("R")){
						isSameRightImage = true;
					}
				}
			}
		}
		//check for left fingers
		for(int i=0; i<leftFingerArrSecu.size();i++){
			if(jfpLib.matchForVerification(leftFingerArrSecu.get(i), capturedImage, 7L) == 0L){
				capturedNumber += 1;
				if(arrayIndex == i){
					if(leftRight.equalsIgnoreCase("L")){
						isSameLeftImage = true;
					}
				}
			}
		}
		// already captured: several matches, or a match that is not the same slot being re-scanned
		if(capturedNumber > 1 || (!isSameRightImage && !isSameLeftImage && capturedNumber != 0)){
			isCaptured = true;
		}
		return isCaptured;
	}
	
	/**
	 * Searches the server for the raw print as an unknown-position finger. Returns "0" when the
	 * first result's userID is not positive, "Finger Already Enrolled" when it is, and the
	 * exception message on failure; an empty result array fails at result[0] and goes the same
	 * way. Once a client exists it is terminated on every path; with no client the reply is the
	 * empty string.
	 */
	private String isImageDBDistinct(byte[] capturedImage, String capturePosition,String afisIp, String afisPort) {
		String response = "";
		IDKit idkit=connectIdkit(afisIp,afisPort);
		if (idkit!=null){
			boolean isCaptured = false;
			try {
				User validateUser = new User();
				
				IDKit.FingerPosition fingerPosition = IDKit.FingerPosition.UNKNOWN_FINGER;
				
				/* Add fingerprint image to the user profile */
				validateUser.addFingerprint(fingerPosition, idkit.convertRawImage2Bmp(deviceInfo.imageWidth, deviceInfo.imageHeight,
						capturedImage));
				
				IDKit.SearchResult[] result= idkit.findUser(validateUser);
				
				int userID = result[0].userID;
				if (userID > 0) {
					isCaptured = true;
					response = "Finger Already Enrolled";
					idkit.terminateModule();
				} else {
					isCaptured = false;
					response = "0";
					idkit.terminateModule();
				}
			} catch (IDKitException e) {
				e.printStackTrace();
				response = e.getMessage();
				idkit.terminateModule();
			} catch (Exception e) {
				e.printStackTrace();
				response = e.getMessage();
				idkit.terminateModule();
			}
		}
		return response;
	}

	/**
	 * Expects "afisIp|afisPort"; a JSONException yields null.
	 */
	public String OnEnroll(String info){
		final String[] splitString =info.split("\\|");
		System.out.println(" OnEnroll Info collected for"+splitString[0]+"\t"+splitString[1]);
		String isValid = AccessController.doPrivileged(
		new PrivilegedAction<String>() {
		    public String run() {
		    	try {
					return saveImagesToInnovatrics(splitString[0],splitString[1]);
				} catch (JSONException e) {
				}
				return null;
		    }
		});
		return isValid;	
	}
	
	/**
	 * Builds one IDKit user from every raw print in the Full lists, taking list index 0 to 4 as
	 * thumb to little finger of that hand, and registers it. If any print fails to convert or add,
	 * registration is skipped. The reply is code 200 with idkitId when registerUser returned a
	 * positive id, and 401 otherwise. The lists are left as they are; OnClear empties them.
	 */
	public String saveImagesToInnovatrics(String afisIp, String afisPort) throws JSONException {
		imgObj= new JSONObject();
		int innovatricsUserId = 0;
		boolean isFingerMissing = false;
		IDKit idkit=connectIdkit(afisIp,afisPort);
		try {
			User user = new User();
			
			IDKit.FingerPosition fingerPosition = IDKit.FingerPosition.UNKNOWN_FINGER;
			for(int i=0; i< rightFingerArrFull.size(); i++){
				switch (i) {
				case 0:
					fingerPosition = IDKit.FingerPosition.RIGHT_THUMB;
					break;
				case 1:
					fingerPosition = IDKit.FingerPosition.RIGHT_INDEX;
					break;
				case 2:
					fingerPosition = IDKit.FingerPosition.RIGHT_MIDDLE;
					break;
				case 3:
					fingerPosition = IDKit.FingerPosition.RIGHT_RING;
					break;
				case 4:
					fingerPosition = IDKit.FingerPosition.RIGHT_LITTLE;
					break;
				}
				try {
					/* Add fingerprint image to the user profile */
					user.addFingerprint(fingerPosition, idkit.convertRawImage2Bmp(deviceInfo.imageWidth, deviceInfo.imageHeight,
							rightFingerArrFull.get(i)));
				} catch (Exception e) {
					e.printStackTrace();
					isFingerMissing = true;
				}
			}
			for(int i=0; i< leftFingerArrFull.size(); i++){
				switch (i) {
				case 0:
					fingerPosition = IDKit.FingerPosition.LEFT_THUMB;
					break;
				case 1:
					fingerPosition = IDKit.FingerPosition.LEFT_INDEX;
					break;
				case 2:
					fingerPosition = IDKit.FingerPosition.LEFT_MIDDLE;
					break;
				case 3:
					fingerPosition = IDKit.FingerPosition.LEFT_RING;
					break;
				case 4:
					fingerPosition = IDKit.FingerPosition.LEFT_LITTLE;
					break;
				}
				try {
					/* Add fingerprint image to the user profile */
					user.addFingerprint(fingerPosition, idkit.convertRawImage2Bmp(deviceInfo.imageWidth, deviceInfo.imageHeight,
							leftFingerArrFull.get(i)));
				} catch (Exception e) {
					e.printStackTrace();
					isFingerMissing = true;
				}
			}
			/* Register User, only with every finger kept; returns the ID of the registered user */
			if (!isFingerMissing) {
				innovatricsUserId = idkit.registerUser(user);
			}
			idkit.terminateModule();
		} catch (IDKitException idKitException) {
			idKitException.printStackTrace();
			idkit.terminateModule();
			// innovatricsUserId is still 0 on this path, so the else below replaces this detail
			// with its own text.
			imgObj.put("code", "401");
			imgObj.put("detail", "Error in Saving"+idKitException.getMessage());
		}
		if(innovatricsUserId >0){
			imgObj.put("code", "200");
			imgObj.put("idkitId",innovatricsUserId);
		} else {
			imgObj.put("code", "401");
			imgObj.put("detail", "Unable to Save contact admin");
		}
		return imgObj.toString();
	}

	/**
	 * Encodes the image as PNG straight into a base64 stream over a byte buffer; base64 text is
	 * ASCII, so reading it as ASCII loses nothing. Returns null on failure, and callers then fail
	 * on .length() and answer with an error reply.
	 */
	private String convertBase64String(BufferedImage image){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Base64OutputStream bi64 = new Base64OutputStream(baos);
		String data;
		try{
			ImageIO.write(image, "png", bi64);
			// closing the encoder writes the final base64 block and padding
			bi64.close();
			baos.flush();
			data = baos.toString("ASCII");
            baos.close();
			return data;
		} catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Base64 of the template bytes via commons-codec; null on failure.
	 */
	private String ConvertToBase64(byte[] rawArray){
		String base64String;
		try{
			base64String = Base64.encodeBase64String(rawArray);
			return base64String;
		} catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Expects "afisIp|afisPort"; captures a print and asks the server which enrolled user it
	 * belongs to.
	 */
	public String OnInquiry(String info){
		final String[] splitString =info.split("\\|");
		System.out.println("OnInquiry Info collected for"+splitString[0]+"\t"+splitString[1]);
		String isValid = AccessController.doPrivileged(
		new PrivilegedAction<String>() {
		    public String run() {
		    	try {
					return inquiryInfo(splitString[0],splitString[1]);
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    	return null;
		    }
		});
		return isValid;	
	}
	/**
	 * Captures one print and searches all enrolled users with findFingerprint. A positive userID
	 * gives code 200 with the images, quality and idkitId; otherwise the reply is "401" "Finger
	 * Not Enrolled!!". Server errors give "501" with the message. The captured lists are neither
	 * read nor changed.
	 */
	private String inquiryInfo(String afisIp, String afisPort) throws JSONException {
		codeObj = new JSONObject();
		imgObj= new JSONObject();
		int[] quality = new int[1];
		minuatedImage = new byte[400];
		String response = "-2";		
		
		try {
			rawBufferImage = new BufferedImage(deviceInfo.imageWidth, deviceInfo.imageHeight, BufferedImage.TYPE_BYTE_GRAY);
			byte[] rawImgbyteArr = ((DataBufferByte) rawBufferImage.getRaster().getDataBuffer()).getData();
			long iError = jfpLib.getImage(rawImgbyteArr);
			jfpLib.getImageQuality(deviceInfo.imageWidth, deviceInfo.imageHeight, rawImgbyteArr, quality);
			System.out.println("GetImage Success ##" + deviceInfo.imageWidth);

			if (iError == 0L) {
				iError = jfpLib.getMinutiae(rawImgbyteArr, minuatedImage);
				IDKit idkit=connectIdkit(afisIp,afisPort);
				if (idkit!=null){
					
					try {
						User validateUser = new User();
						
						IDKit.FingerPosition fingerPosition = IDKit.FingerPosition.UNKNOWN_FINGER;
						
						/* Add fingerprint image to the user profile */
						validateUser.addFingerprint(fingerPosition, idkit.convertRawImage2Bmp(deviceInfo.imageWidth, deviceInfo.imageHeight,
								rawImgbyteArr));
						
						IDKit.SearchResult[] result= idkit.findFingerprint(validateUser, 0);
						
						int userID = result[0].userID;
						System.out.println("Image Id : "+userID);
						// The client is terminated before the reply is built, so the encoding
						// below needs no server.
						idkit.terminateModule();
						if (userID > 0) {
							String rawImg64 = convertBase64String(rawBufferImage);
							String minImg64 = ConvertToBase64(minuatedImage);
							
							imgObj.put("code", "200");
							imgObj.put("detail", "Validated succesfully!!");
							imgObj.put("minArrImgLength", minuatedImage.length);
							imgObj.put("minStrImgLength", minImg64.length());
							
							imgObj.put("minImgStr64",minImg64);
							
							imgObj.put("rawArrImgLength", rawImgbyteArr.length);
							imgObj.put("rawArrStrLength", rawImg64.length());
							
							imgObj.put("rawImg64",rawImg64);
							imgObj.put("quality", quality);
							imgObj.put("idkitId", userID);
							return imgObj.toString();
						} else {
							imgObj.put("code", "401");
							imgObj.put("detail", "Finger Not Enrolled!!");
							return imgObj.toString();
						}
					} catch (IDKitException e) {
						e.printStackTrace();
						response = e.getMessage();
						imgObj.put("code", "501");
						imgObj.put("detail", response);
						idkit.terminateModule();
						return imgObj.toString();
					} catch (Exception e) {
						e.printStackTrace();
						response = e.getMessage();
						imgObj.put("code", "501");
						imgObj.put("detail", response);
						idkit.terminateModule();
						return imgObj.toString();
					}
				}
				// Reached only when connectIdkit returned null; control then leaves the if and
				// ends at the generic 401 reply below.
				response = imgObj.toString();
			} else {
				imgObj.put("code", "401");
				imgObj.put("detail", "Unable to Capture Fingerprint");
				System.out.println("Error in Capturing");
				return imgObj.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			minuatedImage = new byte[400];
		}
		imgObj.put("code", "401");
		imgObj.put("detail", "Unable to Capture Fingerprint");
		return imgObj.toString();
	}
	
	/**
	 * Expects "imageId|afisIp|afisPort"; imageId is parsed as an int and passed to
	 * matchFingerprint.
	 */
	public String OnValidate(String info){
		final String[] splitString =info.split("\\|");
		System.out.println("OnValidate Info collected for"+splitString[0]+"\t"+splitString[1]+"\t"+splitString[2]);
		String isValid = AccessController.doPrivileged(
		new PrivilegedAction<String>() {
		    public String run() {
		    	try {
					return validateInfo(Integer.parseInt(splitString[0]), splitString[1],splitString[2]);
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    	return null;
		    }
		});
		return isValid;	
	}
	/**
	 * Captures one print and matches it against the single record named by imageId instead of
	 * searching all users. Success needs a score above 9999 and a bestIndex above 0. Score 12000
	 * with bestIndex 1 gives code 200 with the images and quality; score 12000 with bestIndex 0,
	 * or score 9999, gives "401" "Failed to Validate!!". Server errors give "501"; no client or a
	 * failed capture gives "401".
	 */
	private String validateInfo(int imageId, String afisIp, String afisPort) throws JSONException {
		codeObj = new JSONObject();
		imgObj= new JSONObject();
		int[] quality = new int[1];
		minuatedImage = new byte[400];
		String response = "-2";
		if(deviceInfo==null){
			System.out.println("Null Device Detected");
			initailizeDevice();
		}
		
		try {
			rawBufferImage = new BufferedImage(deviceInfo.imageWidth, deviceInfo.imageHeight, BufferedImage.TYPE_BYTE_GRAY);
			byte[] rawImgbyteArr = ((DataBufferByte) rawBufferImage.getRaster().getDataBuffer()).getData();
			long iError = jfpLib.getImage(rawImgbyteArr);
			jfpLib.getImageQuality(deviceInfo.imageWidth, deviceInfo.imageHeight, rawImgbyteArr, quality);
			System.out.println("GetImage Success ##" + deviceInfo.imageWidth);

			if (iError == 0L) {
				iError = jfpLib.getMinutiae(rawImgbyteArr, minuatedImage);
				IDKit idkit=connectIdkit(afisIp,afisPort);
				if (idkit!=null){
					
					try {
						User validateUser = new User();
						
						IDKit.FingerPosition fingerPosition = IDKit.FingerPosition.UNKNOWN_FINGER;
						
						/* Add fingerprint image to the user profile */
						validateUser.addFingerprint(fingerPosition, idkit.convertRawImage2Bmp(deviceInfo.imageWidth, deviceInfo.imageHeight,
								rawImgbyteArr));
						
						IDKit.MatchResult result= idkit.matchFingerprint(validateUser, 0, imageId);
						
						System.out.println("Similarity score & Index: "+result.score +"\t"+result.bestIndex);
						idkit.terminateModule();
						if (result.score > 9999 && result.bestIndex >0) {
							String rawImg64 = convertBase64String(rawBufferImage);
							String minImg64 = ConvertToBase64(minuatedImage);
							
							imgObj.put("code", "200");
							imgObj.put("detail", "Validated succesfully!!");
							imgObj.put("minArrImgLength", minuatedImage.length);
							imgObj.put("minStrImgLength", minImg64.length());
							
							imgObj.put("minImgStr64",minImg64);
							
							imgObj.put("rawArrImgLength", rawImgbyteArr.length);
							imgObj.put("rawArrStrLength", rawImg64.length());
							
							imgObj.put("rawImg64",rawImg64);
							imgObj.put("quality", quality);
							return imgObj.toString();
						} else {
							imgObj.put("code", "401");
							imgObj.put("detail", "Failed to Validate!!");
							return imgObj.toString();
						}
					} catch (IDKitException e) {
						e.printStackTrace();
						response = e.getMessage();
						imgObj.put("code", "501");
						imgObj.put("detail", response);
						idkit.terminateModule();
						return imgObj.toString();
					} catch (Exception e) {
						e.printStackTrace();
						response = e.getMessage();
						imgObj.put("code", "501");
						imgObj.put("detail", response);
						idkit.terminateModule();
						return imgObj.toString();
					}
				}
				response = imgObj.toString();
			} else {
				imgObj.put("code", "401");
				imgObj.put("detail", "Unable to Capture Fingerprint");
				System.out.println("Error in Capturing");
				return imgObj.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			minuatedImage = new byte[400];
		}
		imgObj.put("code", "401");
		imgObj.put("detail", "Unable to Capture Fingerprint");
		return imgObj.toString();
	}
	/**
	 * Closes the reader and empties the four lists; the reply is always "0", whatever close
	 * reported. OnDeviceInit must run again before the next scan.
	 */
	public String OnClear(){
		String isValid = AccessController.doPrivileged(
		new PrivilegedAction<String>() {
		    public String run() {
		    	try {
					close();
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    	return clearImage();
		    }		
		});
		return isValid;	
	}
	private String clearImage() {
		System.out.println("Clearing called ##");
		rightFingerArrFull = new ArrayList<byte[]>();
	    leftFingerArrFull = new ArrayList<byte[]>();
	    rightFingerArrSecu = new ArrayList<byte[]>();
	    leftFingerArrSecu = new ArrayList<byte[]>();
	    return "0";
	}

	
	
	/**
	 * Returns "0" when CardTransactions reports a terminal, otherwise a message. A runtime
	 * exception from the card code comes back out of doPrivileged and is returned as its message;
	 * each card wrapper below does the same.
	 */
	public String deviceConnected(){
		String isValid;
		try {
			isValid = AccessController.doPrivileged(
				  new PrivilegedAction<String>() {
		    	public String run() {
		    		String response =checkDevice();
					return response;
		    	}
		    });
			return isValid;
		} catch (Exception ex) {
			ex.printStackTrace();
			return ex.getMessage();
		}
	}
	protected String checkDevice() {
		System.out.println("CARD APPLET VERSION 0.1.1");
		CardTransactions cardTransactions = new CardTransactions();
		boolean isConnected  = cardTransactions.connectTerminal();
		if(isConnected){
			return "0";
		} 
		return "CardReader Not Detected";
	}
	
	
	public String readPers(){
		String isValid;
		try {
			isValid = AccessController.doPrivileged(
				  new PrivilegedAction<String>() {
		    	public String run() {
		    		String response =readPersonalFile();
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
	 * Each card read or write below builds its own CardTransactions and connects the terminal,
	 * logging only the result. It goes on only when cardConnect reports a card, and the selectFile
	 * result is only logged here. A read longer than 102 characters is returned as is; anything
	 * shorter gives "-2".
	 */
	protected String readPersonalFile() {
		CardTransactions cardTransactions = new CardTransactions();
		boolean isConnected  = cardTransactions.connectTerminal();
		System.out.println("isConnected ## "+isConnected);
		boolean isPresent = cardTransactions.cardConnect();
		System.out.println("isPresent ## "+isPresent);
		if(isPresent){
			boolean isFreshCard = cardTransactions.selectFile("3F00");
			System.out.println("isFreshCard ## "+isFreshCard);
			String readString = cardTransactions.readPersonalFile("PERSONAL_FILE_KEY_PLACEHOLDER","1001","EF");
			// The card is disconnected before the length check, so both outcomes release it.
			boolean isDisconnected = cardTransactions.cardDisconnect();
			System.out.println("isDisconnected ## "+isDisconnected);
			if(readString.length()>102){
				return readString;
			} 
			return "-2";
		}
		return "Card Not Inserted";
	}

	public String readWallet(final String companyKey,final String fWallet,final String lWallet,final String rWallet,final String tWallet){
		String isValid;
		try {
			isValid = AccessController.doPrivileged(
				  new PrivilegedAction<String>() {
		    	public String run() {
		    		String response =readWalletFile(companyKey,fWallet,lWallet,rWallet,tWallet);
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
	 * Same flow as readPersonalFile with a threshold of 5: a 6-character read is returned, and a
	 * 5-character one gives "-2".
	 */
	protected String readWalletFile(String companyKey, String fWallet, String lWallet, String rWallet, String tWallet) {
		CardTransactions cardTransactions = new CardTransactions();
		boolean isConnected  = cardTransactions.connectTerminal();
		System.out.println("isConnected ## "+isConnected);
		boolean isPresent = cardTransactions.cardConnect();
		System.out.println("isPresent ## "+isPresent);
		if(isPresent){
			boolean isFreshCard = cardTransactions.selectFile("3F00");
			System.out.println("isFreshCard ## "+isFreshCard);
			String readString = cardTransactions.readWalletFile("COMPANY_KEY_PLACEHOLDER", fWallet, lWallet, rWallet, tWallet);
			boolean isDisconnected = cardTransactions.cardDisconnect();
			System.out.println("isDisconnected ## "+isDisconnected);
			if(readString.length()>5){
				return readString;
			} 
			return "-2";
		}
		return "Card Not Inserted";
	}
	public String writeWallet(final String companyKey,final String fWallet,final String lWallet,final String rWallet,final String tWallet, final String commandData){
		String isValid;
		try {
			isValid = AccessController.doPrivileged(
				  new PrivilegedAction<String>() {
		    	public String run() {
		    		String response =writeWalletFile(companyKey,fWallet,lWallet,rWallet,tWallet, commandData);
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
	 * Success is the string "1" from writeWalletFile, mapped to "0"; any other result gives "-2".
	 */
	protected String writeWalletFile(String companyKey, String fWallet, String lWallet, String rWallet, String tWallet, String commandData) {
		CardTransactions cardTransactions = new CardTransactions();
		boolean isConnected  = cardTransactions.connectTerminal();
		System.out.println("isConnected ## "+isConnected);
		boolean isPresent = cardTransactions.cardConnect();
		System.out.println("isPresent ## "+isPresent);
		if(isPresent){
			boolean isFreshCard = cardTransactions.selectFile("3F00");
			System.out.println("isFreshCard ## "+isFreshCard);
			String isWritten = cardTransactions.writeWalletFile("COMPANY_KEY_PLACEHOLDER",fWallet,lWallet,rWallet,tWallet,commandData);
			boolean isDisconnected = cardTransactions.cardDisconnect();
			System.out.println("isDisconnected ## "+isDisconnected);
			if(isWritten.equals("1")){
				return "0";
			}
			return "-2";
		}
		return "Card Not Inserted";
	}
	
	public String writeLinear(final String companyKey,final String fWallet,final String lWallet,final String rWallet,final String tWallet, final String commandData){
		String isValid;
		try {
			isValid = AccessController.doPrivileged(
				  new PrivilegedAction<String>() {
		    	public String run() {
		    		String response =writeLinearFile(companyKey,fWallet,lWallet,rWallet,tWallet, commandData);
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
	 * Same as writeWalletFile, except that updateLinearRecord reports a boolean.
	 */
	protected String writeLinearFile(String companyKey, String fWallet, String lWallet, String rWallet, String tWallet, String commandData) {
		CardTransactions cardTransactions = new CardTransactions();
		boolean isConnected  = cardTransactions.connectTerminal();
		System.out.println("isConnected ## "+isConnected);
		boolean isPresent = cardTransactions.cardConnect();
		System.out.println("isPresent ## "+isPresent);
		if(isPresent){
			boolean isFreshCard = cardTransactions.selectFile("3F00");
			System.out.println("isFreshCard ## "+isFreshCard);
			boolean isWritten = cardTransactions.updateLinearRecord("COMPANY_KEY_PLACEHOLDER",fWallet,lWallet,rWallet,tWallet,commandData);
			boolean isDisconnected = cardTransactions.cardDisconnect();
			System.out.println("isDisconnected ## "+isDisconnected);
			if(isWritten){
				return "0";
			}
			return "-2";
		}
		return "Card Not Inserted";
	}
	
	/**
	 * The argument order must match personalizeCard. That method takes four transaction-file
	 * values between tBio and personalData, and this wrapper fills them with empty strings.
	 */
	public String cardPers(final String companyKey,final String cardSerial,final String cardNumber,final String viriginizeKey,
			final String fCardNo,final String lCardNo,
			final String fSerialNo,final String lSerialNo,
			final String fPersonal,final String lPersonal,
			final String fWalletA,final String lWalletA,final String rWalletA,final String tWalletA,
			final String fWalletB,final String lWalletB,final String rWalletB,final String tWalletB,
			final String fWalletC,final String lWalletC,final String rWalletC,final String tWalletC,
			final String fWalletD,final String lWalletD,final String rWalletD,final String tWalletD,
			final String fWalletE,final String lWalletE,final String rWalletE,final String tWalletE,
			final String fBio,final String lBio,final String rBio,final String tBio,
			final String personalData,final String feeAmount
			){
		String isValid;
		try {
			isValid = AccessController.doPrivileged(
				  new PrivilegedAction<String>() {
		    	public String run() {
		    		String response =personalizeCard(companyKey,cardSerial,cardNumber,viriginizeKey,
		    				fCardNo, lCardNo,
		    				fSerialNo,lSerialNo,
		    				fPersonal,lPersonal,
		    				fWalletA,lWalletA,rWalletA,tWalletA,
		    				fWalletB,lWalletB,rWalletB,tWalletB,
		    				fWalletC,lWalletC,rWalletC,tWalletC,
		    				fWalletD,lWalletD,rWalletD,tWalletD,
		    				fWalletE,lWalletE,rWalletE,tWalletE,
		    				fBio,lBio,rBio,tBio,
		    				"","","","",
		    				personalData, feeAmount);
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
	 * If selectFile("3F00") succeeds, the card is treated as already personalized and refused with
	 * advice to format it. Otherwise this creates the card structures, writes the personal file,
	 * and writes the fee record through the D wallet values with "L" and "0". All three steps run
	 * even if an earlier one fails. "0" needs all three results to be true, true and "1";
	 * otherwise the reply is "-2".
	 */
	protected String personalizeCard(String companyKey,String cardSerial, String cardNumber, String viriginizeKey,String fCardNo,
			String lCardNo, String fSerialNo, String lSerialNo, String fPersonal, String lPersonal, String fWalletA,
			String lWalletA, String rWalletA, String tWalletA, String fWalletB, String lWalletB, String rWalletB, String tWalletB,
			String fWalletC, String lWalletC, String rWalletC, String tWalletC, String fWalletD, String lWalletD, String rWalletD,
			String tWalletD, String fWalletE, String lWalletE, String rWalletE, String tWalletE, String fBio, String lBio,
			String rBio, String tBio, String transFile, String tfLength,
			String tfRecordLen, String tfFileType, String personalData, String feeAmount) {
		CardTransactions cardTransactions = new CardTransactions();
		boolean isConnected  = cardTransactions.connectTerminal();
		System.out.println("isConnected ## "+isConnected);
		boolean isPresent = cardTransactions.cardConnect();
		System.out.println("isPresent ## "+isPresent);
		if(isPresent){
			boolean isFreshCard = cardTransactions.selectFile("3F00");
			System.out.println("isFreshCard ## "+isFreshCard);
			if(!isFreshCard){
				boolean isWritten  = cardTransactions.createUdsmStructures("COMPANY_KEY_PLACEHOLDER",
						cardSerial,cardNumber,"VIRGINIZE_KEY_PLACEHOLDER",
						fCardNo,lCardNo,fSerialNo,lSerialNo,fPersonal,lPersonal,
						fWalletA,lWalletA,rWalletA,tWalletA,
						fWalletB,lWalletB,rWalletB,tWalletB,
						fWalletC,lWalletC,rWalletC,tWalletC,
						fWalletD,lWalletD,rWalletD,tWalletD,
						fWalletE,lWalletE,rWalletE,tWalletE,
						fBio,lBio,rBio,tBio,
						transFile, tfLength, tfRecordLen,tfFileType, feeAmount);
				boolean isUpdated = cardTransactions.updatePersonalFile(fPersonal,lPersonal,personalData);
				String isFeeWritten = cardTransactions.updateFeeUdsm("COMPANY_KEY_PLACEHOLDER",fWalletD,lWalletD,rWalletD,tWalletD,"L","0",feeAmount);
				boolean isDisconnected = cardTransactions.cardDisconnect();
				System.out.println("isDisconnected ## "+isDisconnected);
				if(isWritten && isUpdated && isFeeWritten.equals("1")){
					return "0";
				} 
				return "-2";
			} else{
				// The card is disconnected on the refusal path as well.
				cardTransactions.cardDisconnect();
				return "Card is Already Personalized, Please try to Format & Re-Issue";
			}
		}
		return "Card Not Inserted";
	}
	
	public String formatCard(){
		String isValid;
		try {
			isValid = AccessController.doPrivileged(
				  new PrivilegedAction<String>() {
		    	public String run() {
		    		String response =virginize();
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
	 * Tries the first format key and, if it fails, the second, disconnecting once either way.
	 * Replies "0" on either success, "...: -1" when both keys fail and "...: -2" when no card is
	 * present.
	 */
	protected String virginize() {
		CardTransactions cardTransactions = new CardTransactions();
		boolean isConnected  = cardTransactions.connectTerminal();
		System.out.println("isConnected ## "+isConnected);
		boolean isPresent = cardTransactions.cardConnect();
		System.out.println("isPresent ## "+isPresent);
		if(isPresent){
			//card Formatted For User
			boolean formatted = cardTransactions.virginizeCard("VIRGINIZE_KEY_PLACEHOLDER");
			if(formatted){
				cardTransactions.cardDisconnect();
				return "0";
			} else {
				formatted = cardTransactions.virginizeCard("DEFAULT_VIRGINIZE_KEY_PLACEHOLDER");
				cardTransactions.cardDisconnect();
				if(formatted){
					return "0";
				} 
				return "Failed to Format the Card : -1";
			}
		} else{
			return "Failed to Format the Card : -2";
		}
	}
	
	/**
	 * A malformed bioData surfaces here as the exception's message.
	 */
	public String writeBio(final String fileLen, final String recordLen,final String bioData){
		String isValid;
		try {
			isValid = AccessController.doPrivileged(
				  new PrivilegedAction<String>() {
		    	public String run() {
		    		String response =writeBioData(fileLen,recordLen,bioData);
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
	 * Expects bioData to be four base64 images, each ending in "==", joined together, for example
	 * "A==B==C==D==". Splitting on "==" gives four pieces, with trailing empty pieces dropped, and
	 * "==" is added back to each before decoding. Fewer than four pieces throw
	 * ArrayIndexOutOfBoundsException, and a fifth piece is ignored. The four images are written
	 * with type "S" in one cardFingerPrintRW('W') call, and isSaved on the returned object decides
	 * the reply.
	 */
	protected String writeBioData(String file, String recordLen, String bioData) {
		CardTransactions cardTransactions = new CardTransactions();
		boolean isConnected  = cardTransactions.connectTerminal();
		System.out.println("isConnected ## "+isConnected);
		boolean isPresent = cardTransactions.cardConnect();
		System.out.println("isPresent ## "+isPresent);
		if(isPresent){
			ArrayList<FingerPrintVO> fingerVOArr = new ArrayList<FingerPrintVO>(); 
			String[] baseArr = bioData.split("==");
			for(int i=0; i< 4 ;i++){
				FingerPrintVO fingerVO   = new FingerPrintVO();
				byte[] image = baseToByte(baseArr[i]+"==");
				fingerVO.setImage(image);
				fingerVO.setImageType("S");
				fingerVOArr.add(fingerVO);
			}
			FingerPrintVO fingerVO   = new FingerPrintVO();
			fingerVO = cardTransactions.cardFingerPrintRW('W', fingerVO,fingerVOArr,file,recordLen);
			cardTransactions.cardDisconnect();
			if(fingerVO.isSaved()){
				return "0";
			} 
			return "Failed to Write BIO Data";
		}
		return "Failed to Write BIO Data";
	}

	/**
	 * Under 800 characters the whole string is decoded. Otherwise only the text before the first
	 * "==" is decoded, without that padding; for example, a 1000-character input "X==Y" decodes
	 * only X.
	 */
	private static byte[] baseToByte(String base) {
		byte[] img;
		if (base.length()<800){
			img = Base64.decodeBase64(base.getBytes());
			return img;
		} else{
			String[] baseSplit = base.split("==");
			img = Base64.decodeBase64(baseSplit[0].getBytes());
		}
		
	    return img;
	}
	
	public String readBio(final String fileLen, final String recordLen,final String bioData){
		String isValid;
		try {
			isValid = AccessController.doPrivileged(
				  new PrivilegedAction<String>() {
		    	public String run() {
		    		String response =readBioData(fileLen,recordLen,bioData);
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
	 * Reads the stored images from the card with cardFingerPrintRW('R') using fileLen and
	 * recordLen, and decodes the single probe image in bioData with baseToByte. isImageMatched
	 * then compares the probe with the read images; "0" on a match, "-1" otherwise.
	 */
	protected String readBioData(final String fileLen, final String recordLen,final String bioData){
		System.out.println("readBioData"+" 0####");
		CardTransactions cardTransactions = new CardTransactions();
		boolean isConnected  = cardTransactions.connectTerminal();
		System.out.println("isConnected ## "+isConnected);
		boolean isPresent = cardTransactions.cardConnect();
		System.out.println("isPresent ## "+isPresent);
		if(isPresent){
			FingerPrintVO fingerVO   = new FingerPrintVO();
			fingerVO = cardTransactions.cardFingerPrintRW('R', fingerVO,null,fileLen,recordLen);
			System.out.println("readBioData"+" 1####"+fingerVO.getAllImages().size());
			byte[] image = baseToByte(bioData);
			System.out.println("readBioData"+" 2####"+image.length);
			boolean isMatched = cardTransactions.isImageMatched(image,fingerVO.getAllImages());
			cardTransactions.cardDisconnect();
			System.out.println("readBioData"+" 3####"+isMatched);
			if(isMatched){
				return "0";
			} 
			return "-1";
		}
		return "Failed to Read BIO Data";
	}

}
