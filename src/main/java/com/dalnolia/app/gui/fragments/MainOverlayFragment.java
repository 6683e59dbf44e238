/*
 * Hosts the app's modal overlay: a full-window fragment holding four dialog slots (small, medium,
 * large, full screen), a side menu and a click-blocking backdrop. Requests arrive through
 * onUserActionExecuted as a Bundle whose OverlayActionType entry names an OverlayActionTypes
 * constant. Opening cases slide a slot in with showDialogLayouts and put a child fragment into
 * that slot in one transaction. CloseDialog hides slots through closeDialogs, hides the keyboard
 * and, when a callback is named, forwards the bundle to the parent controller. The message and
 * grid-settings dialogs get this fragment as their controller, so their actions come back here.
 */
package com.dalnolia.app.gui.fragments;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.ExtStorageTable;
import com.dalnolia.app.gui.interfaces.IOnUserAction;

import java.lang.ref.WeakReference;

/**
 * Implements IOnUserAction so it can be the controller for its own child dialogs and for taps on
 * the backdrop.
 */
public class MainOverlayFragment extends Fragment implements IOnUserAction{

	/**
	 * Holds the parent controller without keeping it reachable. The initial null referent makes
	 * get() return null until a controller is set, so the CloseDialog forward is skipped rather
	 * than failing.
	 */
	WeakReference<IOnUserAction> mParentController = new WeakReference<>(null);

    /**
     * Stores the controller only in this field, not in the arguments bundle. A fragment the
     * framework recreates through the no-arg constructor therefore gets a controller only from
     * onAttach.
     */
    public static MainOverlayFragment newInstance(IOnUserAction parentController){
        MainOverlayFragment fragment = new MainOverlayFragment();
        fragment.mParentController = new WeakReference<>(parentController);
        return fragment;
    }

