/*
 * Dialog body for choosing calendar zoom: one-day or max-day horizontal mode, and a vertical row
 * height of 1 to 3. onCreateView pre-checks the radio buttons from the shared preferences
 * "calendarToggleModeDay" and "calendarRowHeight". Confirm writes the chosen values back and then
 * sends a close request to the parent IOnUserAction, passing along the callback. Cancel and the
 * close button only send the close request. The parent is set only through newInstance, so an
 * instance built through the plain constructor has no parent, and its confirm button saves
 * preferences but notifies no one.
 */
package com.dalnolia.app.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.RuntimeSettingOp;
import com.dalnolia.app.gui.interfaces.IOnUserAction;

import java.io.Serializable;
import java.lang.ref.WeakReference;

/**
 * Dialog window for horizontal and vertical zooming in calendar
 */
public class DialogCalendarZoomFragment extends Fragment implements Serializable {
    /**
     * Bundle key for the caller's callback string, returned to the parent when Confirm is pressed.
     */
    private static final String ARG_CALLBACK = "callback";

    /**
     * Weak reference to the parent; it yields null unless newInstance set it and the parent is
     * still alive.
     */
    WeakReference<IOnUserAction> mParentController = new WeakReference<>(null);

    /**
     * Default arguments guarantee that getArguments() is non-null and that the callback key holds
     * "".
     */
    public DialogCalendarZoomFragment() {
        Bundle args = new Bundle();
        args.putString(ARG_CALLBACK, "");
        setArguments(args);
    }

