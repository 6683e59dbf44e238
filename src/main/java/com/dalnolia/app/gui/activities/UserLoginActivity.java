/*
 * Shows the login screen: a list of users read from the local store, where tapping a licensed user
 * opens a password dialog that logs that user in. If the store has no users when the screen is
 * created, a blocking progress dialog is shown and the user list is fetched with a REST POST.
 * onAsyncTaskBackgroundPostProcessing imports the response into the store, and onAsyncTaskFinished
 * then reloads the list from the store. The list instance mUserDataSource is shared by reference
 * with the adapter. mRowId and mUserName carry the tapped user from the row click into the
 * password dialog's callbacks.
 */
package com.dalnolia.app.gui.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.broadcasts.ISyncDataTaskObserver;
import com.dalnolia.app.broadcasts.SyncDataTaskBroadcastReceiver;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.common.SmartToken;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.LicenseInfoOp;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.UserOp;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentResult;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentSize;
import com.dalnolia.app.gui.dialogs.DialogFragmentListener;
import com.dalnolia.app.gui.dialogs.HelpDialogFragmentListener;
import com.dalnolia.app.gui.fragments.DialogEditTextFragment;
import com.dalnolia.app.gui.fragments.MainBarFragment;
import com.dalnolia.app.gui.fragments.MainOverlayFragment;
import com.dalnolia.app.gui.interfaces.IFragmentController;
import com.dalnolia.app.gui.interfaces.IOnUserAction;
import com.dalnolia.app.messages.MASendDAO;
import com.dalnolia.app.tasks.IAsyncTaskObserver;
import com.dalnolia.app.tasks.MASendAsyncTask;
import com.dalnolia.app.tasks.SimonRestAsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the observer for the REST task and the sync broadcasts, as the row-click listener for
 * the adapter, and as the controller for the main bar fragment.
 */
public class UserLoginActivity extends AppCompatActivity implements IAsyncTaskObserver, IOnUserAction, ISyncDataTaskObserver, IFragmentController {

    /**
     * Overlay made visible only by showLoadingScreen after a correct password, and never hidden
     * again here, so it blocks the UI until finish() takes effect.
     */
    private View mLoadingScreen = null;

    private RecyclerView mRecyclerView;
    private UserLoginAdapter mAdapter;

    private SyncDataTaskBroadcastReceiver mSyncDataReceiver = null;

    /**
     * Set when a row is selected and read later by the password dialog's dismiss callback, so that
     * callback sees the field's value at dismissal time.
     */
    private long mRowId;
    private String mUserName;

    /**
     * The same list object is handed to the adapter, so loadDataSource clears and refills it in
     * place; assigning a new list to this field would leave the adapter showing the old one.
     */
    private final List<RowIdOp.RowData> mUserDataSource = new ArrayList<>();

    /**
     * Created only on the first-run path in onCreate, and dismissed on task success, task failure
     * or destroy.
     */
    ProgressDialog mLoadingDialog = null;

    /**
     * Set in onDestroy so that async callbacks arriving after the activity is gone skip dismissing
     * dialogs and showing fragments.
     */
    private boolean mDestroyed = false;

