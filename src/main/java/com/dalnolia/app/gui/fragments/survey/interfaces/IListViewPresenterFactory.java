/*
 * Supplies IListViewPresenter instances through a single no-argument method.
 */
package com.dalnolia.app.gui.fragments.survey.interfaces;

public interface IListViewPresenterFactory {
    IListViewPresenter newInstance();
}
