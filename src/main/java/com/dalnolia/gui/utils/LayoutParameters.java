/*
 * Supplies the string keys for layout settings and the integer ids of the screens as public static
 * final constants; nothing here reads or stores a value. Keys are grouped by the part of the
 * display they style: header, screen background, list items, details screens and dialogs. Many
 * header sizes are split into portrait and landscape variants. Because these are compile-time
 * constants, Java copies their values into each class that uses them, so a changed value takes
 * effect there only after that class is recompiled.
 */
package com.dalnolia.gui.utils;

public class LayoutParameters {
	
	/**
	 * Only the quoted text acts as the key. Renaming a Java constant leaves that text as it is,
	 * while editing the text gives a different key, so literals are kept exactly as written.
	 */
	public static final String FACTOR_BASED_ON_480_WIDTH = "factorBasedon480Widht";

	public static final String LAYOUT_SHARED_PREFERENCES  = "smartWorkLayoutSetings";
	
	/**
	 * Header keys cover icon and logo sizes and images, title and subtitle fonts, sizes and
	 * colours, separator styling and per-screen title texts.
	 */
	public static final String HEADER_ICONS_SIZE = "headerIconsSize";
	public static final String HEADER_LOGO_SIZE = "headerLogoSize";
	public static final String HEADER_LOGO_IMAGE = "headerLogoImage";
	public static final String HEADER_ICONS_HEIGHT_SIZE_PORTRAIT = "headerIconsHeightSize";
	public static final String HEADER_ICONS_HEIGHT_SIZE_LANDSCAPE = "headerIconsHeightSize";
	public static final String HEADER_ICONS_WIDTH_SIZE_PORTRAIT = "headerIconsWidthSize";
	public static final String HEADER_ICONS_WIDTH_SIZE_LANDSCAPE = "headerIconsWidthSize";
	public static final String HEADER_LOGO_HEIGHT_SIZE = "headerLogoHeightSize";
	public static final String HEADER_LOGO_WIDTH_SIZE = "headerLogoWidthSize";
	/**
	 * Title and subtitle font sizes each have a Portrait and a Landscape key with distinct
	 * literals.
	 */
	public static final String HEADER_MAIN_TITLE_FONT_SIZE_PORTRAIT = "headerMainTitleFontSizePortrait";
	public static final String HEADER_MAIN_TITLE_FONT_SIZE_LANDSCAPE = "headerMainTitleFontSizeLandscape";
	public static final String HEADER_SUBTITLE_FONT_SIZE_PORTRAIT = "headerSubTitleFontSizePortrait";
	public static final String HEADER_SUBTITLE_FONT_SIZE_LANDSCAPE = "headerSubTitleFontSizeLandscape";
	public static final String HEADER_BACKGROUND_COLOR = "headerBackgroundColor";
	public static final String HEADER_SEPARATOR_COLOR = "headerSeparatorColor";
	/**
	 * The separator height has a plain key plus one per orientation, three separate entries in
	 * all.
	 */
	public static final String HEADER_SEPARATOR_HEIGHT = "headerSeparatorHeight";
	public static final String HEADER_SEPARATOR_HEIGHT_PORTRAIT = "headerSeparatorHeightPortarait";
	public static final String HEADER_SEPARATOR_HEIGHT_LANDSCAPE = "headerSeparatorHeightLandscape";
	public static final String HEADER_MAIN_TITLE_FONT = "headerMainTitleFont";
	public static final String HEADER_MAIN_TITLE_FONT_SIZE = "headerMainTitleFontSize";
	public static final String HEADER_MAIN_TITLE_FONT_COLOR = "headerMainTitleFontColor";
	public static final String HEADER_SUBTITLE_FONT = "headerSubTitleFont";
	public static final String HEADER_SUBTITLE_FONT_SIZE = "headerSubTitleFontSize";
	public static final String HEADER_SUB_TITLE_FONT_COLOR = "headerSubTitleFontColor";
	public static final String HEADER_MAIN_TITLE_HOME_SCREEN_TEXT = "headerMainTitleHomeScreenText";
	public static final String HEADER_SUBTITLE_TEXT = "headerSubTitleText";
	public static final String HOME_SCREEN_HEADER_SUB_TITLE = "homeScreenHeaderSubTitle";
	public static final String HEADER_COMMUNICATION_STATUS_ICON_IMAGE = "headerCommunicationStatusIconImage";
	public static final String HEADER_UPDATES_RECEIVED_ICON_IMAGE = "headerUpdatesReceivedIconImage";
	public static final String HEADER_MAIN_TITLE_USERS_SCREEN_TEXT = "headerMainTitleUsersScreenText";
	public static final String HEADER_MAIN_TITLE_USER_DETAILS_SCREEN_TEXT = "headerMainTitleUserDetailsScreenText";
	