    /**
     * Supplies the main bar's help with a translated title and exactly one translated video link.
     */
    private HelpDialogFragmentListener mHelpDialogListener = new HelpDialogFragmentListener() {
        @Override
        public String getYoutubeTitle() {
            return AppPreferences.getTranslation(R.string.App_MainBarUserLoginSettings_HelpLabel);
        }

        @Override
        public String[] getYoutubeLinks() {
            return new String[]{AppPreferences.getTranslation(R.string.App_MainBarUserLoginSettings_Youtube)};
        }
    };

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_userlogin_activity);

        mLoadingScreen = findViewById(R.id.app_loading_screen);
        // The indeterminate drawable is tinted with the dark primary color by multiplying its
        // pixels, and the null check covers layouts without this bar.
        final ProgressBar progressBar = (ProgressBar) mLoadingScreen.findViewById(R.id.app_loading_screen_progress_bar);
        if (progressBar != null) {
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.appColorPrimaryDark), PorterDuff.Mode.MULTIPLY);
        }

        // Set the appropriate fragment
        final FragmentManager manager = getSupportFragmentManager();
        final FragmentTransaction transaction = manager.beginTransaction();

        // Passes this activity as the controller; onFragmentRequest reacts only to NavigationBack.
        transaction.replace(R.id.actionBarFrame, MainBarFragment.newInstance(AppPreferences.getTranslation(R.string.App_Login_Title), this, false, false, mHelpDialogListener));
        transaction.replace(R.id.app_main_overlay_container, MainOverlayFragment.newInstance(this));

        transaction.commit();

        // Only created here; it is registered in onResume and unregistered in onPause, and again
        // in onDestroy.
        mSyncDataReceiver = new SyncDataTaskBroadcastReceiver(this);

        mRecyclerView = (RecyclerView) findViewById(R.id.loginUserList);
        mAdapter = new UserLoginAdapter(mUserDataSource);
        mAdapter.setUserActionListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);

        // Must run before the size check below, because the choice between first-run setup and
        // normal login depends on what the store holds.
        loadDataSource();

        // An empty store means no users have ever been imported, so access is blocked with a
        // non-cancelable progress dialog until the REST task reports back.
        if (mUserDataSource.size() == 0) {
            // if we have no user, then it is the initial setup, so block access
            mLoadingDialog = ProgressDialog.show(this, AppPreferences.getTranslation(R.string.App_Startup_InitialSetup_DialogTitle), AppPreferences.getTranslation(R.string.App_Startup_InitialSetup_DialogText), true, false);
            mLoadingDialog.setCancelable(false);
            mLoadingDialog.closeOptionsMenu();
            mLoadingDialog.setIcon(R.drawable.ma_header_logo_icon96x96);
            mLoadingDialog.show();

            // The result arrives through onAsyncTaskBackgroundPostProcessing, then
            // onAsyncTaskFinished or onAsyncTaskFailed.
            startLoadUsersAsyncTask();
        } else {
            // With users present, the list scrolls to the last logged-in user.
            final long rowId = AppPreferences.getLoggedInUserId();

            // An id of zero or below means nobody has been saved, so the list stays at the top.
            if (rowId <= 0) return;

            // Linear search by row id; for example, a saved id of 42 found at index 3 scrolls to
            // position 3, and an id not in the list leaves the scroll unchanged.
            for (int i = 0; i < mUserDataSource.size(); i++) {
                if (mUserDataSource.get(i).getRowId() == rowId) {
                    mRecyclerView.scrollToPosition(i);
                    break;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registration follows the visible lifecycle, so sync broadcasts sent while paused do not
        // refresh this list.
        if (mSyncDataReceiver != null) mSyncDataReceiver.registerReceiver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mSyncDataReceiver != null) mSyncDataReceiver.unregisterReceiver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mDestroyed = true;
        // Dismissing here keeps the dialog's window from outliving the destroyed activity.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) mLoadingDialog.dismiss();

        if (mSyncDataReceiver != null) mSyncDataReceiver.unregisterReceiver(this);
    }

    private void startLoadUsersAsyncTask() {
        // Sends no body and registers this activity as the observer of the task.
        SimonRestAsyncTask.executePOST("/user/list", null, this);
    }

    private void notifyLoadUsersAsyncTaskFailed() {
        // Shows the first-run failure dialog with Retry and Close buttons; either exiting path
        // sets AppContext.goToExit before finishing.
        DialogAlertFragment dialogAlertFragment = DialogAlertFragment.newInstance(DialogAlertFragmentSize.Small, new DialogFragmentListener() {
            @Override
            public void onDialogViewCreated(DialogFragment dialogFragment) {
                final DialogAlertFragment alertFragment = (DialogAlertFragment) dialogFragment;

                alertFragment.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_Startup_InitialSetup_DialogTitle));

                String message = AppPreferences.getTranslation(R.string.App_Startup_InitialSetup_FailedText) + " " + AppPreferences.getTranslation(R.string.App_Startup_InitialSetup_RetryText);
                alertFragment.getDialogMessage().setText(message);

                alertFragment.getCustomDialogLayout().setVisibility(View.GONE);
                alertFragment.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_Startup_DialogButtonRetry));
                alertFragment.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_Startup_DialogButtonClose));
            }

            @Override
            public boolean onDismissDialogFragment(DialogFragment dialogFragment, Bundle bundle) {
                // A missing bundle or a missing result key means the dialog closed without a
                // button press, which is handled like Close.
                if (bundle == null || bundle.containsKey(DialogAlertFragmentResult.getBundleKey()) == false) {
                    // if we don't want the user to Login, then we set it to exit
                    AppContext.goToExit = true;
                    UserLoginActivity.this.finish();
                    return true;
                }

                final DialogAlertFragmentResult value = DialogAlertFragmentResult.valueOf(bundle.getString(DialogAlertFragmentResult.getBundleKey(), DialogAlertFragmentResult.Unknown.name()));

                // Retry restarts the request but does not re-show the progress dialog.
                if (value == DialogAlertFragmentResult.Positive) {
                    // try to load the user list again
                    startLoadUsersAsyncTask();
                    return true;
                }

                // Every other result, including Negative and Unknown, exits.
                AppContext.goToExit = true;
                UserLoginActivity.this.finish();
                return true;
            }
        });

        dialogAlertFragment.show(getSupportFragmentManager(), DialogAlertFragment.class.getName());
    }

    ////////////////////////
    ///// DATA SOURCE //////
    ////////////////////////
    private void loadDataSource() {
        // Clearing first makes repeated calls replace the contents rather than append, and a null
        // or empty result leaves the list empty.
        mUserDataSource.clear();

        final List<RowIdOp.RowData> list = UserOp.getRowIdListWithAdmin();
        if (list == null || list.size() <= 0) return;

        mUserDataSource.addAll(list);
    }

    //////////////////////////////
    //// ISyncDataTaskObserver ////
    //////////////////////////////
    @Override
    public void onSyncDataReceived(String serviceName) {
        // A license change only needs a rebind, because each bind re-checks the license; a user
        // change reloads the list first. Other service names are ignored.
        if (serviceName.equalsIgnoreCase("LicenseInfo")) {
            mAdapter.notifyDataSetChanged();
        } else if (serviceName.equalsIgnoreCase("User")) {
            loadDataSource();
            mAdapter.notifyDataSetChanged();
        }
    }

    /////////////////////////////////
    //// IAsyncTaskObserver ////
    /////////////////////////////////
    @Override
    public void onAsyncTaskProgress(String taskName, String message) {
    }

    @Override
    public void onAsyncTaskFailed(String taskName, String message) {
        // All failures are treated as a failed user-list load, whatever the task name.
        if (mDestroyed) return;

        if (mLoadingDialog != null && mLoadingDialog.isShowing()) mLoadingDialog.dismiss();

        notifyLoadUsersAsyncTaskFailed();
    }

    @Override
    public void onAsyncTaskFinished(String taskName, Object... data) {
        if (mDestroyed) return;

        if (mLoadingDialog != null && mLoadingDialog.isShowing()) mLoadingDialog.dismiss();

        // A successful request that still leaves the store empty is treated like a failure, so the
        // user gets the retry or close choice.
        loadDataSource();

        if (mUserDataSource.size() > 0) {
            mAdapter.notifyDataSetChanged();
        } else {
            notifyLoadUsersAsyncTaskFailed();
        }
    }

    @Override
    public void onAsyncTaskBackgroundPostProcessing(String taskName, Object... data) {
        try {
            // Expects a JSONObject in data[0] holding a "data" array, and passes each element to
            // UserOp.importRestUser. Any exception, such as a bad cast or a missing key, is logged
            // and swallowed. Rows imported before the error stay, and onAsyncTaskFinished decides
            // from what the store then holds.
            if (data == null || data.length == 0) return;

            JSONObject response = (JSONObject) data[0];
            JSONArray userList = response.getJSONArray("data");

            for (int i = 0; i < userList.length(); i++) {
                UserOp.importRestUser(userList.getJSONObject(i));
            }

        } catch (Exception e) {
            LogHelper.LogError("Error reading rest response data.", e);
        }
    }

    //////////////////////////
    //// IOnUserAction ///////
    //////////////////////////
    @Override
    public void onUserActionExecuted(UserActionType action, Bundle params) {

        // A null bundle is ignored for every action type.
        if (params == null) return;

        if (action == UserActionType.RowSelect) {
            // The key is RowSelect's string form, matching the adapter's click listener; a missing
            // key yields 0 and is ignored.
            final long rowId = params.getLong(UserActionType.RowSelect.toString());
            if (rowId == 0) return;

            mRowId = rowId;
            // The row is re-read from the store by id, and a null or mismatched row stops the
            // login.
            final UserOp.RowData row = UserOp.getRow(rowId);
            if (row == null || row.getRowId() != rowId) return;

            // check if the user has license
            final boolean isLicensed = LicenseInfoOp.isLicensed(row.getRowId());

            // An unlicensed user gets a dialog with only a Close button, and no password prompt.
            if (!isLicensed) {
                // inform the user that he has no license
                DialogAlertFragment dialogAlertFragment = DialogAlertFragment.newInstance(DialogAlertFragmentSize.Small, new DialogFragmentListener() {
                    @Override
                    public void onDialogViewCreated(DialogFragment dialogFragment) {

                        final DialogAlertFragment alertFragment = (DialogAlertFragment) dialogFragment;

                        alertFragment.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_Login_NoLicense_Title));
                        alertFragment.getDialogMessage().setText(AppPreferences.getTranslation(R.string.App_Login_NoLicense_Message));
                        alertFragment.getCustomDialogLayout().setVisibility(View.GONE);
                        alertFragment.getDialogPositiveButton().setVisibility(View.GONE);
                        alertFragment.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_Login_ButtonClose));
                    }

                    @Override
                    public boolean onDismissDialogFragment(DialogFragment dialogFragment, Bundle bundle) {
                        return true;
                    }
                });

                dialogAlertFragment.show(getSupportFragmentManager(), DialogAlertFragment.class.getName());

                return;
            }

            mUserName = row.getName();

            // The password dialog hides its standard body and places a DialogEditTextFragment into
            // the custom body as a child fragment.
            DialogAlertFragment dialogAlertFragment = DialogAlertFragment.newInstance(DialogAlertFragmentSize.Small, new DialogFragmentListener() {
                @Override
                public void onDialogViewCreated(DialogFragment dialogFragment) {
                    final DialogAlertFragment alertFragment = (DialogAlertFragment) dialogFragment;

                    alertFragment.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_Login_UserPassword));
                    alertFragment.getDialogBody().setVisibility(View.GONE);
                    alertFragment.getCustomDialogLayout().setBackgroundColor(Color.TRANSPARENT);
                    alertFragment.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_Login_ButtonLogin));
                    alertFragment.getDialogIcon().setImageResource(R.drawable.app_ic_key);
                    alertFragment.getDialogIcon().setVisibility(View.VISIBLE);
                    alertFragment.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_Login_ButtonCancel));

                    // put the password fragment child
                    final FragmentManager manager = alertFragment.getChildFragmentManager();
                    final FragmentTransaction transaction = manager.beginTransaction();
                    final DialogEditTextFragment editTextFragment = DialogEditTextFragment.newInstance(DialogEditTextFragment.EditTextType.Password.toString(), DialogEditTextFragment.EditTextGravity.Center.toString(), mUserName, "", 1);

                    // The fragment is tagged with its class name so the dismiss callback can find
                    // it again with findFragmentByTag.
                    transaction.replace(alertFragment.getCustomDialogBody().getId(), editTextFragment, DialogEditTextFragment.class.getName());

                    transaction.commit();
                }

                @Override
                public boolean onDismissDialogFragment(DialogFragment dialogFragment, Bundle bundle) {
                    // Only a dismissal carrying a Positive result goes on to check the password.
                    if (bundle == null) return true;

                    if (bundle.containsKey(DialogAlertFragmentResult.getBundleKey()) == false) {
                        // we don't do anything because the user didn't click on a button for login or cancel
                        return true;
                    }

                    final DialogAlertFragmentResult value = DialogAlertFragmentResult.valueOf(bundle.getString(DialogAlertFragmentResult.getBundleKey(), DialogAlertFragmentResult.Unknown.name()));

                    if (value != DialogAlertFragmentResult.Positive) {
                        // we don't do anything
                        return true;
                    }

                    final DialogAlertFragment alertFragment = (DialogAlertFragment) dialogFragment;

                    // get the password
                    final DialogEditTextFragment editTextFragment = (DialogEditTextFragment) alertFragment.getChildFragmentManager().findFragmentByTag(DialogEditTextFragment.class.getName());
                    // The entered text is read from the etValue EditText inside the child
                    // fragment's view.
                    final View view = editTextFragment.getDlgTextValue();

                    final EditText etValue = (EditText) view.findViewById(R.id.etValue);
                    final String password = etValue.getText().toString();

                    // The password is checked against mRowId, the user selected by the last row
                    // tap.
                    final boolean isPasswordValid = UserOp.checkPassword(mRowId, password);

                    // A successful login runs in this order: block the UI, save the user id, write
                    // the REST token, set the language, queue a "Logon" message, start the send
                    // task, then finish.
                    if (isPasswordValid == true) {
                        // inhibit the user UI
                        showLoadingScreen();

                        //// save the id
                        AppPreferences.setLoggedInUserId(mRowId);

                        //// save the token for the Simon REST service
                        SmartToken.writeToken(mUserName, password);

                        //// Set the language based on the customer language of the license and the language in the user's row
                        if (AppContext.getLicenseData() != null) {
                            // The following is the customer language, used as default if the user's language isn't set
                            String userLanguage = AppContext.getLicenseData().getCustomerLanguage().toString();
                            // The language starts as the license's customer language, and the
                            // user's own language replaces it when that is non-empty and differs
                            // ignoring case. For example, license "DE" with user "fr" gives "fr",
                            // user "" keeps "DE", and user "de" keeps "DE". Without license data,
                            // the stored language is not touched.
                            UserOp.RowData userRowData = UserOp.getRow(mRowId);
                            if (userRowData != null) {

                                String language = userRowData.getLanguage();

                                if (TextUtils.isEmpty(language) == false) { //Assign the value only if it's not empty
                                    if (!userLanguage.equalsIgnoreCase(language)) {
                                        userLanguage = language;  //Use the Language set for that user
                                    }
                                }
                            }
                            AppPreferences.updateSharedPreferences(AppPreferences.KeyNames.AppLanguage.toString(), userLanguage);
                        }

                        // send the logon register information
                        final Date now = new Date();
                        // One timestamp is used both for the XML text of the message and for the
                        // row that queues it.
                        final String nowText = DateOp.toXmlString(now);
                        //ma_XMLMessage
                        final String info = MASendDAO.composePlanningResultInformationXMLMessage(nowText, "Logon", 0L, 0L, 0L, "");
                        //ma_Send
                        MaSendOp.insertMASendRow(info, now);

                        // Started only after the row is inserted, so the task can pick up the new
                        // "Logon" message.
                        MASendAsyncTask.startMASendAsyncTask();

                        UserLoginActivity.this.finish();
                    } else {
                        // inform the user that the password is invalid
                        DialogAlertFragment dialogAlertFragment = DialogAlertFragment.newInstance(DialogAlertFragmentSize.Small, new DialogFragmentListener() {
                            @Override
                            public void onDialogViewCreated(DialogFragment dialogFragment) {

                                final DialogAlertFragment alertFragment = (DialogAlertFragment) dialogFragment;

                                alertFragment.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_Login_UserPassword));
                                alertFragment.getDialogMessage().setText(AppPreferences.getTranslation(R.string.App_Login_InvalidPassword));
                                alertFragment.getCustomDialogLayout().setVisibility(View.GONE);
                                alertFragment.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_Login_ButtonClose));
                                alertFragment.getDialogNegativeButton().setVisibility(View.GONE);
                            }

                            @Override
                            public boolean onDismissDialogFragment(DialogFragment dialogFragment, Bundle bundle) {
                                return true;
                            }
                        });

                        dialogAlertFragment.show(getSupportFragmentManager(), DialogAlertFragment.class.getName());
                    }

                    return true;
                }
            });

            dialogAlertFragment.show(getSupportFragmentManager(), DialogAlertFragment.class.getSimpleName());

        } else if (action == UserActionType.UserClick) {

        }
    }

    //////////////////////////////////
    /// IFragmentController methods ///
    //////////////////////////////////
    @Override
    public void onFragmentRequest(Fragment fragment, RequestType request, Bundle params) {
        // Only NavigationBack is handled, and it closes the screen; every other request is
        // ignored.
        if (request == RequestType.NavigationBack) {
            finish();
        }
    }

    /////////////////////
    //// UI methods /////
    /////////////////////
    public void showLoadingScreen() {
        mLoadingScreen.setVisibility(View.VISIBLE);
    }

    ////////////////////////////
    //// List Adapter Code ////
    ////////////////////////////
    private static class UserLoginAdapter extends RecyclerView.Adapter<UserLoginRowHolder> {
        private List<RowIdOp.RowData> mAdapterDataSource;
        /**
         * Starts empty so get() returns null until setUserActionListener is called, and the weak
         * reference keeps the adapter from holding the activity alive.
         */
        private WeakReference<IOnUserAction> mWeakUserActionListener = new WeakReference<>(null);

        /**
         * Both colors are resolved once from the application context and alternate by position.
         */
        private int mColorRow;
        private int mColorRowAlt;


        public UserLoginAdapter(List<RowIdOp.RowData> dataSource) {
            mAdapterDataSource = dataSource;
            // Stable ids come from getItemId, which returns the user's row id.
            setHasStableIds(true);

            final Context context = AppContext.getContext();

            mColorRow = context.getResources().getColor(R.color.appColorListRow);
            mColorRowAlt = context.getResources().getColor(R.color.appColorListRowAlt);
        }

        public void setUserActionListener(IOnUserAction listener) {
            mWeakUserActionListener = new WeakReference<>(listener);
        }

        @Override
        @NonNull
        public UserLoginRowHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_userlogin_row, parent, false);
            // Holds 0 until the first bind stores a real row id.
            view.setTag(Long.valueOf(0));

            return new UserLoginRowHolder(view);
        }


        @Override
        public void onBindViewHolder(@NonNull final UserLoginRowHolder holder, final int position) {
            // The row id is kept in the view's tag, so the click listener reads whichever row the
            // view is bound to at click time.
            final long rowId = mAdapterDataSource.get(position).getRowId();

            // NOTE: if you need to reload the row based on it's id
            holder.itemView.setTag(Long.valueOf(rowId));
            // Even positions get mColorRow and odd ones mColorRowAlt; for example, positions 0 and
            // 2 share one color and position 1 gets the other.
            holder.itemView.setBackgroundColor(position % 2 == 0 ? mColorRow : mColorRowAlt);

            // A click listener is attached only if a listener is set at bind time; this activity
            // sets it right after creating the adapter, before any binding.
            if (mWeakUserActionListener.get() != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A view still tagged with 0 sends a row id that onUserActionExecuted
                        // ignores.
                        final long rowId = (long) v.getTag();
                        final IOnUserAction listener = mWeakUserActionListener.get();

                        if (listener != null) {
                            final Bundle data = new Bundle();
                            data.putLong(UserActionType.RowSelect.toString(), rowId);

                            listener.onUserActionExecuted(UserActionType.RowSelect, data);
                        }
                    }
                });
            }

            // Each bind reads the full row from the store; the list entry supplies only the id.
            final UserOp.RowData row = UserOp.getRow(rowId);

            holder.textUserName.setText(row.getName());

            holder.imageUser.setImageBitmap(row.getPicture());

            // The BackOffice match ignores case, and every other type shows the mobile icon.
            if (row.getType().equalsIgnoreCase(UserOp.UserType.BackOffice.toString())) {
                holder.imageUserType.setImageResource(R.drawable.app_user_backoffice);
            } else {
                holder.imageUserType.setImageResource(R.drawable.app_user_mobile);
            }

            // check if the user has license
            boolean hasValidLicense = LicenseInfoOp.isLicensed(rowId);

            if (hasValidLicense) {
                holder.imageActive.setImageResource(R.drawable.app_license_ok);
            } else {
                holder.imageActive.setImageResource(R.drawable.app_license_not_ok);
            }

        }


        @Override
        public int getItemCount() {
            return mAdapterDataSource.size();
        }

        @Override
        public long getItemId(int position) {
            return mAdapterDataSource.get(position).getRowId();
        }

    }

    /**
     * Caches the four child views of a row layout so binding does not look them up again.
     */
    private static class UserLoginRowHolder extends RecyclerView.ViewHolder {
        public ImageView imageUser;
        public ImageView imageUserType;
        public ImageView imageActive;
        public TextView textUserName;

        private long mDisplayedRowId = 0;


        public UserLoginRowHolder(final View itemView) {
            super(itemView);

            imageUser = (ImageView) itemView.findViewById(R.id.loginUserImg);
            imageActive = (ImageView) itemView.findViewById(R.id.loginUserActiveImg);
            imageUserType = (ImageView) itemView.findViewById(R.id.loginUserTypeImg);
            textUserName = (TextView) itemView.findViewById(R.id.loginUserName);

        }
    }
}
