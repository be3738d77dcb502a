package org.solbevik.innv.bio;

import java.util.ArrayList;

public class FingerPrintVO {

	private byte[] image;
	private String imageType;
	private boolean saved;
	private ArrayList<byte[]> allImages;

	public byte[] getImage() {
		return image;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}

	public String getImageType() {
		return imageType;
	}

	public void setImageType(String imageType) {
		this.imageType = imageType;
	}

	public boolean isSaved() {
		return saved;
	}

	public void setSaved(boolean saved) {
		this.saved = saved;
	}

	public ArrayList<byte[]> getAllImages() {
		return allImages;
	}

	public void setAllImages(ArrayList<byte[]> allImages) {
		this.allImages = allImages;
	}
}
