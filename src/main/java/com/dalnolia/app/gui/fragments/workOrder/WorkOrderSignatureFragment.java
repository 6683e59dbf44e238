/*
 * A work order screen block that collects a customer signature or the reason none was given, and
 * sends it to a parent controller when asked. A radio group switches between a drawing pad and
 * fields for the non-signer. An overlay blocks the pad until the open button is pressed, and save
 * or focus on the signer name locks it again. The inner drawing view paints strokes into a bitmap
 * and publishes it through mLatestSignature and mDrawHappened, and notifyChild reads both. The
 * block also asks the parent to hide it when an argument or runtime setting says so, and re-checks
 * that setting on sync broadcasts between onResume and onPause.
 */
package com.dalnolia.app.gui.fragments.workOrder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.broadcasts.ISyncDataTaskObserver;
import com.dalnolia.app.broadcasts.SyncDataTaskBroadcastReceiver;
import com.dalnolia.app.dao.RuntimeSettingOp;
import com.dalnolia.app.gui.dialogs.DialogHelpFragment;
import com.dalnolia.app.gui.dialogs.HelpDialogFragmentListener;
import com.dalnolia.app.gui.fragments.workOrder.interfaces.IOnWorkOrderAction;

import java.io.Serializable;
import java.lang.ref.WeakReference;