    /**
     * A null callback keeps the default "", and so the confirm click adds no callback keys.
     */
    public static DialogCalendarZoomFragment newInstance(String callback, IOnUserAction ParentController) {
        DialogCalendarZoomFragment fragment = new DialogCalendarZoomFragment();
        fragment.mParentController = new WeakReference<>(ParentController);

        Bundle args = fragment.getArguments();
        if(callback != null) {
            args.putString(ARG_CALLBACK, callback);
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.app_fragment_calendar_zoom_dialog, container, false);
        // Captured as final so the confirm listener can pass it on later.
        final String callback = (String) (getArguments().get(ARG_CALLBACK));

        final TextView tvTitle = view.findViewById(R.id.tvTitle);
        tvTitle.setText(AppPreferences.getTranslation(R.string.App_DialogCalendarZoomFragment_Title));
        final TextView tvHorizontal = view.findViewById(R.id.tvHorizontalZoom);
        tvHorizontal.setText(AppPreferences.getTranslation(R.string.App_DialogCalendarZoomFragment_Horizontal));
        final TextView tvVertical = view.findViewById(R.id.tvVerticalZoom);
        tvVertical.setText(AppPreferences.getTranslation(R.string.App_DialogCalendarZoomFragment_Vertical));
        final RadioButton rbOneDayZoom = view.findViewById(R.id.rbOneDayZoom);
        rbOneDayZoom.setText(AppPreferences.getTranslation(R.string.App_DialogCalendarZoomFragment_OneDay));
        final RadioButton rbMaxDayZoom = view.findViewById(R.id.rbMaxDayZoom);
        rbMaxDayZoom.setText(AppPreferences.getTranslation(R.string.App_DialogCalendarZoomFragment_MaxDay));
        final RadioButton rbSmallZoom = view.findViewById(R.id.rbSmallZoom);
        rbSmallZoom.setText(AppPreferences.getTranslation(R.string.App_DialogCalendarZoomFragment_Small));
        final RadioButton rbMediumZoom = view.findViewById(R.id.rbMediumZoom);
        rbMediumZoom.setText(AppPreferences.getTranslation(R.string.App_DialogCalendarZoomFragment_Medium));
        final RadioButton rbLargeZoom = view.findViewById(R.id.rbLargeZoom);
        rbLargeZoom.setText(AppPreferences.getTranslation(R.string.App_DialogCalendarZoomFragment_Large));

        final RadioGroup rgHorizontal = (RadioGroup) view.findViewById(R.id.rgHorizontalZoom);
        // This first check is replaced at once by the preference-based choice below.
        rgHorizontal.check(R.id.rbOneDayZoom);
        // When the key is missing, the default is true, which selects one-day mode.
        if(AppPreferences.sharedPreferences().getBoolean("calendarToggleModeDay", true)) {
            rgHorizontal.check(R.id.rbOneDayZoom);
        } else {
            rgHorizontal.check(R.id.rbMaxDayZoom);
        }

        final RadioGroup rgVertical = (RadioGroup) view.findViewById(R.id.rgVerticalZoom);
        // Stored values outside 1..3 become 1; for example, a stored 5 or 0 selects the small
        // zoom.
        int rowHeight = AppPreferences.sharedPreferences().getInt("calendarRowHeight", 1);
        if(rowHeight > 3 || rowHeight <= 0) rowHeight = 1;
        switch(rowHeight) {
            case 1:
                rgVertical.check(R.id.rbSmallZoom);
                break;
            case 2:
                rgVertical.check(R.id.rbMediumZoom);
                break;
            case 3:
                rgVertical.check(R.id.rbLargeZoom);
                break;
            default:
                rgVertical.check(R.id.rbSmallZoom);
                break;
        }

        final Button btnPositive = (Button) view.findViewById(R.id.btnPositive);
        btnPositive.setText(AppPreferences.getTranslation(R.string.App_DialogCalendarZoomFragment_Confirm));
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Maps the checked radio id back to 1, 2 or 3, and uses 1 when nothing matches.
                int rowHeight = 1;
                switch(rgVertical.getCheckedRadioButtonId()) {
                    case R.id.rbSmallZoom:
                        rowHeight = 1;
                        break;
                    case R.id.rbMediumZoom:
                        rowHeight = 2;
                        break;
                    case R.id.rbLargeZoom:
                        rowHeight = 3;
                        break;
                    default:
                        rowHeight = 1;
                        break;
                }
                // Day mode is true unless max-day is checked, including when the horizontal group
                // is hidden but still holds its pre-checked button.
                boolean bIsDayMode = (rgHorizontal.getCheckedRadioButtonId() != R.id.rbMaxDayZoom);
                // persist changes
                AppPreferences.updateSharedPreferences("calendarRowHeight", rowHeight);
                AppPreferences.updateSharedPreferences("calendarToggleModeDay", bIsDayMode);
                // refresh calendar after close dialog
                IOnUserAction parent = mParentController.get();
                if (parent != null) {
                    final Bundle bundle = new Bundle();
                    bundle.putString(MainOverlayFragment.OverlayBundleKeys.OverlayActionType.toString(), MainOverlayFragment.OverlayActionTypes.CloseDialog.toString());
                    // The callback keys go in only for a non-empty callback; the callback type
                    // carries the PositiveButtonText key name.
                    if (callback != null && !callback.isEmpty()) {
                        bundle.putString(MainOverlayFragment.OverlayBundleKeys.Callback.toString(), callback);
                        bundle.putString(MainOverlayFragment.OverlayBundleKeys.CallbackType.toString(), MainOverlayFragment.OverlayBundleKeys.PositiveButtonText.toString());
                    }
                    parent.onUserActionExecuted(IOnUserAction.UserActionType.UserClick, bundle);
                }
            }

        });

        final Button btnNegative = (Button) view.findViewById(R.id.btnNegative);
        btnNegative.setText(AppPreferences.getTranslation(R.string.App_DialogCalendarZoomFragment_Cancel));
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IOnUserAction parent = mParentController.get();
                if (parent != null) {
                    // Cancel sends only the close request and leaves the preferences unchanged.
                    final Bundle bundle = new Bundle();
                    bundle.putString(MainOverlayFragment.OverlayBundleKeys.OverlayActionType.toString(), MainOverlayFragment.OverlayActionTypes.CloseDialog.toString());
                    parent.onUserActionExecuted(IOnUserAction.UserActionType.UserClick, bundle);
                }
            }
        });

        final View btnClose = view.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IOnUserAction parent = mParentController.get();
                if (parent != null) {
                    // Same close request as Cancel, with nothing saved.
                    final Bundle bundle = new Bundle();
                    bundle.putString(MainOverlayFragment.OverlayBundleKeys.OverlayActionType.toString(), MainOverlayFragment.OverlayActionTypes.CloseDialog.toString());
                    parent.onUserActionExecuted(IOnUserAction.UserActionType.UserClick, bundle);
                }
            }
        });

        // hide horizontal zoom when the week view is suppressed
        if(RuntimeSettingOp.getYesNoValue(RuntimeSettingOp.RuntimeSettingKeys.MASuppressCalendarWeekView, false, true)) {
            // Only the horizontal views are hidden; confirm still reads rgHorizontal and stores
            // its checked state.
            tvHorizontal.setVisibility(View.GONE);
            rgHorizontal.setVisibility(View.GONE);
        }
        return view;
    }


}
