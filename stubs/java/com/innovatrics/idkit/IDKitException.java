/*
 * Stand-in for the Innovatrics IDKit exception (the SDK can't be had here).
 */
package com.innovatrics.idkit;

public class IDKitException extends Exception {

	public IDKitException(String message) {
		super(message);
	}
}
