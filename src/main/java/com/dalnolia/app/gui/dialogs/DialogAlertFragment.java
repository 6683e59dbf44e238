/*
 * Alert dialog fragment that can show either a standard message or a custom body hosting child
 * fragments. newInstance stores the size and the listener. onCreateView caches the views that the
 * getters expose and sizes the container. onViewCreated first lets the listener fill those views,
 * then picks the message body when the message text is non-empty and the custom body otherwise.
 * Button clicks and back presses end in dismiss(result), which packs the result's name into a
 * bundle, asks the listener, hides the keyboard and closes the dialog. Through
 * IFragmentController, child fragments inside the custom body are created by class name, and back
 * requests pop nested back stacks before the dialog's own.
 */
package com.dalnolia.app.gui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.gui.interfaces.IFragmentController;

import java.lang.reflect.Constructor;

public class DialogAlertFragment extends DialogFragment implements View.OnClickListener, IFragmentController {

    /**
     * Strong reference, set only by newInstance. When it is null, no callbacks fire and every
     * dismiss closes the dialog.
     */
    private DialogFragmentListener mDialogListener = null;
    /**
     * Read by setContainerSize on create and after every configuration change.
     */
    private DialogAlertFragmentSize mDialogSize = DialogAlertFragmentSize.Small;

    private TextView mDialogTitle;
    public TextView getDialogTitle() {
        return mDialogTitle;
    }

    private ImageView mDlgHeaderIcon;
    public ImageView getDialogIcon() {
        return mDlgHeaderIcon;
    }

    private TextView mDialogMessage;
    public TextView getDialogMessage() {
        return mDialogMessage;
    }

    private Button mDlgPositiveButton;
    public Button getDialogPositiveButton() {
        return mDlgPositiveButton;
    }

    private Button mDlgNegativeButton;
    public Button getDialogNegativeButton() {
        return mDlgNegativeButton;
    }

    private ImageView mDlgMenuButton;
    public ImageView getDialogMenuButton() {
        return mDlgMenuButton;
    }

    private View mDialogHeader;
    public View getDialogHeader() {
        return mDialogHeader;
    }

    private View mDialogFooter;
    public View getDialogFooter() {
        return mDialogFooter;
    }

    private View mDialogBody;
    public View getDialogBody() {
        return mDialogBody;
    }

    private View mCustomDialogBody;
    public View getCustomDialogBody() {
        return mCustomDialogBody;
    }

    private View mCustomDialogLayout;
    public View getCustomDialogLayout() {
        return mCustomDialogLayout;
    }

    /**
     * Has no getter; it is used only by the layout listener that chooses top or centered
     * alignment.
     */
    private View mDialogBodyContent;

    public static DialogAlertFragment newInstance(DialogAlertFragmentSize dialogSize, DialogFragmentListener listener) {

        DialogAlertFragment fragment = new DialogAlertFragment();
        // The frameless dialog window is stretched to fill the screen in onAttachedToWindow, so
        // the visible size comes only from the container sized in setContainerSize.
        fragment.setStyle(STYLE_NO_FRAME, R.style.AppTheme_Dialog);
        fragment.mDialogSize = dialogSize;
        fragment.mDialogListener = listener;

        return fragment;
    }

