/*
 * Creates a new presenter for each row view a list needs.
 */
package com.dalnolia.simon.gui.presenters;

public interface IListViewPresenterFactory {
	IListViewPresenter newInstance();
}
