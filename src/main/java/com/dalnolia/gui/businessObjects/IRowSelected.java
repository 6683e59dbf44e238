/*
 * Exposes the image view a list row uses to show its selection.
 */
package com.dalnolia.gui.businessObjects;

import android.widget.ImageView;

public interface IRowSelected {

	ImageView getSelected();
}
