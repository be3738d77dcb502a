/*
 * Stand-in for the SecuGen FDx SDK's device information (the SDK can't be had here):
 * the fields that JFPLib.getDeviceInfo fills.
 */
package SecuGen.FDxSDK.jni;

public class FDxDeviceInfoParam {

	public int imageWidth;
	public int imageHeight;
	public int imageDPI;
	public int contrast;
}
