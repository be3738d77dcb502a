/*
 * Builds a two-button applet that captures one fingerprint through the native BioSentry capture
 * call and hands the result to the hosting page. The capture button fills the shared 1024-byte
 * template and sets retCode, reply and strStatus. The submit button later sends those three values
 * to the page's JavaScript function submitForm. Capture must run first; otherwise submit sends a
 * null reply, code 0 and an empty status.
 */
package org.solbevik.innv.bio;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;

import netscape.javascript.JSObject;

public class BioSentryApplet extends JApplet{

	JButton btnCaptureFing;
	JButton btnSubmitFing;
	/**
	 * Uppercase hex of the template after each capture: 2048 characters for the 1024-byte buffer,
	 * and all zeros after a failure.
	 */
	String strStatus = "";
	private int i;
	/**
	 * Buffer the native capture writes into; the same array is reused on every click.
	 */
	byte[] templateOne;
	byte flag;
	ImageIcon imgCaptureIcn;
	ImageIcon imgSubmitIcn;
	/**
	 * Bridge to the page; while it is null, the submit button does nothing.
	 */
	JSObject jso;
	/**
	 * Last capture's return code; reply below holds its text.
	 */
	int retCode;
	String reply;

	@Override
	public void init(){

		try {
			// With no layout manager, each button is sized to its icon and placed by coordinates.
			setLayout(null);
			setVisible(true);
			flag = 1;
			templateOne = new byte[1024];
			int gap = 50;			

			imgCaptureIcn = new ImageIcon(this.getClass().getResource("/capture.png"));
			btnCaptureFing = new JButton(imgCaptureIcn);
			btnCaptureFing.setSize(imgCaptureIcn.getIconWidth(), imgCaptureIcn.getIconHeight());
			btnCaptureFing.setLocation(0, 0);
			btnCaptureFing.setVisible(true);

			imgSubmitIcn = new ImageIcon(this.getClass().getResource("/submit.gif"));
			btnSubmitFing = new JButton(imgSubmitIcn);
			btnSubmitFing.setSize(imgSubmitIcn.getIconWidth(), imgSubmitIcn.getIconHeight());
			// Submit sits right of the capture icon plus a 50-pixel gap, so a 120-pixel icon puts
			// it at x = 170.
			btnSubmitFing.setLocation(imgCaptureIcn.getIconWidth()+gap, 0);
			btnSubmitFing.setVisible(true);

			getContentPane().add(btnCaptureFing);
			getContentPane().add(btnSubmitFing);

			btnSubmitFing.addActionListener(new ActionListener(){
				
				@Override
				public void actionPerformed(ActionEvent event){
					
					if(jso!=null){
						// Sent in the order message, code, hex template, with the code turned into
						// a string; call failures are only printed.
						try{jso.call("submitForm",new String[]{reply,retCode+"",strStatus});}catch(Exception ex){ex.printStackTrace();}
					}	
					
				}});
			
			/* 
			 * Fingerprint Scanning Functionality
			 * Parameters 		:int timeOut
			 					:int nFing
			 					:int nScan
			 					:int status1HWND
			 					:int Status2HWND
			 * Return  			:int captureCode
			 * Description  	:Scans finger using BioSentry Fingerprint scanner. 
			 */


			btnCaptureFing.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {

					// Fixed capture settings: timeout 5, one finger, one scan, and zero for the
					// window and both status handles.
					int timeOut=5;
					int nFing=1;//Fingerprint to scan
					int nScan=1;//Number of times to scan
					int captureWindow=0x0;
					int status1HWND=0;
					int Status2HWND=0;

					i = BioSentry.bioSentryJNICapture(templateOne,timeOut,nFing,nScan,captureWindow,status1HWND,Status2HWND);
					
					if(i==0){//There is no error 
						strStatus = "";
						retCode = i;
						reply = "No Error";
						// This loop's i shadows the field i. Each byte becomes two hex digits, so
						// -1 gives "FF" and 10 gives "0A".
						for(int i=0;i < templateOne.length;++i)
							 strStatus = strStatus.concat(String.format("%02X", templateOne[i]));
					return;
					}else{					
					
						retCode = i;
						// Listed negative codes get a fixed message; any other non-zero value,
						// positive ones included, falls to "Default Error".
						switch (retCode) {

						case -1:
							reply = "Device Internal Error";
							break;
						case -2:
							reply = "Communication protocol error";
							break;
						case -3:
							reply = "Can not connect biometrics device";
							break;
						case -4:
							reply = "Error while closing communication port";
							break;
						case -5:
							reply = "Invalid parameter";
							break;
						case -8:
							reply = "Authentication or Identification failed";
							break;
						case -9:
							reply = "returned an unknown status error";
							break;
						case -17:
							reply = "The template is not valid" ;
							break;
						case -19:
							reply = "No response after defined time";
							break;	
						case -25:
							reply = "Templates with differents formats are mixed" ;
							break;
						case -28:
							reply = "User gave the same finger twice";
							break;
						case -38:
							reply = "The Compression is not valid";
							break;			
						case -43:
							reply = "The certificate is not valid";
							break;	
						case -46:
							reply = "False Finger Detected";
							break ;
						case -47:
							reply = "The finger can be too moist or the scanner is wet";
							break ;
						case -50:
							reply = "Code pin is needed : it is the first enrollment";
							break;
						case -57:
							reply = "Device is Locked" ;
							break;			
						case -101:
							reply = "Finger Not Found" ;
							break;
						case -102:
							reply = "Cannot Read Finger" ;
							break;
						case -103:
							reply = "Sql Exception" ;
							break;
						case -104:
							reply = "SQL Driver Class Not Found" ;
							break;			
						case -105:
							reply = "User Not Enrolled" ;
							break;
						case -106:
							reply =  "DB Connection Not Available" ;
							break;
						case -107:
							reply =  "WYSE/configfile.xml Not found" ;
							break;
						case -108:
							reply =  "liveFinger is exceeds in length" ;
							break;
						default:
							reply = "Default Error";		

						}//End of Switch

						// The buffer is zeroed in place so a failed capture does not carry the
						// previous template into submit, and strStatus becomes 2048 '0'
						// characters.
						strStatus = "";
						for(int i=0;i < templateOne.length;i++){
							templateOne[i] = 0;
							strStatus = strStatus.concat(String.format("%02X", templateOne[i]));
						}//End of loop

					}//End of else statement

				}//End of action listener
			});	

		}//End of try initializing 
		catch (Exception e) 
		{
		// Setup errors are only printed, so the applet can come up with missing buttons.
		System.out.println(e.getMessage());
		}
	}
}
