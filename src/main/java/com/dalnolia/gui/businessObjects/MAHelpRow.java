/*
 * Plain holder for one help entry: a title, text, remark and an image view, each null until its
 * setter is called.
 */
package com.dalnolia.gui.businessObjects;

import android.widget.ImageView;

public class MAHelpRow {

	private String Titel;
	private String Text;
	private String Remark;	
	/**
	 * Stores an ImageView instance rather than image data, so the caller chooses and owns the
	 * view.
	 */
	private ImageView Image;

	
	public String getTitel() {
		return Titel;
	}
	
	public void setTitel(String titel) {
		Titel = titel;
	}
	
	public String getText() {
		return Text;
	}
	
	public void setText(String text) {
		Text = text;
	}
	
	public String getRemark() {
		return Remark;
	}
	
	public void setRemark(String remark) {
		Remark = remark;
	}

	public ImageView getImage() {
		return Image;
	}

	public void setImage(ImageView image) {
		Image = image;
	}
	
}
