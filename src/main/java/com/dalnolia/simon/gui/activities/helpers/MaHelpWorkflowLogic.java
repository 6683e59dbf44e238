/*
 * Builds and shows a help dialog for the current screen. Two help XML records are loaded from the
 * database, parsed into holders of general text and titled rows, and rendered as list items in a
 * scroll view, followed by an about item and a settings item. populateMaHelpDialog drives the
 * flow. parseHelpXml turns each XML string into translated text, using getCharacterDataFromElement
 * for element content and getImageView to map untranslated row titles to drawables. The settings
 * checkbox toggles debug logging in LogHelper and AppContext, and switching it on starts a
 * database export on a new thread through dbBackup. All methods are static and share no fields;
 * each call reads AppContext.currentActivity and stored preferences at the moment the dialog is
 * built.
 */
package com.dalnolia.simon.gui.activities.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.DatabaseUtils;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.MaHelpOp;
import com.dalnolia.gui.businessObjects.MAHelpItemHolder;
import com.dalnolia.gui.businessObjects.MAHelpRow;
import com.dalnolia.util.CustomAlertDialogBuilder;
import com.dalnolia.util.XmlHelper;

import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class holding mahelp dialog logic.
 */
public class MaHelpWorkflowLogic {

    /**
     * Entry point for dialog popup.
     *
     * @param context    Context of calling activity/service
     * @param activity1  Can be null
     * @param activity2  Used for the dialog title when activity1 is null.
     */
    public static void populateMaHelpDialog(Context context, Activity activity1, Activity activity2) {

        // Both help records come from MaHelpOp, one keyed by the current activity name and one by
        // a fixed key shared by every screen; getHelpContent is called on each result without a
        // check, so getRow must return a row for both keys.
        String currentHelpXml = MaHelpOp.getRow(AppContext.currentActivity).getHelpContent();
        String genericHelpXml = MaHelpOp.getRow("GenericHelpInfo").getHelpContent();

        // Parsing happens before any view is built, so each row's ImageView already exists,
        // created with this context, and is ready to attach below.
        MAHelpItemHolder genericHelp = parseHelpXml(genericHelpXml,context);
        MAHelpItemHolder currentHelp = parseHelpXml(currentHelpXml,context);

        CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(context);
        // The cast requires the action bar title to be a String; when activity1 is null, activity2
        // must be non-null and supplies the title instead.
        if ( activity1!=null ) alert.setTitle((String) activity1.getActionBar().getTitle());
        else alert.setTitle((String) activity2.getActionBar().getTitle());

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the root's layout attributes are not applied; the dialog
        // window size is set explicitly after show().
        View dialogLayout = inflater.inflate(R.layout.mahelp_dialog,null);

        // Populate layout with general text
        TextView generalText = (TextView) dialogLayout.findViewById(R.id.helpGeneralText);
        generalText.setText(currentHelp.getGeneralText());

        // Only show generalRemark if it is not empty
        if (! currentHelp.getGeneralRemark().equals("") ) {
            // A remark exists only when the help XML has a HelpRemark element, because
            // parseHelpXml sets it in that case alone.
            TextView generalRemark = (TextView) dialogLayout.findViewById(R.id.helpGeneralRemark);
            generalRemark.setVisibility(View.VISIBLE);
            generalRemark.setText(currentHelp.getGeneralRemark());
        }

        // Show seperator of this activity help with the generic help
        LinearLayout helpSeperator = (LinearLayout) dialogLayout.findViewById(R.id.helpSeperator);
        helpSeperator.setVisibility(View.VISIBLE);

        // Make scrollView visible
        ScrollView helpScrollView = (ScrollView) dialogLayout.findViewById(R.id.helpScrollView);
        helpScrollView.setVisibility(View.VISIBLE);

        // Layout within scrollview holding the help items
        LinearLayout helpScrollViewLayout = (LinearLayout) helpScrollView.findViewById(R.id.helpScrollViewLayout);

        // Add current help to scrollview
        if (! currentHelp.getRows().isEmpty() ) {
            // Each current-screen row becomes one inflated list item holding a title, text, remark
            // and, when getImageView found a drawable for its title, an image; items are appended
            // in XML document order.
            ArrayList<MAHelpRow> mahelpRows = currentHelp.getRows();
            for (int i = 0; i < mahelpRows.size(); i++) {
                MAHelpRow mahelpRow = mahelpRows.get(i);
                View listItemLayout = inflater.inflate(R.layout.mahelp_listitem,null);
                ((TextView) listItemLayout.findViewById(R.id.helpItemTitel)).setText(mahelpRow.getTitel());
                ((TextView) listItemLayout.findViewById(R.id.helpItemText)).setText(mahelpRow.getText());
                // Show remark
                TextView helpRemark = (TextView) listItemLayout.findViewById(R.id.helpItemRemark);
                // The remark view is made visible for every row, whether or not the XML gave that
                // row a RowRemark.
                helpRemark.setVisibility(View.VISIBLE);
                helpRemark.setText(mahelpRow.getRemark());
                // If an image is found then add it
                if (mahelpRow.getImage() != null ) {
                    LinearLayout helpImg = (LinearLayout) listItemLayout.findViewById(R.id.helpItemImg);
                    helpImg.setVisibility(View.VISIBLE);
                    // Each parsed row owns its own ImageView, which can have only one parent; the
                    // holders are rebuilt on every call, so reopening the dialog never reuses
                    // these views.
                    helpImg.addView(mahelpRow.getImage());
                }
                // Add text and image layout to scroll view layout
                helpScrollViewLayout.addView(listItemLayout);
            }
        }

        // Add generic help to scrollview
        ArrayList<MAHelpRow> mahelpRows = genericHelp.getRows();
        // Generic rows follow the screen-specific ones and use the same filling steps. Example:
        // with three generic rows and no current rows, only generic rows 1 and 2 are shown; with
        // at least one current row, all three are shown.
        for (int i = 0; i < mahelpRows.size(); i++) {
            // The first generic item is skipped when the current help has no rows
            if (i != 0 || !currentHelp.getRows().isEmpty()) {
                MAHelpRow mahelpRow = mahelpRows.get(i);
                View listItemLayout = inflater.inflate(R.layout.mahelp_listitem,null);
                ((TextView) listItemLayout.findViewById(R.id.helpItemTitel)).setText(mahelpRow.getTitel());
                ((TextView) listItemLayout.findViewById(R.id.helpItemText)).setText(mahelpRow.getText());
                // Show remark
                TextView helpRemark = (TextView) listItemLayout.findViewById(R.id.helpItemRemark);
                helpRemark.setVisibility(View.VISIBLE);
                helpRemark.setText(mahelpRow.getRemark());
                // If an image is found then add it
                if (mahelpRow.getImage() != null) {
                    LinearLayout helpImg = (LinearLayout) listItemLayout.findViewById(R.id.helpItemImg);
                    helpImg.setVisibility(View.VISIBLE);
                    helpImg.addView(mahelpRow.getImage());
                }
                // Add text and image layout to scroll view layout
                helpScrollViewLayout.addView(listItemLayout);
            }
        }

        // Add seperate about item to scrollview
        View listItemLayout = inflater.inflate(R.layout.mahelp_listitem,null);
        ((TextView) listItemLayout.findViewById(R.id.helpItemTitel)).setText(AppContext.currentActivity);

        // The about item is titled with the raw activity name and lists version name, version
        // code, masked license key and license validation date, each label passed through
        // translation.
        TextView helpItemText = (TextView) listItemLayout.findViewById(R.id.helpItemText);
        String licKey = "";
        try {
            // The license key is stored Base64-encoded in shared preferences; if decoding throws,
            // the trace is printed and licKey keeps its initial value.
            licKey = new String(Base64.decode(AppPreferences.sharedPreferences().getString("LicenseKey", ""), Base64.DEFAULT));

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Characters 4 to 14 (eleven of them) are replaced by twelve x's, so the string grows by
        // one; this step and the grouping below assume a decoded key of at least 16 characters.
        // Example: ABCDEFGHIJKLMNOP becomes ABCDxxxxxxxxxxxxP, which is 17 characters long.
        licKey = licKey.replace(licKey.substring(4, 15), "xxxxxxxxxxxx");

        String formattedLicKey = "";
        // The first 16 characters are split into four groups of four, joined by single spaces. For
        // the masked example above this gives ABCD xxxx xxxx xxxx, so the final original character
        // is not displayed.
        for ( int i=0; i < 4; i++ ) {
            int beginIndex = i*4;
            int endIndex = (i*4)+4;
            formattedLicKey = formattedLicKey + licKey.substring(beginIndex,endIndex);
            if ( i != 3 ) formattedLicKey = formattedLicKey + " ";
        }

        String versionName = "";
        String versionCode = "";
        try {
            // Package info is read for this app's own package; if the lookup fails, the error is
            // logged and both version strings keep their empty defaults.
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            versionCode = Integer.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        }
        catch (PackageManager.NameNotFoundException nnf) {
            LogHelper.LogError(nnf.getMessage());
        }

        // The stored validation date string is parsed by DateOp; string concatenation below
        // renders the result in Date's toString form.
        Date licenseDataDate = DateOp.getDateValue(AppPreferences.sharedPreferences().getString("LicenseDataDate", ""));

        helpItemText.setText(
                AppPreferences.getTranslation("VersionName:")   + " " + versionName + "\n" +
                AppPreferences.getTranslation("VersionCode:")   + " " + versionCode + "\n" +
                AppPreferences.getTranslation("LicenseKey:")    + " " + formattedLicKey + "\n" +
                AppPreferences.getTranslation("LicenseValidated:")  + " " + licenseDataDate);

        // Unlike help rows, the about item has a fixed remark text, and its image is the About
        // drawable, which getImageView always matches.
        TextView helpRemark = (TextView) listItemLayout.findViewById(R.id.helpItemRemark);
        helpRemark.setVisibility(View.VISIBLE);
        helpRemark.setText("© Northwind");

        LinearLayout helpImg = (LinearLayout) listItemLayout.findViewById(R.id.helpItemImg);
        helpImg.setVisibility(View.VISIBLE);
        helpImg.addView(getImageView("About", context));

        // Add text and image layout to scroll view layout
        helpScrollViewLayout.addView(listItemLayout);

        // Add seperate settings item to scrollview
        View listItemLayoutSettings = inflater.inflate(R.layout.mahelp_settingsitem,null);

        // The checkbox state is set from the current debug level before the listener is attached,
        // so setting the initial state does not change the log level or start an export.
        CheckBox cbx = (CheckBox) listItemLayoutSettings.findViewById(R.id.checkbox_debuglogmode);
        cbx.setChecked(LogHelper.GetDebugLogLevel());
        cbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning debug on updates both LogHelper and AppContext.debugMode and starts a
                // database export; turning it off only resets the two flags and exports nothing.
                if (buttonView.isChecked()) {
                    LogHelper.SetDebugLogLevel(true);
                    AppContext.debugMode = true;
                    dbBackup();
                }
                else {
                    LogHelper.SetDebugLogLevel(false);
                    AppContext.debugMode = false;
                }
            }
        });

        // The settings item uses its own layout, but its image container has the same id as the
        // one in help items and is always shown with the Settings drawable.
        LinearLayout helpImgSettings = (LinearLayout) listItemLayoutSettings.findViewById(R.id.helpItemImg);
        helpImgSettings.setVisibility(View.VISIBLE);
        helpImgSettings.addView(getImageView("Settings", context));

        // Add text and image layout to scroll view layout
        helpScrollViewLayout.addView(listItemLayoutSettings);

        // The close button only dismisses the dialog; the checkbox takes effect as soon as it
        // changes, so closing has nothing to apply.
        alert.setView(dialogLayout);
        alert.setPositiveButton(AppPreferences.getTranslation("Close"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        Dialog dialog = alert.create();
        dialog.show();
        // After show(), the window is stretched to the full parent width, while its height follows
        // the content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Returns mahelp dialog parts, parsed from the given help xml.
     *
     * @param xmlFormatString Help dialog content in xml format.
     * @param context Context of activity
     * @return MAHelpItemHolder object
     */
    private static MAHelpItemHolder parseHelpXml(String xmlFormatString, Context context) {

        // A fresh holder is returned even when parsing yields nothing, so callers always receive
        // an object; with a null document it gains no rows.
        MAHelpItemHolder maHelpItem = new MAHelpItemHolder();

        // When XmlHelper.parseXml yields null, every read below is skipped and the empty holder is
        // returned.
        Document doc = XmlHelper.parseXml(xmlFormatString);
        if ( doc != null ) {
            // Get generalText
            String helpText = getCharacterDataFromElement((Element) doc.getElementsByTagName("HelpText").item(0));
            // Only the first HelpText element is read, and it must exist because
            // getCharacterDataFromElement dereferences its argument; the raw text serves as the
            // lookup key for AppPreferences.getTranslation.
            maHelpItem.setGeneralText(AppPreferences.getTranslation(helpText));

            // Get generalRemark
            Element generalRemarkElement = (Element) doc.getElementsByTagName("HelpRemark").item(0);
            if (generalRemarkElement != null) {
                String helpRemark = getCharacterDataFromElement(generalRemarkElement);
                maHelpItem.setGeneralRemark(AppPreferences.getTranslation(helpRemark));
            }

            // Get helpRows
            NodeList nl = doc.getElementsByTagName("HelpRow");
            // getElementsByTagName searches all descendants, so HelpRow elements are collected in
            // document order at any depth.
            for (int i = 0; i < nl.getLength(); i++) {
                MAHelpRow maHelRow = new MAHelpRow();
                Element helpElement = (Element) nl.item(i);

                // RowTitle and RowText must appear in every HelpRow, while RowRemark is optional;
                // only the first match of each tag inside the row is used.
                Element helpTitelElement = (Element) helpElement.getElementsByTagName("RowTitle").item(0);
                String helpTitel = getCharacterDataFromElement(helpTitelElement);
                maHelRow.setTitel(AppPreferences.getTranslation(helpTitel));

                Element helpTextElement = (Element) helpElement.getElementsByTagName("RowText").item(0);
                String helpHelpText = getCharacterDataFromElement(helpTextElement);
                maHelRow.setText(AppPreferences.getTranslation(helpHelpText));

                Element helpRemarkElement = (Element) helpElement.getElementsByTagName("RowRemark").item(0);
                if (helpRemarkElement != null) {
                    String helpRowRemark = getCharacterDataFromElement(helpRemarkElement);
                    maHelRow.setRemark(AppPreferences.getTranslation(helpRowRemark));
                }
                // The image is looked up with the untranslated title, so drawable matching depends
                // on the XML text and not on the display language; for example, a RowTitle of Save
                // gets the save drawable whatever its translation is.
                maHelRow.setImage(getImageView(helpTitel, context));
                maHelpItem.getRows().add(maHelRow);
            }
        }

        return maHelpItem;
    }

    /**
     * Gets the data of an element.
     *
     * @param e Element
     * @return String representation of data
     */
    private static String getCharacterDataFromElement(Element e) {
        // Only the element's first child is inspected. Plain text or a CDATA section, both
        // CharacterData, returns its content, while a nested element, a comment or no child at all
        // gives an empty string, so any text after such a first child is ignored.
        Node child = e.getFirstChild();
        if (child instanceof CharacterData) {
            CharacterData cd = (CharacterData) child;
            return cd.getData();
        }
        return "";
    }

    /**
     * Returns an image view with the drawable matching the given name, or null when no image matches.
     *
     * @param imgName Used for selecting an image
     * @param context Context of activity
     * @return ImageView
     */
    private static ImageView getImageView(String imgName,Context context) {
        // The view is created before matching and is discarded when no name matches.
        ImageView image = new ImageView(context);

        // Names are matched exactly and case-sensitively, one by one in this chain; About and
        // Settings serve the fixed dialog items, and the rest match untranslated help row titles.
        if ( imgName.equals("About") ) {
            image.setImageResource(R.drawable.about);
        }
        else if ( imgName.equals("Settings") ) {
            image.setImageResource(R.drawable.settings);
        }
        else if ( imgName.equals("Calendar") ) {
            image.setImageResource(R.drawable.calendar);
        }
        else if ( imgName.equals("Enter Password") ) {
            image.setImageResource(R.drawable.enterpass);
        }
        else if ( imgName.equals("No Internet Connection") ) {
            image.setImageResource(R.drawable.internet_no);
        }
        else if ( imgName.equals("Internet Connection") ) {
            image.setImageResource(R.drawable.internet_yes);
        }
        else if ( imgName.equals("No BackOffice Connection") ) {
            image.setImageResource(R.drawable.internet_yes_no_bopush);
        }
        else if ( imgName.equals("Arrived At Location") ) {
            image.setImageResource(R.drawable.mo_at_location);
        }
        else if ( imgName.equals("Items") ) {
            image.setImageResource(R.drawable.mo_item);
        }
        else if ( imgName.equals("Item Group") ) {
            image.setImageResource(R.drawable.mo_itemgroup);
        }
        else if ( imgName.equals("Phone Number") ) {
            image.setImageResource(R.drawable.mo_phone_small);
        }
        else if ( imgName.equals("Extra Phone Number") ) {
            image.setImageResource(R.drawable.mo_phone_small_plus);
        }
        else if ( imgName.equals("Remark") ) {
            image.setImageResource(R.drawable.mo_remark);
        }
        else if ( imgName.equals("Save") ) {
            image.setImageResource(R.drawable.mo_save);
        }
        else if ( imgName.equals("Survey") ) {
            image.setImageResource(R.drawable.mo_survey);
        }
        else if ( imgName.equals("Timesheet") ) {
            image.setImageResource(R.drawable.mo_timesheet);
        }
        else if ( imgName.equals("Abort Travel") ) {
            image.setImageResource(R.drawable.mo_travel_abort);
        }
        else if ( imgName.equals("Start Travel") ) {
            image.setImageResource(R.drawable.mo_travel_start);
        }
        else if ( imgName.equals("Digital Presentation") ) {
            image.setImageResource(R.drawable.mo_view_digital_presentation);
        }
        else if ( imgName.equals("Abort Working") ) {
            image.setImageResource(R.drawable.mo_work_abort);
        }
        else if ( imgName.equals("Finish Working") ) {
            image.setImageResource(R.drawable.mo_work_ready);
        }
        else if ( imgName.equals("Start Working") ) {
            image.setImageResource(R.drawable.mo_work_start);
        }
        else if ( imgName.equals("Workorder") ) {
            image.setImageResource(R.drawable.mo_workorder);
        }
        else if ( imgName.equals("Checklist") ) {
            image.setImageResource(R.drawable.surveychecklist);
        }
        else if ( imgName.equals("Closed Question") ) {
            image.setImageResource(R.drawable.surveyclosedquestion);
        }
        else if ( imgName.equals("Finish Survey") ) {
            image.setImageResource(R.drawable.surveygeneral);
        }
        else if ( imgName.equals("Open Question") ) {
            image.setImageResource(R.drawable.surveyopenquestion);
        }
        else if ( imgName.equals("Picture") ) {
            image.setImageResource(R.drawable.surveypicture);
        }
        else if ( imgName.equals("Sketch") ) {
            image.setImageResource(R.drawable.surveysketch);
        }
        else {
            // A null result tells populateMaHelpDialog to leave that row's image container hidden.
            image = null;
        }

        return image;
    }

    /**
     * Exports the database in a background thread.
     */
    private static void dbBackup() {
        // The catch covers only creating and starting the thread. The export then runs on that
        // thread, so its outcome does not reach this block, and the debug line below is logged as
        // soon as the thread has started.
        try {
            Thread mThread = new Thread() {
                @Override
                public void run() {
                    // The export target name is fixed, so every export started from the debug
                    // checkbox uses the same name.
                    String databaseBackupFilename = "SmartWorkMADBAtDebug";
                    DatabaseUtils.performDatabaseExport(databaseBackupFilename);
                }
            };
            mThread.start();
            LogHelper.LogDebug("SmartWorkMADBAtDebug: DB export completed.");
        }
        catch (Exception db) {
            LogHelper.LogDebug("SmartWorkMADBAtDebug: DB export failed.");
        }
    }

}
