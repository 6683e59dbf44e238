package com.dalnolia.app.gui.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.ExtStorageTable;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentResult;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentSize;
import com.dalnolia.app.gui.dialogs.DialogFragmentListener;
import com.dalnolia.app.gui.dialogs.DialogHelpFragment;
import com.dalnolia.app.gui.dialogs.HelpDialogFragmentListener;

public class GridSettingsControllerFragment extends Fragment {

    //Arg id's of the bundle parameters...
    private static final String ARG_SETTINGS_TITLE = "settingsTitle";
    private static final String ARG_GRID_ROW_TITLE = "gridRowTitle";
    private static final String ARG_TABLE = "table";
    private static final String ARG_EXT_STORAGE = "extStorage";

    public GridSettingsControllerFragment()
    {
        //Mandatory empty constructor
        //Set the defaults to be empty strings

        Bundle args = new Bundle();
        args.putString(ARG_SETTINGS_TITLE, "");
        args.putString(ARG_GRID_ROW_TITLE, "");
        args.putString(ARG_TABLE, "");
        args.putString(ARG_EXT_STORAGE, "");
        setArguments(args);
    }

    public static GridSettingsControllerFragment newInstance(String settingsTitle, String gridRowTitle, String tableName, String extStorage, GridSettingsUpdatedListener updatedListener)
    {
        GridSettingsControllerFragment fragment = new GridSettingsControllerFragment();

        Bundle args = fragment.getArguments();
        args.putString(ARG_SETTINGS_TITLE, settingsTitle);
        args.putString(ARG_GRID_ROW_TITLE, gridRowTitle);
        args.putString(ARG_TABLE, tableName);
        args.putString(ARG_EXT_STORAGE, extStorage);
        fragment.setArguments(args);

        // Kept in a field, not in the arguments bundle. It may be null, so every use is
        // null-checked.
        fragment.mUpdatedListener = updatedListener;

        return fragment;
    }

