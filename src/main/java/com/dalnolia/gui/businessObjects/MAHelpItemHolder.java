/*
 * Holds help content: a general text and remark plus an ordered list of help rows, each an
 * MAHelpRow.
 */
package com.dalnolia.gui.businessObjects;

import java.util.ArrayList;

public class MAHelpItemHolder {

	private String GeneralText = "";
	private String GeneralRemark = "";
	/**
	 * Starts as an empty list, not null; getRows returns the held list itself, so callers can add
	 * rows in place, and setRows replaces it outright.
	 */
	private ArrayList<MAHelpRow> Rows = new ArrayList<MAHelpRow>();

	public String getGeneralText() {
		return GeneralText;
	}

	public void setGeneralText(String generalText) {
		GeneralText = generalText;
	}

	public String getGeneralRemark() {
		return GeneralRemark;
	}

	public void setGeneralRemark(String generalRemark) {
		GeneralRemark = generalRemark;
	}

	public ArrayList<MAHelpRow> getRows() {
		return Rows;
	}

	public void setRows(ArrayList<MAHelpRow> rows) {
		Rows = rows;
	}

}