public class WorkOrderSignatureFragment extends Fragment
    implements IOnWorkOrderAction, ISyncDataTaskObserver {
  private static final String ARG_PLANNING_ID = "planningId";
  private static final String ARG_HIDE_SIGNATURE = "hideSignature";

  private Paint mPaint;
  /**
   * Set false by newInstance, true on any touch down in the pad, and false again by
   * eraseSignature; it stays null after the no-arg constructor alone, which notifyChild treats as
   * nothing drawn.
   */
  private Boolean mDrawHappened;
  /**
   * True only after this fragment has sent HideBlock to a parent that was still reachable;
   * onSyncDataReceived compares it with the runtime setting to decide whether to toggle.
   */
  private boolean mHidden;
  private SyncDataTaskBroadcastReceiver mSyncDataReceiver = null;
  /**
   * Written by CustomDrawView.onDraw on every frame and cleared by eraseSignature. onCreateView
   * hands it to a new pad so a drawing survives view recreation, and the pad skips recycling it
   * when detached.
   */
  private Bitmap mLatestSignature;

  /**
   * Focusing the signer name field locks the pad, so typing and scrolling there cannot add
   * strokes.
   */
  private View.OnFocusChangeListener mFocusChangeListener = new View.OnFocusChangeListener() {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      if (hasFocus) {
        saveSignature();
      }
    }
  };
  private RadioGroup.OnCheckedChangeListener mRadioGroupListener = new RadioGroup.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)  {
      // getView() is non-null here because the listener is only attached to a view this fragment
      // inflated.
      LinearLayout llSignature = (LinearLayout) getView().findViewById(R.id.llSignature);
      LinearLayout llNoSignature = (LinearLayout) getView().findViewById(R.id.llNoSignature);
      switch (checkedId) {
        case R.id.rbSign:
          saveSignature();  // just to be sure
          llSignature.setVisibility(View.VISIBLE);
          llNoSignature.setVisibility(View.GONE);
          break;

        case R.id.rbNoSign:
          // Erasing also clears mDrawHappened and mLatestSignature, so switching back to sign
          // starts from an empty pad.
          eraseSignature(); // just to be sure
          llSignature.setVisibility(View.GONE);
          llNoSignature.setVisibility(View.VISIBLE);
          break;
      }
    }
  };

  private View.OnClickListener mEraseSignatureClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      eraseSignature();
    }
  };
  private View.OnClickListener mSaveSignatureClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      saveSignature();
    }
  };
  private View.OnClickListener mOpenSignatureClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      openSignature();
    }
  };
  private View.OnClickListener mSettingsClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      DialogHelpFragment.newInstance(mHelpDialogListener)
          .show(getChildFragmentManager(), DialogHelpFragment.class.getName());
    }
  };
  private HelpDialogFragmentListener mHelpDialogListener = new HelpDialogFragmentListener() {
    @Override
    public String getYoutubeTitle() {
      return AppPreferences.getTranslation(R.string.App_WorkOrderSignatureSettings_HelpLabel);
    }

    @Override
    public String[] getYoutubeLinks() {
      return new String[]{
          AppPreferences.getTranslation(R.string.App_WorkOrderSignatureSettings_Youtube)
      };
    }
  };

  /**
   * Starts as a reference to null, so get() returns null until newInstance or onAttach sets it;
   * every caller checks for null before notifying.
   */
  WeakReference<IOnWorkOrderAction> mParentController = new WeakReference<IOnWorkOrderAction>(null);

  /**
   * Use this factory method to create a new instance of
   * this fragment using the provided parameters.
   * @return A new instance of fragment WorkOrderSignatureFragment.
   */
  public static WorkOrderSignatureFragment newInstance(long planningId,
                                                       boolean hideSignature,
                                                       IOnWorkOrderAction parent) {
    WorkOrderSignatureFragment fragment = new WorkOrderSignatureFragment();
    fragment.mParentController = new WeakReference<>(parent);
    fragment.mDrawHappened = false;

    // Reuses the bundle built by the constructor; putLong overwrites the String stored there under
    // the planning id key.
    Bundle args = fragment.getArguments();
    args.putLong(ARG_PLANNING_ID, planningId);
    args.putBoolean(ARG_HIDE_SIGNATURE, hideSignature);
    fragment.setArguments(args);

    return fragment;
  }

  /**
   * Always sets the hide flag to false, so getArguments().get(ARG_HIDE_SIGNATURE) is never null
   * and the Boolean casts elsewhere cannot meet a missing value.
   */
  public WorkOrderSignatureFragment() {
    Bundle args = new Bundle();
    args.putString(ARG_PLANNING_ID, ARG_PLANNING_ID);
    args.putBoolean(ARG_HIDE_SIGNATURE, false);
    setArguments(args);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Only replaces the parent set by newInstance when the host activity itself implements the
    // interface.
    if (context instanceof IOnWorkOrderAction) {
      mParentController = new WeakReference<>((IOnWorkOrderAction) context);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // A new receiver is made for each view; onResume registers it, and onPause and onDestroyView
    // unregister it.
    mSyncDataReceiver = new SyncDataTaskBroadcastReceiver(this);

    View view = inflater.inflate(R.layout.app_fragment_block_signature,
        container, false);

    TextView title = (TextView)view.findViewById(R.id.title);
    title.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_SignatureTitle));

    Button btnOpenSignArea = (Button)view.findViewById(R.id.btnOpenSignArea);
    btnOpenSignArea.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_SignatureOpenSignAreaButton));

    RadioButton rbSign = (RadioButton)view.findViewById(R.id.rbSign);
    rbSign.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_SignatureRadioButtonSign));

    RadioButton rbNoSign = (RadioButton)view.findViewById(R.id.rbNoSign);
    rbNoSign.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_SignatureRadioButtonNoSign));

    LinearLayout llSignArea = (LinearLayout)view.findViewById(R.id.llSignArea);
    // Passing mLatestSignature lets the new pad draw onto the previous bitmap instead of a blank
    // one.
    llSignArea.addView(new CustomDrawView(getActivity(), mLatestSignature));

    btnOpenSignArea.setOnClickListener(mOpenSignatureClickListener);

    FloatingActionButton fabSave = (FloatingActionButton)view.findViewById(R.id.fabSaveSignature);
    fabSave.setOnClickListener(mSaveSignatureClickListener);

    FloatingActionButton fabErase = (FloatingActionButton)view.findViewById(R.id.fabEraseSignature);
    fabErase.setOnClickListener(mEraseSignatureClickListener);

    RadioGroup rgSignature = (RadioGroup)view.findViewById(R.id.rgSignature);
    rgSignature.setOnCheckedChangeListener(mRadioGroupListener);

    ImageView settings = (ImageView) view.findViewById(R.id.settings_icon);
    settings.setOnClickListener(mSettingsClickListener);

    TextView tvNameOfSigner = (TextView)view.findViewById(R.id.tvNameOfSigner);
    tvNameOfSigner.setText(
        AppPreferences.getTranslation(R.string.App_WorkOrderFragment_SignatureNameOfSigner));
    EditText etNameOfSigner = (EditText)view.findViewById(R.id.etNameOfSigner);
    etNameOfSigner.setOnFocusChangeListener(mFocusChangeListener);

    TextView tvNameOfNotSigner = (TextView)view.findViewById(R.id.tvNameOfNotSigner);
    tvNameOfNotSigner.setText(
        AppPreferences.getTranslation(R.string.App_WorkOrderFragment_SignatureNameOfNotSigner));
    TextView tvReasonNoSignature = (TextView)view.findViewById(R.id.tvReasonNoSignature);
    tvReasonNoSignature.setText(
        AppPreferences.getTranslation(R.string.App_WorkOrderFragment_SignatureReasonNoSignature));

    // The same paint draws the live stroke in onDraw and commits finished strokes in touch_up, so
    // it must exist before the pad gets touches.
    mPaint = new Paint();
    mPaint.setAntiAlias(true);
    mPaint.setDither(true);
    mPaint.setColor(0xFF000000);
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setStrokeJoin(Paint.Join.ROUND);
    mPaint.setStrokeCap(Paint.Cap.ROUND);
    mPaint.setStrokeWidth(8);

    Boolean MASuppressAskSignature = RuntimeSettingOp.getYesNoValue(
        RuntimeSettingOp.RuntimeSettingKeys.MASuppressAskSignature, false);
    // Hiding is sent with false in the Boolean slot; mHidden is set only if a parent received it,
    // so a missing parent leaves the block treated as shown.
    if (MASuppressAskSignature || (Boolean) this.getArguments().get(ARG_HIDE_SIGNATURE)) {
      String blockName = this.getResources().getString(R.string.App_WorkOrderSideBar_Signature);
      IOnWorkOrderAction actions = mParentController.get();
      if (actions != null) {
        Bundle bundle = new Bundle();
        bundle.putString(WoBundleKeys.Origin.toString(), blockName);
        bundle.putBoolean(WoBundleKeys.Boolean.toString(), false);

        actions.notifyParent(WoActionType.HideBlock, bundle);
        mHidden = true;
      }
    }

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Safe to dereference because onCreateView, which creates the receiver, runs before onResume.
    mSyncDataReceiver.registerReceiver(getActivity());
  }

  @Override
  public void onPause() {
    super.onPause();

    if (mSyncDataReceiver != null) {
      mSyncDataReceiver.unregisterReceiver(getActivity());
    }
  }

  @Override
  public void onDestroyView() {
    if (mSyncDataReceiver != null) {
      mSyncDataReceiver.unregisterReceiver(getActivity());
    }
    mSyncDataReceiver = null;
    super.onDestroyView();
  }

  /**
   * Reacts only to "RuntimeSetting" sync broadcasts (case-insensitive), and never when the block
   * was hidden by argument. Example: mHidden false and the setting turns on, so it sends Boolean
   * false and mHidden becomes true; when the setting turns off it sends true and mHidden returns
   * to false. If the parent is gone, mHidden stays as is, so the next sync tries again.
   */
  @Override
  public void onSyncDataReceived(String destination) {
    // handle supression of the signatureicon depending on the runtimesetting
    if ((Boolean)this.getArguments().get(ARG_HIDE_SIGNATURE) == false) {
      if ("RuntimeSetting".equalsIgnoreCase(destination)) {
        boolean bShouldBeHidden = RuntimeSettingOp.getYesNoValue(
            RuntimeSettingOp.RuntimeSettingKeys.MASuppressAskSignature, false);
        if (mHidden != bShouldBeHidden) {
          String blockName = this.getResources().getString(R.string.App_WorkOrderSideBar_Signature);
          IOnWorkOrderAction actions = mParentController.get();
          if (actions != null) {
            Bundle bundle = new Bundle();
            bundle.putString(WoBundleKeys.Origin.toString(), blockName);
            bundle.putBoolean(WoBundleKeys.Boolean.toString(), mHidden);
            actions.notifyParent(WoActionType.HideBlock, bundle);

            mHidden = !mHidden;
          }
        }
      }
    }
  }

  /**
   * Answers CheckSignature with CheckSignature and FinishWorkOrder with SaveSignature, and ignores
   * all other actions. It reads the current widget state, so it needs a live view. Empty name or
   * reason fields leave those fields null in the data object.
   */
  @Override
  public void notifyChild(WoActionType action, Bundle notifyBundle) {
    if (action == WoActionType.CheckSignature || action == WoActionType.FinishWorkOrder) {
      WoActionType actionToDo = WoActionType.SaveSignature;
      if (action == WoActionType.CheckSignature) {
        actionToDo = WoActionType.CheckSignature;
      }

      IOnWorkOrderAction actions = mParentController.get();
      if (actions != null) {
        Bundle bundle = new Bundle();
        WorkOrderSignatureDataObject signatureData = new WorkOrderSignatureDataObject();

        RadioButton rbSign = (RadioButton) getView().findViewById(R.id.rbSign);
        signatureData.setSigned(rbSign.isChecked());
        if (rbSign.isChecked()) {
          // Boolean.TRUE.equals treats a null flag as false, so a pad that was never touched sends
          // a null signature even if onDraw has published a blank bitmap.
          if (Boolean.TRUE.equals(mDrawHappened)) {
            signatureData.setSignature(mLatestSignature);
          } else {
            signatureData.setSignature(null);
          }

          EditText etNameOfSigner = (EditText)getView().findViewById(R.id.etNameOfSigner);
          String name = etNameOfSigner.getText().toString();
          if (!name.isEmpty()) {
            signatureData.setSignedBy(name);
          }
        } else {
          EditText etNameOfNotSigner = (EditText)getView().findViewById(R.id.etNameOfNotSigner);
          String name = etNameOfNotSigner.getText().toString();
          if (!name.isEmpty()) {
            signatureData.setSignedBy(name);
          }
          EditText etReasonNoSignature = (EditText)getView().findViewById(R.id.etReasonNoSignature);
          String reason = etReasonNoSignature.getText().toString();
          if (!reason.isEmpty()) {
            signatureData.setRemark(reason);
          }
        }

        // The parent must read the object back under this exact key.
        bundle.putSerializable("WorkOrderSignatureDataObject", signatureData);

        // Tell who is calling us
        String origin = getResources().getString(R.string.App_WorkOrderSideBar_FinishWorkOrder);
        bundle.putString(WoBundleKeys.Origin.toString(), origin);

        actions.notifyParent(actionToDo, bundle);
      }
    }
  }

  @Override
  public void notifyParent(WoActionType action, Bundle notifyBundle) {

  }

  /**
   * Hiding the blocker lets touches reach the pad; the save and erase buttons are shown only while
   * it is open.
   */
  private void openSignature() {
    LinearLayout llBlockSignArea = (LinearLayout)getView().findViewById(R.id.llSignBlocker);
    if (llBlockSignArea != null) {
      llBlockSignArea.setVisibility(View.GONE);
    }

    FloatingActionButton fabSave = (FloatingActionButton) getView().findViewById(R.id.fabSaveSignature);
    if (fabSave != null) {
      fabSave.setVisibility(View.VISIBLE);
    }

    FloatingActionButton fabErase = (FloatingActionButton)getView().findViewById(R.id.fabEraseSignature);
    if (fabErase != null) {
      fabErase.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Only relocks the pad and hides its buttons; the drawing needs no copying because the pad keeps
   * mLatestSignature current.
   */
  private void saveSignature() {
    LinearLayout llBlockSignArea = (LinearLayout)getView().findViewById(R.id.llSignBlocker);
    if (llBlockSignArea != null) {
      llBlockSignArea.setVisibility(View.VISIBLE);
    }

    FloatingActionButton fabSave = (FloatingActionButton)getView().findViewById(R.id.fabSaveSignature);
    if (fabSave != null) {
      fabSave.setVisibility(View.GONE);
    }

    FloatingActionButton fabErase = (FloatingActionButton)getView().findViewById(R.id.fabEraseSignature);
    if (fabErase != null) {
      fabErase.setVisibility(View.GONE);
    }
  }

  /**
   * Replaces the pad with a fresh blank one instead of clearing its bitmap. mLatestSignature is
   * nulled before removal, so the old pad recycles its bitmap when detached.
   */
  private void eraseSignature() {
    LinearLayout llSignArea = (LinearLayout)getView().findViewById(R.id.llSignArea);

    if (llSignArea != null) {
      mDrawHappened = false;
      mLatestSignature = null;
      llSignArea.removeAllViews();
      llSignArea.addView(new CustomDrawView(AppContext.getContext(), null));
    }
  }

  /**
   * Carries the radio choice, the drawn bitmap, the reason for not signing as remark, and the
   * signer's or non-signer's name as signedBy; notifyChild always sets the signed flag.
   */
  public class WorkOrderSignatureDataObject implements Serializable {
    private Boolean mSigned;
    private Bitmap mSignature;
    private String mRemark;
    private String mSignedBy;

    WorkOrderSignatureDataObject() {
    }

    public Boolean isSigned() {
      return mSigned;
    }

    public void setSigned(Boolean signed) {
      this.mSigned = signed;
    }

    public Bitmap getSignature() {
      return mSignature;
    }

    public void setSignature(Bitmap signature) {
      this.mSignature = signature;
    }

    public String getRemark() {
      return mRemark;
    }

    public void setRemark(String remark) {
      this.mRemark = remark;
    }

    public String getSignedBy() {
      return mSignedBy;
    }

    public void setSignedBy(String signedBy) {
      this.mSignedBy = signedBy;
    }

  }

  /**
   * Strokes in progress live in mPath and are drawn on top each frame; on finger up they are
   * painted into mBitmap through mCanvas, which persists them.
   */
  private class CustomDrawView extends View {
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Path mPath;
    private Paint mBitmapPaint;
    private NestedScrollView mMainScrollView;

    /**
     * Sizes a new bitmap from the display: in landscape the height is halved, so 1920x1080 gives
     * 1920x540, while portrait 1080x1920 keeps full height. A bitmap passed in is drawn on
     * directly. The activity must contain the work order scroll view, since onTouchEvent uses it
     * without a null check.
     */
    public CustomDrawView(Context context, Bitmap bitmap) {
      super(context);
      DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      mMainScrollView = (NestedScrollView) getActivity().findViewById(
          R.id.fragment_work_order_scrollview);

      int width = metrics.widthPixels;
      int height = metrics.heightPixels;

      if (height < width) {
        height = height/2;
      }
      setBackgroundColor(0xFFFFFFFF);
      if (bitmap != null) {
        mBitmap = bitmap;
      } else {
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      }
      mCanvas = new Canvas(mBitmap);
      mPath = new Path();
      mBitmapPaint = new Paint(Paint.DITHER_FLAG);
    }

    /**
     * Fits the bitmap to the view's real size. createScaledBitmap can return the same object when
     * the size already matches; only a different old bitmap is recycled, after which the canvas,
     * path and paint are rebuilt on the new one.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);

      if (mBitmap == null) {
        try {
          mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        Bitmap tmpBitmap = mBitmap;
        mBitmap = Bitmap.createScaledBitmap(tmpBitmap, w, h, false);

        if (tmpBitmap != null && tmpBitmap != mBitmap) {
          mCanvas = null;
          mPath = null;
          mBitmapPaint = null;

          tmpBitmap.recycle();
        }
      }

      if (mBitmap != null) {
        mCanvas = new Canvas(mBitmap);
        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
      }
    }

    @Override
    protected void onDraw(Canvas canvas) {
      // The grey fill shows through wherever the transparent bitmap has no strokes. Publishing
      // mBitmap here keeps the fragment pointing at the bitmap this pad is currently drawing on.
      canvas.drawColor(0xFFAAAAAA);
      mLatestSignature = this.mBitmap;
      canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
      canvas.drawPath(mPath, mPaint);
    }

    /**
     * Movement in pixels that must be reached on at least one axis before a point is added.
     */
    private static final float TOUCH_TOLERANCE = 4;

    private float mX, mY;

    private void touch_start(float x, float y) {
      mPath.reset();
      mPath.moveTo(x, y);
      mX = x;
      mY = y;

      // Set on touch down, so even a single tap counts as a drawing for notifyChild.
      mDrawHappened = true;
    }

    private void touch_move(float x, float y) {
      float dx = Math.abs(x - mX);
      float dy = Math.abs(y - mY);

      // Example: from (10,10) a move to (12,13) gives dx 2 and dy 3 and is dropped; a move to
      // (15,10) gives dx 5 and adds a curve.
      if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
        // Using the previous point as control and the midpoint as end smooths the stroke; for
        // (10,10) to (15,10) the curve ends at (12.5,10).
        mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
        mX = x;
        mY = y;
      }
    }

    /**
     * The closing line reaches the last accepted point; resetting the path after committing it to
     * the bitmap keeps onDraw from drawing the stroke twice.
     */
    private void touch_up() {
      mPath.lineTo(mX, mY);
      mCanvas.drawPath(mPath, mPaint);
      mPath.reset();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      float x = event.getX();
      float y = event.getY();

      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          // Stops the scroll view from taking vertical strokes as scrolling; it is allowed to
          // intercept again on finger up.
          mMainScrollView.requestDisallowInterceptTouchEvent(true);
          touch_start(x, y);
          invalidate();
          break;
        case MotionEvent.ACTION_MOVE:
          mMainScrollView.requestDisallowInterceptTouchEvent(true);
          touch_move(x, y);
          invalidate();
          break;
        case MotionEvent.ACTION_UP:
          mMainScrollView.requestDisallowInterceptTouchEvent(false);
          touch_up();
          invalidate();
          break;
      }
      // Returning true keeps move and up events coming to this view after the down.
      return true;
    }

    /**
     * Drops drawing objects and recycles the bitmap unless it is mLatestSignature, which the
     * fragment still holds for the next pad and for notifyChild.
     */
    @Override
    protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      try {
        mPath = null;
        mCanvas = null;
        mBitmapPaint = null;
        if (mBitmap != null && mBitmap != mLatestSignature) {
          mBitmap.recycle();
        }
        mBitmap = null;
      } catch (Exception e) {
        // Nothing to be done
      }
    }
  }
}
