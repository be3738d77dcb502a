/*
 * Loads the BioSentryJava native library on class initialization and declares two static native
 * entry points, one for capture and one for matching.
 */
package org.solbevik.innv.bio;

public class BioSentry {
	
	static{
		try {System.loadLibrary("BioSentryJava");}
		 catch(Exception ec) {ec.printStackTrace();}
	}
	
	
	
	public static native int bioSentryJNICapture(byte[] template, int timeOut, int nFing, int nScan,int captureWindow, int status1HWND, int Status2HWND);
	public static native int bioSentryJNIVerifyMatch(byte[] template1,byte[] template2,int bioMode);

}
