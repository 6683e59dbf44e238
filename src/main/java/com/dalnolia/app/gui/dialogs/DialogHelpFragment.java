/*
 * Shows a full-height help panel whose content is supplied by a HelpDialogFragmentListener.
 * onViewCreated places up to three listener fragments into fixed slots with one fading child
 * transaction. When a title is given, it also adds one row per video link, and each row opens
 * through the vnd.youtube scheme. The container has a fixed width and a full height. For license
 * managers it also gets a top margin equal to the header bar height. Back pops the child back
 * stack first and dismisses only when that stack is empty, and tapping the header dismisses.
 */
package com.dalnolia.app.gui.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.UserOp;

public class DialogHelpFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Set only by newInstance. When it is null, the slots stay as they are in the layout and the
     * help list keeps its layout visibility.
     */
    private HelpDialogFragmentListener mDialogListener = null;

    public static DialogHelpFragment newInstance(HelpDialogFragmentListener listener) {

        DialogHelpFragment fragment = new DialogHelpFragment();
        fragment.setStyle(STYLE_NO_FRAME, R.style.AppTheme_Dialog);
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

                if (DialogHelpFragment.this.onBackPressed()) {

                    dismiss();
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

        View view = inflater.inflate(R.layout.app_fragment_dialog_help, container, false);

        // Only the license-manager flag of the logged-in user's row is used.
        UserOp.RowData userRow = UserOp.getRow(AppPreferences.getLoggedInUserId());

        ViewGroup containerLayout = view.findViewById(R.id.helpDialogContainer);
        setContainerSize(containerLayout);
        if(userRow.isLicenseManager()){
            // The cast expects the container's parent to be a LinearLayout. setMargins changes
            // only the margins, leaving the width and height set just above intact.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) containerLayout.getLayoutParams();
            layoutParams.setMargins(0,(int) getResources().getDimension(R.dimen.app_header_bar_height),0,0);
            containerLayout.setLayoutParams(layoutParams);
        }

        // The header is the only view wired to onClick, so tapping it dismisses the dialog.
        view.findViewById(R.id.helpDialogHeader).setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Here we preparing view to be displayed
        FragmentTransaction tx = getChildFragmentManager().beginTransaction();
        // A single transaction holds every slot replacement, and it is committed at the end even
        // when nothing was added.
        tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        if (mDialogListener != null) {

            if (mDialogListener.getAboutController() != null) {

                // Each getter is called twice, once for the null check and once for the fragment,
                // so it should return the same instance both times.
                tx.replace(view.findViewById(R.id.helpDialogAboutFragment).getId(), mDialogListener.getAboutController());
            }
            if (mDialogListener.getGridSettingsController() != null) {

                tx.replace(view.findViewById(R.id.helpDialogGridSettingsControllerFragment).getId(), mDialogListener.getGridSettingsController());
            }
            if(mDialogListener.getOptionalController() != null)
            {
                tx.replace(view.findViewById(R.id.optionalFragment).getId(), mDialogListener.getOptionalController());
            }

            LinearLayout helpLayout = view.findViewById(R.id.helpDialogHelpLayout);
            // A non-empty title is what reveals the video section. A null or empty title hides it
            // even when links exist.
            if(mDialogListener.getYoutubeTitle() != null && !mDialogListener.getYoutubeTitle().isEmpty())
            {
                helpLayout.setVisibility(View.VISIBLE);
                TextView lblHelpLayoutTitle = helpLayout.findViewById(R.id.tvHelpLayoutTitle);
                lblHelpLayoutTitle.setText(mDialogListener.getYoutubeTitle());
                if(mDialogListener.getYoutubeLinks() != null && mDialogListener.getYoutubeLinks().length > 0)
                {
                    for(int index = 0; index < mDialogListener.getYoutubeLinks().length; index++)
                    {

                        // Each entry has the form "title|videoId"
                        String youtube = mDialogListener.getYoutubeLinks()[index];
                        View childLayout = LayoutInflater.from(getContext()).inflate(R.layout.app_help_dialog_youtube_row,null);
                        TextView tvYoutube = childLayout.findViewById(R.id.tvYoutube);
                        String[] youtubeVal = youtube.split("\\|");
                        tvYoutube.setText(youtubeVal[0]);
                        // Built once per row and captured by that row's click listener.
                        String youtubeUrl = "vnd.youtube://" + youtubeVal[1];
                        childLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Uri uri = Uri.parse(youtubeUrl);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                intent.putExtra("force_fullscreen",true);
                                // Nothing opens if no app handles the
                                // vnd.youtube scheme.
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException ignored) {
                                }
                            }
                        });
                        // Rows are appended after the children the help layout already has, in the
                        // order of the array.
                        helpLayout.addView(childLayout);
                    }
                }
            }
            else
            {
                helpLayout.setVisibility(View.GONE);
            }

        }

        tx.commit();
    }

    //endregion

    //region Configuration change

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The width comes from a dimension resource, which can resolve to a different value after
        // the configuration changes.
        setContainerSize((ViewGroup)getView().findViewById(R.id.helpDialogContainer));
    }

    //endregion

    //region Back navigation

    private boolean onBackPressed() {

        // Only this fragment's own child back stack is checked; nested fragments' stacks are not
        // consulted.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStack();
            return false;
        }

        return true;
    }

    //endregion

    //region View.OnClickListener

    @Override
    public void onClick(View v) {
        dismiss();
    }

    //endregion

    //region Utilities

    private void setContainerSize(ViewGroup containerLayout) {

        ViewGroup.LayoutParams params = containerLayout.getLayoutParams();
        // The width comes from the settings-menu width dimension, and the height always fills the
        // parent.
        params.width = (int) getResources().getDimension(R.dimen.app_settings_menu_width);
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;

        containerLayout.setLayoutParams(params);
    }

    //endregion
}
