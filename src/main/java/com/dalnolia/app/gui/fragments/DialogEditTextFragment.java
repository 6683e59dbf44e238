/*
 * Reusable dialog body with one EditText. newInstance stores the input type, optional gravity,
 * description, default text and line count in the arguments. onCreateView reads those back and
 * configures the field's input type, line count, gravity and prefilled text. It then focuses the
 * field, and a focus listener shows the soft keyboard. The host reads the entered text through
 * getDlgTextValue, which returns null until onCreateView has run.
 */
package com.dalnolia.app.gui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;

public class DialogEditTextFragment extends Fragment {
    private static final String ARG_TYPE = "type";
    private static final String ARG_GRAVITY = "gravity";
    private static final String ARG_DESCRIPTION = "description";
    private static final String ARG_DEFAULT_VALUE = "defaultValue";
    private static final String ARG_LINE_HEIGHT = "lineHeight";

    /**
     * Assigned in onCreateView and exposed to the host for reading the typed value.
     */
    private EditText mDlgTextValue;

    public TextView getDlgTextValue() {
        return mDlgTextValue;
    }

    /**
     * Gravity gets no default, so without it the field keeps the layout's gravity.
     */
    public DialogEditTextFragment() {
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, EditTextType.Text.toString());
        args.putString(ARG_DESCRIPTION, "");
        args.putString(ARG_DEFAULT_VALUE, "");
        args.putInt(ARG_LINE_HEIGHT, 1);
        setArguments(args);
    }

    /**
     * Null strings and a lineHeight of 0 or less keep the constructor defaults, so
     * newInstance(null, null, null, null, 0) gives a single-line text field.
     */
    public static DialogEditTextFragment newInstance(String type, String gravity, String description, String defaultValue, int lineHeight) {
        DialogEditTextFragment fragment = new DialogEditTextFragment();
        Bundle args = fragment.getArguments();

        if(type != null) {
            args.putString(ARG_TYPE, type);
        }
        if(gravity != null) {
            args.putString(ARG_GRAVITY, gravity);
        }
        if (description != null) {
            args.putString(ARG_DESCRIPTION, description);
        }
        if (defaultValue != null) {
            args.putString(ARG_DEFAULT_VALUE, defaultValue);
        }
        if (lineHeight > 0) {
            args.putInt(ARG_LINE_HEIGHT, lineHeight);
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String description = (String) (getArguments().get(ARG_DESCRIPTION));
        String defaultValue = (String) getArguments().get(ARG_DEFAULT_VALUE);
        // Unboxes the stored Integer, which is always at least 1 after the defaults and the guard
        // in newInstance.
        int lineHeight = (int) getArguments().get(ARG_LINE_HEIGHT);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.app_fragment_edit_text_dialog, container, false);

        mDlgTextValue = (EditText) view.findViewById(R.id.etValue);

        TextView text = (TextView) view.findViewById(R.id.etText);
        // An empty or missing description hides the label instead of showing blank space.
        if (!TextUtils.isEmpty(description)) {
            text.setText(description);
        } else {
            text.setVisibility(View.GONE);
        }

        String type = (String) getArguments().get(ARG_TYPE);
        String gravity = (String) getArguments().get(ARG_GRAVITY);

        // Same view as mDlgTextValue, kept in a final local so the focus listener can use it.
        final EditText et = (EditText) view.findViewById(R.id.etValue);

        // gravity is optional and may be missing from the arguments
        if (EditTextGravity.Top.toString().equals(gravity))
            et.setGravity(Gravity.TOP);
        else if (EditTextGravity.Bottom.toString().equals(gravity))
            et.setGravity(Gravity.BOTTOM);
        else if (EditTextGravity.Center.toString().equals(gravity))
            et.setGravity(Gravity.CENTER_VERTICAL);

        // line height
        if (lineHeight > 1) {
            // Type names that match no enum constant fall through to plain text input.
            if (type.equals(EditTextType.Numeric.toString()))
                et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            else if (type.equals(EditTextType.Password.toString())) {
                // Masks the characters while the input type selects password text.
                et.setTransformationMethod(PasswordTransformationMethod.getInstance());
                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            }
            else
                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

            et.setLines(lineHeight);
        } else {
            if (type.equals(EditTextType.Numeric.toString()))
                et.setInputType(InputType.TYPE_CLASS_NUMBER);
            else if (type.equals(EditTextType.Password.toString())) {
                et.setTransformationMethod(PasswordTransformationMethod.getInstance());
                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            }
            else
                et.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        // Prefills only a non-empty default; otherwise the field starts with the layout's text.
        if (!TextUtils.isEmpty(defaultValue)) {
            et.setText(defaultValue);
        }

        // show the soft keyboard as soon as the field gets focus
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Posting defers the keyboard request until after the current focus event. Any
                    // exception is swallowed, and the keyboard then just stays hidden.
                    et.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                InputMethodManager imm =
                                        (InputMethodManager) AppContext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
                            } catch (Exception ex) {
                                // ignored
                            }
                        }
                    });
                }
            }
        });
        // Requesting focus triggers the listener above, so the keyboard appears without a tap.
        et.requestFocus();

        return view;
    }

    /**
     * The string forms of these constants are the values that newInstance expects for type and
     * gravity.
     */
    public enum EditTextType { Text, Numeric, Password }

    public enum EditTextGravity { Top, Bottom, Center }

}
