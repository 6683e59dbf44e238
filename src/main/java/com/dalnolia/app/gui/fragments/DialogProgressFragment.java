package com.dalnolia.app.gui.fragments;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnolia.R;

/**
 * Class DialogProgressFragment
 * Class used to display a progress bar while processing some actions in the app
 */
public class DialogProgressFragment extends Fragment
{
    private static final String ARG_TOP_MESSAGE = "TopMessage";
    private static final String ARG_SLOW_INTERNET_MESSAGE = "SlowInternetMessage";

    private CountDownTimer countDownTimer;

    /**
     * Class constructor
     */
    public DialogProgressFragment()
    {
        //Initialize the bundle parameters
        Bundle bundle = new Bundle();
        // Only the slow Internet message gets a default; the top message key is absent unless
        // given, so it reads back as null.
        bundle.putString(ARG_SLOW_INTERNET_MESSAGE, "");
        setArguments(bundle);
    }

    /**
     * Function allowing the creation of a new instance of the current class
     * @param topMessage (String) the message displayed in the upper part of the dialog window
     * @param slowInternetMessage (String) - the message displayed after two thirds of the maximum waiting time in order to give the user an indication
     *      that the application is running and the user needs to wait
     * @return (DialogProgressFragment) the newly created instance of this class
     */
    public static DialogProgressFragment newInstance(String topMessage, String slowInternetMessage)
    {
        //Create and save a new instance of this class
        DialogProgressFragment fragment = new DialogProgressFragment();

        //Create and save the function parameters in the bundle
        Bundle dialogArgs = fragment.getArguments();

        if (topMessage != null)
            dialogArgs.putString(ARG_TOP_MESSAGE, topMessage);

        if (slowInternetMessage != null) {
            dialogArgs.putString(ARG_SLOW_INTERNET_MESSAGE, slowInternetMessage);
        }

        //Update the bundle arguments with the new values
        fragment.setArguments(dialogArgs);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //Get the top message parameter
        String topMessage = (String)getArguments().get(ARG_TOP_MESSAGE);

        //Get the slow internet message parameter
        String slowInternetMessage = (String)getArguments().get(ARG_SLOW_INTERNET_MESSAGE);

        //Inflate the fragment layout file
        final View parentView = inflater.inflate(R.layout.app_fragment_progress_dialog, container, false);

        //The slow Internet message will be displayed only if there is one defined and not empty
        if (slowInternetMessage != null && !slowInternetMessage.isEmpty())
        {
            // Only the text is set here; the view is made visible by the timer below. With an
            // empty message the layout's text is kept and is still made visible at that time.
            TextView tvSlowInternetMessage = (TextView)parentView.findViewById(R.id.tvSlowInternetMessage);
            tvSlowInternetMessage.setText(slowInternetMessage);
        }

        //Modify the text of the top message if specified
        if (topMessage != null && !topMessage.isEmpty())
        {
            TextView tvTopMessage = (TextView) parentView.findViewById(R.id.tvTopMessage);
            tvTopMessage.setText(topMessage);
        }

        //Reference the progress bar element and set its maximum
        final int maxValueInSeconds = getResources().getInteger(R.integer.app_pdf_max_seconds);
        final ProgressBar progressBar = (ProgressBar)parentView.findViewById(R.id.pbDialog);
        // The first tick comes at the start (progress 0) and the last about one second before the
        // end, so progress runs from 0 to max - 1. For example, 30 seconds gives ticks 0 to 29 and
        // a maximum of 29, which fills the bar on the last tick.
        progressBar.setMax(maxValueInSeconds - 1);

        //Start the internal countdown timer and update the progress bar every second
        final int maxValueInMilliseconds = maxValueInSeconds * 1000;
        countDownTimer = new CountDownTimer(maxValueInMilliseconds, 1000)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                //Display the slow Internet message after a certain time has passed
                int currentProgress = Math.round((maxValueInMilliseconds - millisUntilFinished) / 1000.0f);
                // Elapsed time is rounded because millisUntilFinished rarely falls on an exact
                // multiple of 1000; for example, 19998 ms left out of 30000 gives 10.
                progressBar.setProgress(currentProgress);

                // Integer arithmetic: 30 seconds gives 20, and 10 seconds gives 3 * 2 = 6. The
                // message is shown only on the tick whose progress equals this exact value.
                if (currentProgress == maxValueInSeconds / 3 * 2)
                {
                    //Make the slow Internet message visible
                    TextView tvSlowInternetMessage = (TextView) parentView.findViewById(R.id.tvSlowInternetMessage);
                    tvSlowInternetMessage.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFinish()
            {
                //Nothing to do when the countdown ends
            }
        }.start();
        return parentView;
    }

    @Override
    public void onDestroyView()
    {
        if (countDownTimer != null)
        {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroyView();
    }
}