    @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_help_dialog_grid_settings_row, container, false);

        //First set the title of it.
        TextView tvLabelSettings = (TextView) view.findViewById(R.id.tvLabelSettings);
        tvLabelSettings.setText((String) getArguments().get(ARG_SETTINGS_TITLE));

        //Then set the row title of the control
        TextView tvGridSettings = (TextView) view.findViewById(R.id.tvGridSettings);
        tvGridSettings.setText((String) getArguments().get(ARG_GRID_ROW_TITLE));

        //Now set the click events of the control.
        view.findViewById(R.id.gridSettings).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                //Now you need to open the modal dialog for grid settings. but first make sure that the instructions are checked for visibility.
                if (!AppPreferences.sharedPreferences().getBoolean("hideGridSettingsInstructions", false)) {
                    //Instructions are not hidden. Show them first.
                    DialogAlertFragment.newInstance(DialogAlertFragmentSize.Large, new DialogFragmentListener() {
                        @Override public boolean onDismissDialogFragment(DialogFragment dialog, Bundle args) {
                            if (args != null && args.containsKey(DialogAlertFragmentResult.getBundleKey())) {
                                //We need to get the fragment value for hiding it.
                                DialogAlertFragment fragment = (DialogAlertFragment) dialog;
                                // Found by the class-name tag given in onDialogViewCreated below.
                                // The checkbox state is read before the settings dialog opens.
                                GridSettingsInstructionsFragment instructions = (GridSettingsInstructionsFragment) fragment.getChildFragmentManager().findFragmentByTag(GridSettingsInstructionsFragment.class.getName());

                                // Saved on any result, since this dialog has only a positive
                                // button. Once true, later clicks go straight to the settings
                                // dialog.
                                AppPreferences.updateSharedPreferences("hideGridSettingsInstructions", instructions.getIsChecked());

                                //And once the value is set up.. lets show the dialog.
                                openGridSettingsDialog();
                            }
                            return true;
                        }

                        @Override public void onDialogViewCreated(DialogFragment dialog) {
                            DialogAlertFragment frag = (DialogAlertFragment) dialog;

                            //Set dialog fragments
                            frag.getDialogBody().setVisibility(View.GONE);
                            frag.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_GridSettingsInstructionsFragment_Title));
                            frag.getDialogIcon().setVisibility(View.GONE);
                            frag.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_GridSettingsInstructionsFragmentButton_Confirm));
                            frag.getDialogNegativeButton().setVisibility(View.GONE);

                            // The body fragment is added under its class name, so
                            // onDismissDialogFragment can find it again.
                            FragmentTransaction transaction = frag.getChildFragmentManager().beginTransaction();
                            GridSettingsInstructionsFragment bodyFrag = GridSettingsInstructionsFragment.newInstance();
                            transaction.replace(frag.getCustomDialogBody().getId(), bodyFrag, GridSettingsInstructionsFragment.class.getName());
                            transaction.commit();
                        }
                    }).show(getChildFragmentManager(), "GridSettingsInstructions");
                }
                else {
                    //open modal dialog straight away
                    openGridSettingsDialog();
                }
            }
        });

        return view;
    }

    //Now the listener that this fragment supports..
    private GridSettingsUpdatedListener mUpdatedListener = null;
    public static abstract class GridSettingsUpdatedListener
    {
        /**
         * Used to notify the subscribing grids that the settings have been updated.
         */
        public abstract void onGridSettingsUpdated();
    }

    //Now the help listener
    private HelpDialogFragmentListener mHelpDialogListener = new HelpDialogFragmentListener() {
        @Override public String getYoutubeTitle() {
            return AppPreferences.getTranslation(R.string.App_GridSettings_HelpLabel);
        }

        @Override public String[] getYoutubeLinks() {
            return new String[]{AppPreferences.getTranslation(R.string.App_GridSettings_Youtube)};
        }
    };

    private void openGridSettingsDialog()
    {
        DialogAlertFragment.newInstance(DialogAlertFragmentSize.FullScreen, new DialogFragmentListener() {
            @Override public boolean onDismissDialogFragment(DialogFragment  dialog, Bundle args) {
                if (args != null && args.containsKey(DialogAlertFragmentResult.getBundleKey())) {
                    // A missing value falls back to Unknown. Only Positive saves and notifies, so
                    // any other result discards the changes.
                    DialogAlertFragmentResult result = DialogAlertFragmentResult.valueOf(args.getString(DialogAlertFragmentResult.getBundleKey(), DialogAlertFragmentResult.Unknown.name()));
                    if (result == DialogAlertFragmentResult.Positive) {
                        //we need to save that settings
                        DialogAlertFragment frag = (DialogAlertFragment) dialog;
                        GridSettingsFragment settings = (GridSettingsFragment) frag.getChildFragmentManager().findFragmentByTag(GridSettingsFragment.class.getName());
                        settings.saveGridSettings();
                        //Now notify the listener that the settings were updated.
                        if (mUpdatedListener != null) {
                            mUpdatedListener.onGridSettingsUpdated();
                        }
                    }

                }
                // Returns true whatever the result.
                return true;
            }

            @Override public void onDialogViewCreated(DialogFragment  dialog) {
                final DialogAlertFragment frag = (DialogAlertFragment) dialog;

                //Set dialog fragments
                frag.getDialogBody().setVisibility(View.GONE);
                frag.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_GridSettingsFragment_GridSettings));

                //Set the dialog icon based on the table: work orders, locations, equipment and used items
                String tableName = (String) getArguments().get(ARG_TABLE);
                // The icon is picked by comparing the table name with translated resource strings.
                // A name that matches none keeps the dialog's default icon.
                if (tableName.equals(getResources().getString(R.string.App_WorkOrderSideBar_UsedItems)))
                {
                    //Set the menu icon to be a spare one
                    frag.getDialogIcon().setImageResource(R.drawable.app_ic_menu_used_item);
                }
                else if (tableName.equals(getResources().getString(R.string.App_WorkOrderSideBar_Equipment)))
                {
                    //an equipment one
                    frag.getDialogIcon().setImageResource(R.drawable.app_ic_menu_equipment);
                }
                else if (tableName.equals(getResources().getString(R.string.App_WorkOrderListFragment_TableName)) || tableName.equals(getResources().getString(R.string.App_LocationListFragment_TableName)))
                {
                    //Set that icon to be work orders
                    frag.getDialogIcon().setImageResource(R.drawable.app_ic_menu_work_order);
                }
                frag.getDialogIcon().setVisibility(View.VISIBLE);
                frag.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_GridSettingsFragmentButton_Confirm));
                frag.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_GridSettingsFragmentButton_Cancel));

                //And to get the extStorage I will need the try catch for the enumerator
                ExtStorageTable extStorage = null;
                try {
                    extStorage = ExtStorageTable.valueOf((String) getArguments().get(ARG_EXT_STORAGE));
                }
                catch (Exception e){
                    //An unknown or empty value leaves extStorage null
                }

                //And now All we have to do is set the listener of the dialog...
                frag.getDialogMenuButton().setVisibility(View.VISIBLE);
                frag.getDialogMenuButton().setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Shown in the dialog's own child manager, so the help dialog sits above
                        // the full-screen settings dialog.
                        DialogHelpFragment.newInstance(mHelpDialogListener).show(frag.getChildFragmentManager(), DialogHelpFragment.class.getName());
                    }
                });



                //And now set up the Grid settings fragment..
                FragmentTransaction transaction = frag.getChildFragmentManager().beginTransaction();
                // extStorage may be null here, when the argument held no valid ExtStorageTable
                // name.
                GridSettingsFragment bodyFrag = GridSettingsFragment.newInstance(tableName, extStorage);
                transaction.replace(frag.getCustomDialogBody().getId(), bodyFrag, GridSettingsFragment.class.getName());
                transaction.commit();
            }
        }).show(getChildFragmentManager(), "GridSettings");
    }
}
