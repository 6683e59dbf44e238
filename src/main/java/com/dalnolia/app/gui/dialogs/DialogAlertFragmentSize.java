/*
 * Size presets that DialogAlertFragment.setContainerSize turns into container dimensions.
 */
package com.dalnolia.app.gui.dialogs;

public enum DialogAlertFragmentSize {

    FullScreen,

    Large,

    Medium,

    Small,
}
