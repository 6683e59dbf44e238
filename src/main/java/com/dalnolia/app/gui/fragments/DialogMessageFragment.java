package com.dalnolia.app.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.gui.interfaces.IOnUserAction;

import java.lang.ref.WeakReference;

/**
 * Class DialogMessageFragment
 * Class used to display custom dialog message with two optional buttons
 */
public class DialogMessageFragment extends Fragment
{
    private static final String ARG_CALLBACK = "callback";
    private static final String ARG_CLOSE = "close";
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE_BUTTON_TEXT = "positiveButtonText";
    private static final String ARG_NEGATIVE_BUTTON_TEXT = "negativeButtonText";
    /**
     * Held weakly so this fragment does not keep the controller alive. It is never stored in the
     * arguments, so an instance rebuilt through the no-argument constructor starts with an empty
     * reference, which onCreateView fills with the overlay fragment beside it.
     */
    WeakReference<IOnUserAction> mParentController = new WeakReference<>(null);

    /**
     * Class constructor
     */
    public DialogMessageFragment()
    {
        //Initialize the bundle parameters
        Bundle bundle = new Bundle();
        // Every key starts as an empty string, so newInstance can always fetch this bundle and
        // onCreateView reads "" rather than null for any value not given. An empty value means
        // absent: no title or message override, a hidden button, no callback or close entry.
        bundle.putString(ARG_CALLBACK, "");
        bundle.putString(ARG_CLOSE, "");
        bundle.putString(ARG_TITLE, "");
        bundle.putString(ARG_MESSAGE, "");
        bundle.putString(ARG_POSITIVE_BUTTON_TEXT, "");
        bundle.putString(ARG_NEGATIVE_BUTTON_TEXT, "");
        setArguments(bundle);
    }

