package com.dalnolia.app.gui.helper;

/**
 * One choice of a grid search spinner. The spinner adapter shows getText(); the search filter
 * stores toString(), so that returns the raw value, not the (translated) text.
 */
public class GridSpinnerValue {

    private final String mText;
    private final String mValue;

    public GridSpinnerValue(String text, String value) {
        mText = text;
        mValue = value;
    }

    public String getText() {
        return mText;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
