/*
 * Shows one settings row that, when tapped, opens a full-screen alert dialog holding the colleague
 * planning list. The dialog is styled inside the listener's onDialogViewCreated callback: the
 * standard body and positive button are hidden, and the title, icon, close button and menu button
 * are set. The list fragment is then placed into the dialog's custom body through the dialog's own
 * child fragment manager. The menu button opens a help dialog fed by the mHelpDialogListener
 * field, which supplies a label, a one-element link array and a grid settings fragment.
 */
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
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentResult;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentSize;
import com.dalnolia.app.gui.dialogs.DialogFragmentListener;
import com.dalnolia.app.gui.dialogs.DialogHelpFragment;
import com.dalnolia.app.gui.dialogs.HelpDialogFragmentListener;

public class PlanningColleaguesControllerFragment extends Fragment {

	public PlanningColleaguesControllerFragment() {
        // Required empty public constructor
    }

    /**
     * Returns a new instance of this fragment.
     */
    public static PlanningColleaguesControllerFragment newInstance() {
        return new PlanningColleaguesControllerFragment();
    }
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
			                 @Nullable ViewGroup container,
			                 @Nullable Bundle savedInstanceState) {
		// Inflates with attachToRoot false because the fragment manager attaches the returned view
		// to container itself, and attaching it here as well would add it twice.
		View oView = inflater.inflate(R.layout.app_fragment_colleague_planning, container, false);
		
		((TextView)oView.findViewById(R.id.tvTitle)).setText(AppPreferences.getTranslation(R.string.App_MainBarPlanningCalendarSettingsColleagues_Title));
		((TextView)oView.findViewById(R.id.tvColleaguePlanning)).setText(AppPreferences.getTranslation(R.string.App_MainBarPlanningCalendarSettingsColleagues_RowLabel));
		
		oView.findViewById(R.id.colleaguePlanning).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is shown on this fragment's child fragment manager under the tag
				// "PlanningColleagues", so it is managed together with this fragment.
				DialogAlertFragment.newInstance(DialogAlertFragmentSize.FullScreen, new DialogFragmentListener() {				
					@Override
					public void onDialogViewCreated(DialogFragment oDialogFragment) {
						DialogAlertFragment oDialog = (DialogAlertFragment)oDialogFragment;
						// With the standard body and the positive button hidden, only the close
						// button and the custom body that receives the list remain visible.
						oDialog.getDialogBody().setVisibility(View.GONE);
						oDialog.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_PlanningColleaguesListFragment_Title));
						oDialog.getDialogIcon().setImageResource(R.drawable.app_ic_menu_planning);
						oDialog.getDialogIcon().setVisibility(View.VISIBLE);
						oDialog.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_PlanningColleaguesListFragment_ButtonClose));
						oDialog.getDialogPositiveButton().setVisibility(View.GONE);
						oDialog.getDialogMenuButton().setVisibility(View.VISIBLE);
						oDialog.getDialogMenuButton().setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// getChildFragmentManager here resolves to the enclosing fragment,
								// not the dialog, so the help dialog is owned by this fragment
								// even though it is opened from inside the dialog.
								DialogHelpFragment.newInstance(mHelpDialogListener).show(getChildFragmentManager(), DialogHelpFragment.class.getName());
							}
						});
						
						// Runs each time the dialog's view is created; replace swaps in a fresh
						// list fragment rather than stacking a second one in the custom body
						// container, and the class-name tag lets it be looked up later.
						FragmentTransaction oFragementTransaction = oDialog.getChildFragmentManager().beginTransaction();
						PlanningColleaguesListFragment oPlanningColleaguesListFragment = PlanningColleaguesListFragment.newInstance();
						oFragementTransaction.replace(oDialog.getCustomDialogBody().getId(), oPlanningColleaguesListFragment, PlanningColleaguesListFragment.class.getName());
						oFragementTransaction.commit();
					}				
					@Override
					public boolean onDismissDialogFragment(DialogFragment oDialogFragment, Bundle oCallbackInformation) {
						if(oCallbackInformation != null && !oCallbackInformation.containsKey(DialogAlertFragmentResult.getBundleKey())){
						}
						return true;
					}
				}).show(getChildFragmentManager(), "PlanningColleagues");
			}
		});
		
		return oView;
	}
	
	/**
	 * Built when the fragment is constructed, but its methods call getResources and translations
	 * only when the help dialog asks, so the fragment must be attached by then.
	 */
	private HelpDialogFragmentListener mHelpDialogListener = new HelpDialogFragmentListener() {
		@Override
		public String getYoutubeTitle() {
			return AppPreferences.getTranslation(R.string.App_PlanningColleaguesListSettings_HelpLabel);
		}
		
		@Override
		public String[] getYoutubeLinks() {
			// Returns exactly one entry, the translated video link for this screen.
			return new String[]{AppPreferences.getTranslation(R.string.App_PlanningColleaguesListSettings_Youtube)};
		}
		
		@Override
		public Fragment getGridSettingsController() {
			// The table name is read straight from resources rather than translated, unlike the
			// two labels, so it stays the same whatever the display language.
			return GridSettingsControllerFragment.newInstance(AppPreferences.getTranslation(R.string.App_PlanningColleaguesListSettings_SettingsLabel), 
					                                          AppPreferences.getTranslation(R.string.App_PlanningColleaguesListSettings_GridSettings), 
					                                          getResources().getString(R.string.App_PlanningColleaguesListFragment_TableName), 
					                                          null, 
					                                          new GridSettingsControllerFragment.GridSettingsUpdatedListener() {				
				@Override
				public void onGridSettingsUpdated() {
					Bundle oCallbackInformation = new Bundle();
					oCallbackInformation.putString(MainOverlayFragment.OverlayBundleKeys.Origin.toString(), getResources().getString(R.string.App_PlanningColleaguesListFragment_TableName));
					oCallbackInformation.putString(MainOverlayFragment.OverlayBundleKeys.OverlayActionType.toString(), MainOverlayFragment.OverlayActionTypes.CloseDialog.toString());
					oCallbackInformation.putString(MainOverlayFragment.OverlayBundleKeys.Callback.toString(), MainOverlayFragment.OverlayActionTypes.OpenGridSettingsDialog.toString());
					
				}
			});
		}
	};
}