    /**
     * Function allowing the creation of a new instance of the current class
     * @param title (String) the title displayed in the upper part of the dialog window
     * @param message (String) the message displayed in the middle of the dialog
     * @param positiveButtonText (String) the text displayed in the positive button
     * @param negativeButtonText (String) the text displayed in the negative button
     * @param callback (String) an optional callback method defined in the initial action call
     * @param close (String) an optional close method defined in the initial action call
     * @param parentController (IOnUserAction) - the controller implementing the IOnUserAction interface which will handle the actions performed by the user
     * @return (DialogMessageFragment) the newly created instance of this class
     */
    public static DialogMessageFragment newInstance(String title, String message, String positiveButtonText, String negativeButtonText, String callback, String close, IOnUserAction parentController)
    {
        //Create a new instance of the current class
        DialogMessageFragment fragment = new DialogMessageFragment();

        //Define the parent controller which will handle the actions performed by the user
        fragment.mParentController = new WeakReference<>(parentController);

        // A null parameter leaves the empty default from the constructor in place.
        Bundle dialogArgs = fragment.getArguments();
        //Add the callback method to the arguments if present
        if (callback != null)
            dialogArgs.putString(ARG_CALLBACK, callback);

        //Add the close method to the arguments if present
        if (close != null)
            dialogArgs.putString(ARG_CLOSE, close);

        //Add the title to display to the arguments if present
        if (title != null)
            dialogArgs.putString(ARG_TITLE, title);

        //Add the message to display to the arguments if present
        if (message != null)
            dialogArgs.putString(ARG_MESSAGE, message);

        //Add the positive button text to display to the arguments if present
        if (positiveButtonText != null)
            dialogArgs.putString(ARG_POSITIVE_BUTTON_TEXT, positiveButtonText);

        //Add the negative button text to display to the arguments if present
        if (negativeButtonText != null)
            dialogArgs.putString(ARG_NEGATIVE_BUTTON_TEXT, negativeButtonText);

        //Update the bundle arguments
        fragment.setArguments(dialogArgs);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //Recover the controller when the fragment was rebuilt without one: the overlay that opened it
        if (mParentController.get() == null && getFragmentManager() != null)
        {
            Fragment overlay = getFragmentManager().findFragmentById(R.id.app_main_overlay_container);
            if (overlay instanceof IOnUserAction)
                mParentController = new WeakReference<>((IOnUserAction) overlay);
        }

        //Get the title argument
        String title = (String)getArguments().get(ARG_TITLE);

        //Get the message argument
        String message = (String) getArguments().get(ARG_MESSAGE);

        //Get the positive button text argument
        final String positiveButtonText = (String) getArguments().get(ARG_POSITIVE_BUTTON_TEXT);

        //Get the negative button text argument
        final String negativeButtonText = (String) getArguments().get(ARG_NEGATIVE_BUTTON_TEXT);

        //Get the callback argument (if present)
        final String callback = (String)getArguments().get(ARG_CALLBACK);

        //Get the close argument (if present)
        final String close = (String)getArguments().get(ARG_CLOSE);

        //Inflate the fragment layout file
        View parentView = inflater.inflate(R.layout.app_fragment_message_dialog, container, false);

        //Get a reference to the title TextView and modify its text if available
        TextView tvTitle = (TextView)parentView.findViewById(R.id.tvTitle);
        // An empty title or message keeps whatever text the layout defines.
        if (title != null && !title.isEmpty())
            tvTitle.setText(title);

        //Get a reference to the message TextView and modify its text if available
        TextView tvMessage = (TextView)parentView.findViewById(R.id.tvMessage);
        if (message != null && !message.isEmpty())
            tvMessage.setText(message);

        //Get a reference to the positive and negative buttons
        Button btnPositive = (Button)parentView.findViewById(R.id.btnPositive);
        Button btnNegative = (Button)parentView.findViewById(R.id.btnNegative);

        //Manage the presence or absence of a positive button
        if (positiveButtonText == null || positiveButtonText.isEmpty())
        {
            //The button is not present, so hide it
            btnPositive.setVisibility(View.GONE);

            //Move the other button to the center
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)btnNegative.getLayoutParams();
            // Only width and height are copied, so any margins or alignment rules of the original
            // parameters are dropped and the remaining button is centred in its parent. When both
            // texts are empty, both buttons end up hidden and only the close button is left.
            RelativeLayout.LayoutParams newLayoutParams = new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height);
            newLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            btnNegative.setLayoutParams(newLayoutParams);
        }
        else
        {
            //Modify the button text
            btnPositive.setText(positiveButtonText);

            //Define the button click listener
            btnPositive.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Null when the controller has been collected or was never set; the click is
                    // then ignored and the dialog stays open.
                    IOnUserAction parentController = DialogMessageFragment.this.mParentController.get();
                    if (parentController != null)
                    {
                        Bundle actionData = new Bundle();
                        //The action type is CloseDialog since we need to close the current window
                        actionData.putString(MainOverlayFragment.OverlayBundleKeys.OverlayActionType.toString(), MainOverlayFragment.OverlayActionTypes.CloseDialog.toString());

                        //Add the callback method and action type to the action data if necessary
                        if (callback != null && !callback.isEmpty())
                        {
                            actionData.putString(MainOverlayFragment.OverlayBundleKeys.Callback.toString(), callback);
                            // The value is the name of the PositiveButtonText key, used as a
                            // marker telling the controller which button triggered the callback.
                            actionData.putString(MainOverlayFragment.OverlayBundleKeys.CallbackType.toString(), MainOverlayFragment.OverlayBundleKeys.PositiveButtonText.toString());
                        }

                        //Add the close method to the action data if necessary
                        if (close != null && !close.isEmpty())
                            actionData.putString(MainOverlayFragment.OverlayBundleKeys.Close.toString(), close);

                        // The fragment never closes itself: every click only asks the controller
                        // to close the dialog through the CloseDialog action.
                        parentController.onUserActionExecuted(IOnUserAction.UserActionType.UserClick, actionData);
                    }
                }
            });
        }

        //Manage the presence or absence of a negative button (using the same logic as the positive button)
        if (negativeButtonText == null || negativeButtonText.isEmpty())
        {
            //Hide the button
            btnNegative.setVisibility(View.GONE);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)btnPositive.getLayoutParams();
            RelativeLayout.LayoutParams newLayoutParams = new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height);
            newLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            btnPositive.setLayoutParams(newLayoutParams);
        }
        else
        {
            btnNegative.setText(negativeButtonText);
            btnNegative.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    IOnUserAction parentController = DialogMessageFragment.this.mParentController.get();
                    if (parentController != null)
                    {
                        Bundle actionData = new Bundle();
                        actionData.putString(MainOverlayFragment.OverlayBundleKeys.OverlayActionType.toString(), MainOverlayFragment.OverlayActionTypes.CloseDialog.toString());

                        if (callback != null && !callback.isEmpty())
                        {
                            actionData.putString(MainOverlayFragment.OverlayBundleKeys.Callback.toString(), callback);
                            // Marks the callback as coming from the negative button.
                            actionData.putString(MainOverlayFragment.OverlayBundleKeys.CallbackType.toString(), MainOverlayFragment.OverlayBundleKeys.NegativeButtonText.toString());
                        }

                        if (close != null && !close.isEmpty())
                            actionData.putString(MainOverlayFragment.OverlayBundleKeys.Close.toString(), close);

                        parentController.onUserActionExecuted(IOnUserAction.UserActionType.UserClick, actionData);
                    }
                }
            });
        }

        //Configure the behavior of the close button listener
        parentView.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                IOnUserAction parentController = DialogMessageFragment.this.mParentController.get();
                if (parentController != null)
                {
                    Bundle actionData = new Bundle();
                    actionData.putString(MainOverlayFragment.OverlayBundleKeys.OverlayActionType.toString(), MainOverlayFragment.OverlayActionTypes.CloseDialog.toString());

                    if (callback != null && !callback.isEmpty())
                    {
                        actionData.putString(MainOverlayFragment.OverlayBundleKeys.Callback.toString(), callback);
                        // The close button reports the same NegativeButtonText marker as the
                        // negative button, so the controller sees both clicks alike.
                        actionData.putString(MainOverlayFragment.OverlayBundleKeys.CallbackType.toString(), MainOverlayFragment.OverlayBundleKeys.NegativeButtonText.toString());
                    }

                    if (close != null && !close.isEmpty())
                        actionData.putString(MainOverlayFragment.OverlayBundleKeys.Close.toString(), close);

                    parentController.onUserActionExecuted(IOnUserAction.UserActionType.UserClick, actionData);
                }
            }
        });
        return parentView;
    }
}
