/*
 * Only constructs the applet; init is never called, so no buttons are built.
 */
package org.solbevik.innv.bio;

public class BioTest {

	public static void main(String args[]) {

		new BioSentryApplet();

	}
}