    //region Fragment

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getContext(), getTheme()) {

            @Override
            public void onBackPressed() {

                // The fragment's onBackPressed returns true only when no back stack had anything
                // to pop, and then the dialog closes with result Unknown.
                if (DialogAlertFragment.this.onBackPressed()) {

                    DialogAlertFragment.this.dismiss(DialogAlertFragmentResult.Unknown);
                }
            }

            @Override
            public void onAttachedToWindow() {
                super.onAttachedToWindow();

                getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.app_fragment_dialog_alert, container, false);

        mDialogHeader = view.findViewById(R.id.alertDialogHeader);
        mDialogFooter = view.findViewById(R.id.alertDialogFooter);
        mDialogBody = view.findViewById(R.id.alertDialogBody);
        mDialogBodyContent = view.findViewById(R.id.alertDialogBodyContent);
        mCustomDialogLayout = view.findViewById(R.id.alertCustomDialogLayout);
        mCustomDialogBody = view.findViewById(R.id.alertCustomDialogBody);

        mDialogTitle = view.findViewById(R.id.alertDialogTitle);
        mDlgHeaderIcon = view.findViewById(R.id.alertDialogIcon);

        mDialogMessage = view.findViewById(R.id.alertDialogMessage);

        mDlgPositiveButton = view.findViewById(R.id.alertDialogPositiveButton);
        mDlgPositiveButton.setOnClickListener(this);

        mDlgNegativeButton = view.findViewById(R.id.alertDialogNegativeButton);
        mDlgNegativeButton.setOnClickListener(this);

        mDlgMenuButton = view.findViewById(R.id.alertDialogMenuButton);
        mDlgMenuButton.setOnClickListener(this);

        // Update the container size depending on the displayed size and device configuration
        ViewGroup containerLayout = view.findViewById(R.id.alertDialogContainer);
        // The container's size is fixed here, before the listener fills the views in
        // onViewCreated.
        setContainerSize(containerLayout);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mDialogListener != null) {

            // This runs before the visibility choice below, so a listener must set the message
            // text here to get the standard body.
            mDialogListener.onDialogViewCreated(this);
        }

        // We using the message as an indicator whether we will show default dialog layout
        // or user defined one
        if (getDialogMessage().getText().length() > 0) {

            getCustomDialogLayout().setVisibility(View.GONE);
            getDialogBody().setVisibility(View.VISIBLE);
        } else {

            getCustomDialogLayout().setVisibility(View.VISIBLE);
            getDialogBody().setVisibility(View.GONE);
        }
    }

    //endregion

    //region Configuration change

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The screen width and height in dp change on rotation, so the size caps are computed
        // again.
        setContainerSize((ViewGroup)getView().findViewById(R.id.alertDialogContainer));
    }

    //endregion

    //region Back navigation

    private boolean onBackPressed() {

        // Returns false after it has triggered a back navigation, and true when the caller should
        // close the dialog.
        boolean hasBackNavigation = false;

        // Our fragment container holder
        View customDialogContainer = getCustomDialogBody();

        // If the container is visible we check to see if we have a fragment attached
        // to it and if so whether the fragment has nested fragments to navigate back to
        if (customDialogContainer.getVisibility() == View.VISIBLE) {

            Fragment fragment = getChildFragmentManager().findFragmentById(customDialogContainer.getId());
            hasBackNavigation =    ((fragment != null) &&
                                        (fragment.getChildFragmentManager().getBackStackEntryCount() > 0));
        }

        // Otherwise we check to see if our own fragment supports back navigation
        if ((!hasBackNavigation) &&
            (getChildFragmentManager().getBackStackEntryCount() > 0)) {

            hasBackNavigation = true;
        }

        // If one of above supports back navigation we navigate back instead of closing the dialog
        if (hasBackNavigation) {

            // With null args, onFragmentRequest pops in the same order checked above: the nested
            // stack first, then the dialog's own.
            onFragmentRequest(this, RequestType.NavigationBack, null);
            return false;
        }

        return true;
    }

    //endregion

    //region Dismiss

    public void dismiss(DialogAlertFragmentResult result) {

        Bundle bundle = new Bundle();
        // The key is the enum's simple name and the value is the constant's name, for example
        // "Positive", so a listener can rebuild the result with valueOf.
        bundle.putString(DialogAlertFragmentResult.getBundleKey(), result.name());

        boolean shouldDismiss = true;
        if (mDialogListener != null) {

            shouldDismiss = mDialogListener.onDismissDialogFragment(this, bundle);
        }

        // Hide soft input (like keyboard etc)
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        if (shouldDismiss) {

            dismiss();
        }
    }

    //endregion

    //region View.OnClickListener

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.alertDialogPositiveButton) {

            // Each button maps to its result constant, and each path goes through dismiss(result)
            // so the listener can veto the dismissal.
            dismiss(DialogAlertFragmentResult.Positive);
        } else if (v.getId() == R.id.alertDialogNegativeButton) {

            dismiss(DialogAlertFragmentResult.Negative);
        } else  if (v.getId() == R.id.alertDialogMenuButton) {
            // The menu button does not close the dialog
        } else {

            // Any other view that routes its clicks here closes the dialog with result Unknown.
            dismiss(DialogAlertFragmentResult.Unknown);
        }
    }

    //endregion

    // region IFragmentController

    @Override
    public void onFragmentRequest(Fragment sender, RequestType type, Bundle args) {

        if (type == RequestType.Navigation) {

            try {

                // Navigation requires non-null args naming a Fragment class with a public
                // no-argument constructor. Any failure, such as a missing class, a failed cast or
                // null args, lands in the catch below, and then no navigation happens.
                Bundle targetArguments = args.getBundle(RequestTypeArgs.NavigationTargetArguments.toString());
                String targetClass = args.getString(RequestTypeArgs.NavigationTargetClassName.toString());
                final boolean avoidAddToBackStack = args.getBoolean(RequestTypeArgs.NavigationAvoidBackStack.toString(), false);

                Class<?> classToLoad = Class.forName(targetClass);
                Constructor<?> cons = classToLoad.getConstructor();
                Fragment newFragment = (Fragment) cons.newInstance();

                if (targetArguments != null) {
                    newFragment.setArguments(targetArguments);
                }

                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                // The tag is the simple class name, while the back-stack entry below is named with
                // the full class name. NavigationBack matches that full name when it pops to a
                // target.
                transaction.replace(getCustomDialogBody().getId(), newFragment, classToLoad.getSimpleName());

                if (!avoidAddToBackStack) {
                    // When avoidAddToBackStack is true, back cannot return to the fragment being
                    // replaced.
                    transaction.addToBackStack(targetClass);
                }

                transaction.commit();
            } catch (Exception ex) {

                ex.printStackTrace();
            }
        } else  if (type == RequestType.NavigationBack) {

            // Let's see if sender requested to navigate back to specific target
            String targetToPopTo = null;
            if (args != null) {
                targetToPopTo =
                        args.getString(RequestTypeArgs.NavigationTargetClassName.toString(), null);
            }

            boolean navigationIntercepted = false;
            if (targetToPopTo != null) {

                final boolean isExclusive =
                        args.getBoolean(RequestTypeArgs.NavigationBackExclusiveTargetClassName.toString(),false);

                // Example: with entries A, B, C and target B, the exclusive flag (0) pops only C,
                // while POP_BACK_STACK_INCLUSIVE pops C and B.
                getChildFragmentManager().popBackStack(targetToPopTo, isExclusive ? 0 : FragmentManager.POP_BACK_STACK_INCLUSIVE);

                navigationIntercepted = true;
            }

            // Now lets see if one of the child has it's own fragment manager and navigate back requests
            if (!navigationIntercepted) {

                // Let's get our custom dialog fragment container and see if we do have any fragment
                // attached to it and if so if the attached fragment has any back navigation
                View customDialogContainer = getCustomDialogBody();
                if (customDialogContainer.getVisibility() == View.VISIBLE) {

                    Fragment fragment = getChildFragmentManager().findFragmentById(customDialogContainer.getId());
                    if ((fragment != null) &&
                        (fragment.getChildFragmentManager().getBackStackEntryCount() > 0)) {

                        // Pop the nested fragment's back stack
                        fragment.getChildFragmentManager().popBackStack();
                        navigationIntercepted = true;
                    }
                }
            }

            // If no nested fragment took the navigation request but the dialog fragment itself
            // has back navigation, pop our own back stack
            if (!navigationIntercepted &&
                    (getChildFragmentManager().getBackStackEntryCount() > 0)) {

                getChildFragmentManager().popBackStack();
                navigationIntercepted = true;
            }


            if (!navigationIntercepted) {

                // Navigation not intercepted, we will allow the default operation
                // that usually leads to making the dialog to be closed
                Dialog dialog = getDialog();
                if (dialog != null) {

                    // With nothing left to pop, the overridden Dialog.onBackPressed calls the
                    // fragment's onBackPressed, which returns true, so the dialog is dismissed
                    // with Unknown.
                    dialog.onBackPressed();
                }
            }
        }
    }

    // endregion

    // region Utilities

    private void setContainerSize(ViewGroup containerLayout) {

        Configuration config = getResources().getConfiguration();
        DisplayMetrics dmetrics = getResources().getDisplayMetrics();
        // The margin is doubled to cover both sides. The (int) cast applies to the dimension
        // before the doubling.
        int margin = (int) getResources().getDimension(R.dimen.app_dialog_margin) * 2;
        // Example: 360 dp at density 2 gives 720 px, and with a 16 px margin the cap is 720 - 32 =
        // 688 px.
        int maxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenWidthDp, dmetrics) - margin;
        int maxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenHeightDp, dmetrics) - margin;

        ViewGroup.LayoutParams params = containerLayout.getLayoutParams();
        switch (mDialogSize) {
            case FullScreen: {

                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                break;
            }
            case Small: {

                // Each preset is capped so the container never exceeds the screen minus its
                // margins.
                params.width = Math.min((int) getResources().getDimension(R.dimen.app_dialog_small_width), maxWidth);
                params.height = Math.min((int) getResources().getDimension(R.dimen.app_dialog_small_height), maxHeight);
                break;
            }
            case Medium: {

                params.width = Math.min((int) getResources().getDimension(R.dimen.app_dialog_medium_width), maxWidth);
                params.height = Math.min((int) getResources().getDimension(R.dimen.app_dialog_medium_height), maxHeight);
                break;
            }
            case Large: {

                params.width = Math.min((int) getResources().getDimension(R.dimen.app_dialog_large_width), maxWidth);
                params.height = Math.min((int) getResources().getDimension(R.dimen.app_dialog_large_height), maxHeight);
                break;
            }
        }

        containerLayout.setLayoutParams(params);

        // The check waits for a layout pass so that measured heights exist.
        containerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {


            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so each setContainerSize call leads to one
                // alignment check.
                containerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Skipped when the custom body is shown, because mDialogBody is GONE then.
                if (mDialogBody.getVisibility() != View.VISIBLE)
                    return;

                // Align the message content to the top when it doesn't fit, otherwise center it
                try {
                    if (mDialogBodyContent.getMeasuredHeight() > mDialogBody.getMeasuredHeight()) {
                        FrameLayout.LayoutParams paramsFrame = (FrameLayout.LayoutParams) mDialogBodyContent.getLayoutParams();
                        paramsFrame.gravity = Gravity.TOP;
                        mDialogBodyContent.setLayoutParams(paramsFrame);
                    } else {
                        FrameLayout.LayoutParams paramsFrame = (FrameLayout.LayoutParams) mDialogBodyContent.getLayoutParams();
                        paramsFrame.gravity = Gravity.CENTER_VERTICAL;
                        mDialogBodyContent.setLayoutParams(paramsFrame);
                    }
                } catch (Exception ex) {
                    // The cast expects mDialogBodyContent's parent to be a FrameLayout. Any
                    // exception is printed, and the alignment is left unchanged.
                    ex.printStackTrace();
                }
            }
        });
    }

    //endregion
}