	public static final String HOME_SCREEN_HEADER_MAIN_TITLE = "homeScreeHeaderMainTitle";
	
	public static final String SCREEN_BACKGROUND_COLOR = "screenBackgroundColor";
	
	/**
	 * Keys for list rows, detail screens and dialogs each name a font, its size and its colour;
	 * the list and detail keys add an image size.
	 */
	public static final String LIST_ITEM_BACKGROUND_COLOR = "listItemBackgroundColor";
	public static final String LIST_ITEM_FONT = "listItemFont";
	public static final String LIST_ITEM_FONT_SIZE = "listItemFontSize";
	public static final String LIST_ITEM_FONT_COLOR = "listItemFontColor";
	public static final String LIST_ITEM_IMAGE_SIZE = "listItemImageSize";
	
	public static final String DETAILS_SCREEN_FONT = "detailsScreenFont";
	public static final String DETAILS_SCREEN_FONT_SIZE = "detailsScreenFontSize";
	public static final String DETAILS_SCREEN_FONT_COLOR = "detailsScreenFontColor";
	public static final String DETAILS_SCREEN_IMAGE_SIZE = "detailsScreenImageSize";
	
	public static final String DIALOG_SCREN_BACKGROUND_COLOR = "dialogScreenBackgroundColor";
	public static final String DIALOG_SCREEN_FONT = "dialogScreenFont";
	public static final String DIALOG_SCREEN_FONT_SIZE = "dialogScreenFontSize";
	public static final String DIALOG_SCREEN_FONT_COLOR = "dialogScreenFontColor";
	/**
	 * dialogFontSize is a separate key from dialogScreenFontSize, so the two hold independent
	 * values.
	 */
	public static final String DIALOG_FONT_SIZE = "dialogFontSize";
	
	/**
	 * Screen ids: each value is distinct, numbered 0 to 6 and then 11 to 24, so 7 to 10 name no
	 * screen here and the highest id is 24.
	 */
	public static final int HOME_SCREEN = 0;
	public static final int USERS_SCREEN = 1;
	public static final int USER_DETAILS_SCREEN = 2;
	public static final int MASEND_SCREEN = 3;
	public static final int MASEND_DETAILS_SCREEN = 4;
	public static final int MARECEIVE_SCREEN = 5;
	public static final int MARECEIVE_DETAILS_SCREEN = 6;
	public static final int LOGON_SCREEN = 11;
	public static final int ENTER_PASSWORD_SCREEN = 12;
	public static final int PLANNING_SCREEN = 13;
	public static final int WORK_ORDER_DETAILS_SCREEN = 14;
	public static final int PLANNING_DETAILS_SCREEN = 15;
	public static final int ACTIVITY_ON_WORK_ORDER1_SCREEN = 16;
	public static final int ACTIVITY_ON_WORK_ORDER2_SCREEN = 17;
	public static final int WORK_ON_WORK_ORDER_SCREEN = 18;
	public static final int REPORT_HOURS_ON_WORK_ORDER_SCREEN = 19;
	public static final int ENTER_HOURS_MOBILE_WORKER_SCREEN = 20;
	public static final int REPORT_ITEMS_ON_WORK_ORDER_SCREEN = 21;
	public static final int SELECT_ITEM_GROUP_SCREEN = 22;
	public static final int REPORT_ITEMS_SCREEN = 23;
	public static final int ADD_REMARK_ON_WORK_ORDER = 24;
	
}
