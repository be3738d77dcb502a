/*
 * Stand-in for the Innovatrics IDKit user (the SDK can't be had here): the fingerprint
 * images, as BMP files, that a user is searched, matched or registered with.
 */
package com.innovatrics.idkit;

import java.util.ArrayList;

public class User {

	final ArrayList<byte[]> fingerprints = new ArrayList<byte[]>();

	public void addFingerprint(IDKit.FingerPosition position, byte[] bmpImage) {
		fingerprints.add(bmpImage);
	}
}