	/**
	 * The framework recreates fragments through this public no-arg constructor. It gives the
	 * fragment an empty arguments Bundle.
	 */
	public MainOverlayFragment() {
		setArguments(new Bundle());
	}
	
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
		// When the host activity implements IOnUserAction it replaces whatever newInstance stored.
		// Otherwise the newInstance value is kept.
		if(context instanceof IOnUserAction){
			mParentController = new WeakReference<>((IOnUserAction)context);
		}
	}
	
	/**
	 * Sets the soft input mode on the whole activity window, and the setting stays in place after
	 * this fragment is gone. The layout supplies the backdrop, the side menu and the four dialog
	 * slots that the other methods look up by id.
	 */
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		// Resize the window content when the soft keyboard is shown
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// Inflate the overlay layout
		View mainOverlayView = inflater.inflate(R.layout.app_fragment_main_overlay, container, false);

		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		// Set the blocker onClick listener
		View blockerView = mainOverlayView.findViewById(R.id.fragment_main_overlay_dialog_blocker);
		// A backdrop tap sends a CloseDialog bundle with no Close or Callback entry. closeDialogs
		// then gets null and hides the backdrop, every slot and the side menu, and the parent
		// controller is not called.
		blockerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle bundle = new Bundle();
				bundle.putString(OverlayBundleKeys.OverlayActionType.toString(), OverlayActionTypes.CloseDialog.toString());
				onUserActionExecuted(UserActionType.UserClick, bundle);
			}
		});

		transaction.commit();
		return  mainOverlayView;
	}

    /**
     * This is the Overlay Central Controller, it receives the overlay requests and serves them
     * @param userAction The type of action being executed
     * @param keyBundle Any parameter to be sent to the called, a key value based bundle
     */
    @Override
    public void onUserActionExecuted(UserActionType userAction, Bundle keyBundle) {

        // Only UserClick actions are handled, and a null bundle is ignored. Any other action type
        // does nothing.
        if(userAction == UserActionType.UserClick){
            if(keyBundle != null){
                // The cases are string literals equal to OverlayActionTypes names, so renaming a
                // constant silently stops it matching. A bundle without the OverlayActionType
                // entry yields null here, and a switch on a null String throws
                // NullPointerException. Only five action names are acted on; every other name
                // reaches default and does nothing.
                switch (keyBundle.getString(OverlayBundleKeys.OverlayActionType.toString())){

					case "OpenDialog":{
						FragmentManager fm = getFragmentManager();
						FragmentTransaction transaction = fm.beginTransaction();

						// The caller passes the ready-made fragment inside the bundle as a
						// Serializable, together with an optional tag for finding it later.
						Fragment fragment = (Fragment)keyBundle.getSerializable(OverlayBundleKeys.Fragment.toString());
						String fragmentTag = keyBundle.getString(OverlayBundleKeys.FragmentTag.toString());

						// A missing or unknown DialogSize makes valueOf throw. The empty catch
						// keeps the Small default, so for example "Huge" opens in the small slot.
						OverlayDialogSizes sizeName = OverlayDialogSizes.Small;
						try{
							sizeName = OverlayDialogSizes.valueOf(keyBundle.getString(OverlayBundleKeys.DialogSize.toString()));
						}catch (Exception e){}
						// Each of the four sizes has its own case, and default repeats the Small
						// behaviour.
						switch (sizeName){
							case Small:
								// The slot is made visible and its slide-in starts before the
								// transaction is committed. The child fragment's view appears in
								// the slot once the committed transaction runs.
								showDialogLayouts(getView().findViewById(R.id.main_overlay_dialog_fragment_small));
								transaction.replace(R.id.main_overlay_dialog_fragment_small, fragment, fragmentTag);
								break;
							case Medium:
								showDialogLayouts(getView().findViewById(R.id.main_overlay_dialog_fragment_medium));
								transaction.replace(R.id.main_overlay_dialog_fragment_medium, fragment, fragmentTag);
								break;
							case Large:
								showDialogLayouts(getView().findViewById(R.id.main_overlay_dialog_fragment_large));
								transaction.replace(R.id.main_overlay_dialog_fragment_large, fragment, fragmentTag);
								break;
							case FullScreen:
								showDialogLayouts(getView().findViewById(R.id.main_overlay_dialog_fragment_full_screen));
								transaction.replace(R.id.main_overlay_dialog_fragment_full_screen, fragment, fragmentTag);
								break;
							default:
								showDialogLayouts(getView().findViewById(R.id.main_overlay_dialog_fragment_small));
								transaction.replace(R.id.main_overlay_dialog_fragment_small, fragment, fragmentTag);
								break;
						}
						// commit() only schedules the replace. The fragment is attached
						// asynchronously, after this method returns.
						transaction.commit();
						break;
					}
                    case "OpenMessageDialog": {
                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction transaction = fm.beginTransaction();

                        String message = keyBundle.getString(OverlayBundleKeys.Message.toString());
                        String title = keyBundle.getString(OverlayBundleKeys.Title.toString());
                        String positiveButtonText = keyBundle.getString(OverlayBundleKeys.PositiveButtonText.toString());
                        String negativeButtonText = keyBundle.getString(OverlayBundleKeys.NegativeButtonText.toString());
                        String callback = keyBundle.getString(OverlayBundleKeys.Callback.toString());
						String close = keyBundle.getString(OverlayBundleKeys.Close.toString());

						OverlayDialogSizes sizeName = OverlayDialogSizes.Small;
						try{
							sizeName = OverlayDialogSizes.valueOf(keyBundle.getString(OverlayBundleKeys.DialogSize.toString()));
						}catch (Exception e){}
						// The dialog receives the text, the button labels, the callback and close
						// strings, and this fragment as its controller. Its later actions
						// therefore come back through this method.
						DialogMessageFragment fragment = DialogMessageFragment.newInstance(
								title, message, positiveButtonText, negativeButtonText, callback, close, this);
                        // Uses the same size-to-slot mapping as OpenDialog, but replaces without a
                        // tag.
                        switch (sizeName){
							case Small:
								showDialogLayouts(getView().findViewById(R.id.main_overlay_dialog_fragment_small));
								transaction.replace(R.id.main_overlay_dialog_fragment_small, fragment);
								break;
							case Medium:
								showDialogLayouts(getView().findViewById(R.id.main_overlay_dialog_fragment_medium));
								transaction.replace(R.id.main_overlay_dialog_fragment_medium, fragment);
								break;
							case Large:
								showDialogLayouts(getView().findViewById(R.id.main_overlay_dialog_fragment_large));
								transaction.replace(R.id.main_overlay_dialog_fragment_large, fragment);
								break;
							case FullScreen:
								showDialogLayouts(getView().findViewById(R.id.main_overlay_dialog_fragment_full_screen));
								transaction.replace(R.id.main_overlay_dialog_fragment_full_screen, fragment);
								break;
							default:
								showDialogLayouts(getView().findViewById(R.id.main_overlay_dialog_fragment_small));
								transaction.replace(R.id.main_overlay_dialog_fragment_small, fragment);
								break;
						}
                        transaction.commit();
                        break;
                    }
					case "OpenGridSettingsDialog":{
						String gridOrigin = keyBundle.getString(OverlayBundleKeys.Origin.toString());
						FragmentManager fm = getFragmentManager();
						FragmentTransaction transaction = fm.beginTransaction();
						// Until the preference hideGridSettingsInstructions is true (it defaults
						// to false), the instructions fragment opens in the large slot and
						// receives the origin, not a settings grid.
						if(!AppPreferences.sharedPreferences().getBoolean("hideGridSettingsInstructions", false)){
							showDialogLayouts(getView().findViewById(R.id.main_overlay_dialog_fragment_large));
							transaction.replace(R.id.main_overlay_dialog_fragment_large, GridSettingsInstructionsFragmentOld.newInstance(gridOrigin, this));
						}else {
							// The origin is matched against localized string resources, so the
							// caller must pass exactly the same resource text. A null origin
							// throws NullPointerException here. Used items map to ItemExtStorage,
							// equipment and surveys with equipment map to EquipmentExtStorage, the
							// work-order and location lists map to their own tables, and the other
							// origins pass a null table.
							if(gridOrigin.equals(this.getResources().getString(R.string.App_WorkOrderSideBar_UsedItems))) {
								showDialogLayouts(getView().findViewById(R.id.main_overlay_dialog_fragment_full_screen));
								transaction.replace(R.id.main_overlay_dialog_fragment_full_screen, GridSettingsFragmentOld.newInstance(gridOrigin, ExtStorageTable.ItemExtStorage, this));
							}
							else if(gridOrigin.equals(this.getResources().getString(R.string.App_WorkOrderSideBar_Equipment))) {
								showDialogLayouts(getView().findViewById(R.id.main_overlay_dialog_fragment_full_screen));
								transaction.replace(R.id.main_overlay_dialog_fragment_full_screen, GridSettingsFragmentOld.newInstance(gridOrigin, ExtStorageTable.EquipmentExtStorage, this));
							}
							else if(gridOrigin.equals(this.getResources().getString(R.string.App_WorkOrderSideBar_Attachments))) {
								showDialogLayouts(getView().findViewById(R.id.main_overlay_dialog_fragment_full_screen));
								transaction.replace(R.id.main_overlay_dialog_fragment_full_screen, GridSettingsFragmentOld.newInstance(gridOrigin, null, this));
							}
							else if(gridOrigin.equals(this.getResources().getString(R.string.App_WorkOrderSideBar_TimeSheet_Summary))) {
								showDialogLayouts(getView().findViewById(R.id.main_overlay_dialog_fragment_full_screen));
								transaction.replace(R.id.main_overlay_dialog_fragment_full_screen, GridSettingsFragmentOld.newInstance(gridOrigin, null, this));
							}
							else if(gridOrigin.equals(this.getResources().getString(R.string.App_WorkOrderSideBar_UsedItems_With_Price))) {
								showDialogLayouts(getView().findViewById(R.id.main_overlay_dialog_fragment_full_screen));
								transaction.replace(R.id.main_overlay_dialog_fragment_full_screen, GridSettingsFragmentOld.newInstance(gridOrigin, null, this));
							}
							else if(gridOrigin.equals(this.getResources().getString(R.string.App_WorkOrderSideBar_UsedItems_Without_Price))) {
								showDialogLayouts(getView().findViewById(R.id.main_overlay_dialog_fragment_full_screen));
								transaction.replace(R.id.main_overlay_dialog_fragment_full_screen, GridSettingsFragmentOld.newInstance(gridOrigin, null, this));
							}
							else if(gridOrigin.equals(this.getResources().getString(R.string.App_WorkOrderSideBar_Surveys_With_Equipment))) {
								showDialogLayouts(getView().findViewById(R.id.main_overlay_dialog_fragment_full_screen));
								transaction.replace(R.id.main_overlay_dialog_fragment_full_screen, GridSettingsFragmentOld.newInstance(gridOrigin, ExtStorageTable.EquipmentExtStorage, this));
							}
							else if(gridOrigin.equals(this.getResources().getString(R.string.App_WorkOrderSideBar_Surveys_Without_Equipment))) {
								showDialogLayouts(getView().findViewById(R.id.main_overlay_dialog_fragment_full_screen));
								transaction.replace(R.id.main_overlay_dialog_fragment_full_screen, GridSettingsFragmentOld.newInstance(gridOrigin, null, this));
							}
                            else if(gridOrigin.equals(this.getResources().getString(R.string.App_WorkOrderListFragment_TableName))) {
                                showDialogLayouts(getView().findViewById(R.id.main_overlay_dialog_fragment_full_screen));
                                transaction.replace(R.id.main_overlay_dialog_fragment_full_screen, GridSettingsFragmentOld.newInstance(gridOrigin, ExtStorageTable.WorkOrderExtStorage, this));
                            }
                            else if(gridOrigin.equals(this.getResources().getString(R.string.App_LocationListFragment_TableName))) {
                                showDialogLayouts(getView().findViewById(R.id.main_overlay_dialog_fragment_full_screen));
                                transaction.replace(R.id.main_overlay_dialog_fragment_full_screen, GridSettingsFragmentOld.newInstance(gridOrigin, ExtStorageTable.LocationExtStorage, this));
                            }
						}

						// If no origin matched, nothing is shown and an empty transaction is
						// committed.
						transaction.commit();
						break;
					}
                    // Uses the same origin-to-table mapping as OpenGridSettingsDialog but ignores
                    // the instructions preference, so it always goes straight to the settings
                    // grid.
                    case "OpenGridSettingsNoInstructionsDialog":{
                        String gridOrigin = keyBundle.getString(OverlayBundleKeys.Origin.toString());

                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction transaction = fm.beginTransaction();
                        // A null origin throws NullPointerException. An unmatched origin leaves
                        // everything hidden.
                        if(gridOrigin.equals(this.getResources().getString(R.string.App_WorkOrderSideBar_UsedItems))) {
                            showDialogLayouts(getView().findViewById(R.id.main_overlay_dialog_fragment_full_screen));
                            transaction.replace(R.id.main_overlay_dialog_fragment_full_screen, GridSettingsFragmentOld.newInstance(gridOrigin, ExtStorageTable.ItemExtStorage, this));
                        }
                        else if(gridOrigin.equals(this.getResources().getString(R.string.App_WorkOrderSideBar_Equipment))) {
                            showDialogLayouts(getView().findViewById(R.id.main_overlay_dialog_fragment_full_screen));
                            transaction.replace(R.id.main_overlay_dialog_fragment_full_screen, GridSettingsFragmentOld.newInstance(gridOrigin, ExtStorageTable.EquipmentExtStorage, this));
                        }
                        else if(gridOrigin.equals(this.getResources().getString(R.string.App_WorkOrderSideBar_Attachments))) {
                            showDialogLayouts(getView().findViewById(R.id.main_overlay_dialog_fragment_full_screen));
                            transaction.replace(R.id.main_overlay_dialog_fragment_full_screen, GridSettingsFragmentOld.newInstance(gridOrigin, null, this));
                        }
                        else if(gridOrigin.equals(this.getResources().getString(R.string.App_WorkOrderSideBar_TimeSheet_Summary))) {
                            showDialogLayouts(getView().findViewById(R.id.main_overlay_dialog_fragment_full_screen));
                            transaction.replace(R.id.main_overlay_dialog_fragment_full_screen, GridSettingsFragmentOld.newInstance(gridOrigin, null, this));
                        }
                        else if(gridOrigin.equals(this.getResources().getString(R.string.App_WorkOrderSideBar_UsedItems_With_Price))) {
                            showDialogLayouts(getView().findViewById(R.id.main_overlay_dialog_fragment_full_screen));
                            transaction.replace(R.id.main_overlay_dialog_fragment_full_screen, GridSettingsFragmentOld.newInstance(gridOrigin, null, this));
                        }
                        else if(gridOrigin.equals(this.getResources().getString(R.string.App_WorkOrderSideBar_UsedItems_Without_Price))) {
                            showDialogLayouts(getView().findViewById(R.id.main_overlay_dialog_fragment_full_screen));
                            transaction.replace(R.id.main_overlay_dialog_fragment_full_screen, GridSettingsFragmentOld.newInstance(gridOrigin, null, this));
                        }
                        else if(gridOrigin.equals(this.getResources().getString(R.string.App_WorkOrderSideBar_Surveys_With_Equipment))) {
                            showDialogLayouts(getView().findViewById(R.id.main_overlay_dialog_fragment_full_screen));
                            transaction.replace(R.id.main_overlay_dialog_fragment_full_screen, GridSettingsFragmentOld.newInstance(gridOrigin, ExtStorageTable.EquipmentExtStorage, this));
                        }
                        else if(gridOrigin.equals(this.getResources().getString(R.string.App_WorkOrderSideBar_Surveys_Without_Equipment))) {
                            showDialogLayouts(getView().findViewById(R.id.main_overlay_dialog_fragment_full_screen));
                            transaction.replace(R.id.main_overlay_dialog_fragment_full_screen, GridSettingsFragmentOld.newInstance(gridOrigin, null, this));
                        }
                        else if(gridOrigin.equals(this.getResources().getString(R.string.App_WorkOrderListFragment_TableName))) {
                            showDialogLayouts(getView().findViewById(R.id.main_overlay_dialog_fragment_full_screen));
                            transaction.replace(R.id.main_overlay_dialog_fragment_full_screen, GridSettingsFragmentOld.newInstance(gridOrigin, ExtStorageTable.WorkOrderExtStorage, this));
                        }else if(gridOrigin.equals(this.getResources().getString(R.string.App_LocationListFragment_TableName))) {
                            showDialogLayouts(getView().findViewById(R.id.main_overlay_dialog_fragment_full_screen));
                            transaction.replace(R.id.main_overlay_dialog_fragment_full_screen, GridSettingsFragmentOld.newInstance(gridOrigin, ExtStorageTable.LocationExtStorage, this));
                        }
                        transaction.commit();
                        break;
                    }
                    case "CloseDialog":{
                        // Passes the Close value (a size name, or null/empty for everything) to
                        // closeDialogs.
                        closeDialogs(keyBundle.getString(OverlayBundleKeys.Close.toString()));
                        // Hide the keyboard
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Uses this overlay's window token, which hides the keyboard whichever
                        // slot held the focused field.
                        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                        // See if we need to return some info to the parent controller
                        String callback = keyBundle.getString(OverlayBundleKeys.Callback.toString());
                        // The parent is called only for a non-empty callback name. It receives the
                        // same bundle, still marked CloseDialog, with whatever values the dialog
                        // put in it.
                        if(callback != null && !callback.isEmpty()){
                            IOnUserAction parentController = mParentController.get();
                            if(parentController != null){
                                parentController.onUserActionExecuted(UserActionType.UserClick, keyBundle);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

	/**
	 * Runs when the host handles the configuration change itself instead of being recreated. It
	 * reapplies the side-menu width from a dimension resource, which can have different values per
	 * configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		View mainOverlayView = getView();
		int mainWidth = getResources().getDimensionPixelSize(R.dimen.app_settings_menu_width);

		View dialogView = mainOverlayView.findViewById(R.id.main_overlay_side_menu);

		ViewGroup.LayoutParams layoutParams = dialogView.getLayoutParams();
		layoutParams.width = mainWidth;
		dialogView.setLayoutParams(layoutParams);

	}

	/**
	 * Makes the backdrop visible first, so taps outside the slot close every overlay. It then
	 * slides the slot in from the left edge.
	 */
	private void showDialogLayouts(View dialogView){

		View blockerView = getView().findViewById(R.id.fragment_main_overlay_dialog_blocker);
		blockerView.setVisibility(View.VISIBLE);

		// Uses the slot's laid-out bounds. Before the first layout both values are 0, so the
		// animation runs from 0 to 0 and nothing visibly moves.
		int right = dialogView.getRight();
		int left = dialogView.getLeft();
		// Moves the view off to the left before it is shown, so it does not flash in its final
		// place. For left=100, right=500 the view is drawn at x=-400.
		dialogView.setTranslationX(-right);

		dialogView.setVisibility(View.VISIBLE);
		// Animating x from -right to left changes translationX from -(right+left) back to 0. With
		// left=100 and right=500, the view moves from x=-500 to x=100 over 200 ms.
		ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(dialogView, "x", -right, left);
		slideAnimator.setDuration(200);
		slideAnimator.start();

	}

	/**
	 * A size name hides only that slot and leaves the backdrop visible. A null or empty name hides
	 * the backdrop, all four slots and the side menu. An unrecognised name hides nothing.
	 */
	private void closeDialogs(String dialogType){
		if (dialogType != null && dialogType.length() != 0){
			// The labels match OverlayDialogSizes constant names spelled out as literals.
			switch (dialogType){
				case "FullScreen":
					getView().findViewById(R.id.main_overlay_dialog_fragment_full_screen).setVisibility(View.INVISIBLE);
					break;
				case "Large":
					getView().findViewById(R.id.main_overlay_dialog_fragment_large).setVisibility(View.INVISIBLE);
					break;
				case "Medium":
					getView().findViewById(R.id.main_overlay_dialog_fragment_medium).setVisibility(View.INVISIBLE);
					break;
				case "Small":
					getView().findViewById(R.id.main_overlay_dialog_fragment_small).setVisibility(View.INVISIBLE);
					break;
			}
		}else{
            getView().findViewById(R.id.fragment_main_overlay_dialog_blocker).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.main_overlay_dialog_fragment_full_screen).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.main_overlay_dialog_fragment_large).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.main_overlay_dialog_fragment_medium).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.main_overlay_dialog_fragment_small).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.main_overlay_side_menu).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Shows the backdrop, then slides the side menu in from the right. With left=600 and
	 * right=1000, x goes from 1000 to 600, that is translationX from 400 to 0.
	 */
	private void showSettingsMenuLayout(){

		View blockerView = getView().findViewById(R.id.fragment_main_overlay_dialog_blocker);
		blockerView.setVisibility(View.VISIBLE);

		View sideMenuView = getView().findViewById(R.id.main_overlay_side_menu);

		int right = sideMenuView.getRight();
		int left = sideMenuView.getLeft();
		// Shifts the menu right by its own right coordinate before it is made visible, so the
		// first frame starts from the offset position.
		sideMenuView.setTranslationX(right);

		sideMenuView.setVisibility(View.VISIBLE);
		ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(sideMenuView, "x", right, left);
		slideAnimator.setDuration(200);
		slideAnimator.start();

	}

	/**
	 * Constant names travel as strings under the OverlayActionType key, through toString().
	 * onUserActionExecuted acts on OpenDialog, OpenMessageDialog, OpenGridSettingsDialog,
	 * OpenGridSettingsNoInstructionsDialog and CloseDialog.
	 */
	public enum OverlayActionTypes {
		OpenDialog,
		OpenProgressDialog,
		OpenMessageDialog,
		OpenEditTextDialog,
		OpenDetailsDialog,
		OpenEditDialog,
		OpenDeleteDialog,
		OpenGridSettingsDialog,
		OpenGridSettingsNoInstructionsDialog,
		OpenSurveyAnswerValueDialog,
		RetryPDFLoad,
		CancelPDFLoad,
		UpdatePlanningCalendarZoom,
		OpenFinishedWorkOrderPage,
		CloseDialog,
	}

	/**
	 * Each constant's toString() is used as a Bundle key. Sender and receiver must both use these
	 * constants for the lookups to match.
	 */
	public enum OverlayBundleKeys{
		OverlayActionType,
		DialogSize,
		Origin,
		RowId,
		Message,
		Title,
		TopMessage,
		SlowInternetMessage,
		PositiveButtonText,
		NegativeButtonText,
		EditTextType,
		Description,
		DefaultValue,
		Value,
		Callback,
		CallbackType,
		Fragment,
		FragmentTag,
		Close
	}

	public enum OverlayOriginKeys{
		UserLogin,
		PlanningCalendar,
		WorkOrderMain,
		SurveyMain,
		TimesBar
	}

	/**
	 * Names are parsed with valueOf from the DialogSize entry, and closeDialogs compares them as
	 * literal strings. Renaming a constant affects both paths.
	 */
	public enum OverlayDialogSizes{
		Small,
		Medium,
		Large,
		FullScreen
	}
}
