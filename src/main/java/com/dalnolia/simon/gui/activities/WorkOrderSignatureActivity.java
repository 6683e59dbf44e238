/*
 * Lets a customer draw a signature and, once they confirm, queues two outgoing XML messages (a
 * planning result and the signature as a hex-encoded PNG) through MaSendOp, reports the work order
 * finished, and returns to the planning calendar. The inner CustomDrawView does the drawing and
 * shares two things with the activity: the stroke paint mPaint, and the field latestSignature,
 * which each onDraw sets to the view's bitmap and the save handler reads. The Save button starts
 * disabled and the first touch on the view enables it. Erase puts a new blank view in place of the
 * old one and disables Save again. Options menu items change mPaint's color, mask filter or
 * transfer mode for later strokes.
 */
package com.dalnolia.simon.gui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.app.messages.MASendDAO;
import com.dalnolia.gui.asyncTasks.MARestAsyncTask;
import com.dalnolia.gui.services.AutoLogoffService;
import com.dalnolia.simon.gui.dialogs.ColorPickerDialog;
import com.dalnolia.util.CustomAlertDialogBuilder;
import com.dalnolia.app.common.ImageProcessing;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * Implements OnColorChangedListener so that ColorPickerDialog can write the chosen color back into
 * the shared stroke paint.
 */
public class WorkOrderSignatureActivity extends BaseFragmentActivity implements
		ColorPickerDialog.OnColorChangedListener {

	/**
	 * Menu ids count up from Menu.FIRST, so each drawing option in onOptionsItemSelected gets its
	 * own id.
	 */
	private static final int COLOR_MENU_ID = Menu.FIRST;
	private static final int EMBOSS_MENU_ID = Menu.FIRST + 1;
	private static final int BLUR_MENU_ID = Menu.FIRST + 2;
	private static final int ERASE_MENU_ID = Menu.FIRST + 3;
	private static final int SRCATOP_MENU_ID = Menu.FIRST + 4;

	/**
	 * One stroke paint used by every CustomDrawView, both for the live path in onDraw and for the
	 * committed path in touch_up, so a menu change affects every stroke drawn after it.
	 */
	private Paint mPaint;
	/**
	 * Built once and reused, because the Emboss and Blur toggles compare the current mask filter
	 * against these exact instances.
	 */
	private MaskFilter mEmboss;
	private MaskFilter mBlur;

	/**
	 * The planning id comes from the launching intent and the work order id from shared
	 * preferences; both go into the outgoing messages.
	 */
	private long mPlanningId = 0;
	private long mWorkOrderId = 0;
	private static MenuItem planningSelector;

	/**
	 * Set by each onDraw of the current CustomDrawView and read when saving; on a fresh activity
	 * it is null until a view has drawn once.
	 */
	private Bitmap latestSignature;

	/**
	 * Drawing surface: the stroke is built as a Path while the finger moves, drawn live on top of
	 * an offscreen bitmap, and painted into that bitmap on ACTION_UP.
	 */
	private class CustomDrawView extends View {
		private Bitmap mBitmap;
		private Canvas mCanvas;
		private Path mPath;
		private Paint mBitmapPaint;

		private Button saveButton;

		/**
		 * Reuses the given bitmap if there is one, otherwise makes a blank ARGB_8888 bitmap as
		 * wide as the display; when the height is below the width it is halved, so a 1920x1080
		 * display gives 1920x540. The save button is kept so the first touch can enable it.
		 */
		public CustomDrawView(Context c, Button saveButton, Bitmap mBitmap) {
			super(c);
			DisplayMetrics dm = c.getResources().getDisplayMetrics();
			this.saveButton = saveButton;
			int width = dm.widthPixels;
			int height = dm.heightPixels;
			if (height < width) {
				height = height / 2;
			}
			setBackgroundColor(Color.WHITE);
			if (mBitmap != null) {
				this.mBitmap = mBitmap;
			} else {
				this.mBitmap = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);
			}
			mCanvas = new Canvas(this.mBitmap);
			mPath = new Path();
			mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// Fits the bitmap to the laid-out size: it creates one if there is none, otherwise
			// scales the existing drawing to w by h so strokes survive the resize.
			if (mBitmap == null) {
				try {
					mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					Bitmap b = mBitmap;
					mBitmap = Bitmap.createScaledBitmap(mBitmap, w, h, false);
					// The old bitmap is recycled only when scaling produced a different object, so
					// the bitmap still in use is never recycled.
					if (b != null && b != mBitmap) {
						mCanvas = null;
						mPath = null;
						mBitmapPaint = null;
						b.recycle();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Canvas, path and paint are rebuilt on the current bitmap so later strokes go into it
			// and not into the recycled one.
			if (mBitmap != null) {
				mCanvas = new Canvas(mBitmap);
				mPath = new Path();
				mBitmapPaint = new Paint(Paint.DITHER_FLAG);
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The grey fill shows through the transparent parts of the bitmap; the path in
			// progress is drawn on top and reaches the bitmap only in touch_up.
			canvas.drawColor(0xFFAAAAAA);
			// This assignment is how the activity learns which bitmap to save.
			latestSignature = mBitmap;
			canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
			canvas.drawPath(mPath, mPaint);
		}

		private float mX, mY;
		/**
		 * Minimum movement in pixels on either axis before a point is added; smaller jitter is
		 * ignored.
		 */
		private static final float TOUCH_TOLERANCE = 4;

		private void touch_start(float x, float y) {
			mPath.reset();
			mPath.moveTo(x, y);
			mX = x;
			mY = y;
		}

		private void touch_move(float x, float y) {
			float dx = Math.abs(x - mX);
			float dy = Math.abs(y - mY);
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				// Curves toward the midpoint of the old and new points, with the old point as
				// control, to smooth the line; moving from (10,10) to (20,14) adds a quad with
				// control (10,10) that ends at (15,12).
				mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
				mX = x;
				mY = y;
			}
		}

		private void touch_up() {
			// Finishes the stroke at the last accepted point, which may lag the real lift point by
			// less than the tolerance.
			mPath.lineTo(mX, mY);
			// commit the path to our offscreen
			mCanvas.drawPath(mPath, mPaint);
			// kill this so we don't double draw
			mPath.reset();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			// Any touch enables Save, even one that leaves no visible mark.
			saveButton.setEnabled(true);

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touch_start(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				touch_move(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				touch_up();
				invalidate();
				break;
			}
			// Returning true keeps the MOVE and UP events of the gesture coming to this view.
			return true;
		}

		@Override
		protected void onDetachedFromWindow() {
			// Frees the bitmap when the view leaves the window, for example when Erase removes it
			// from the layout.
			super.onDetachedFromWindow();
			try {
				mPath = null;
				mCanvas = null;
				mBitmapPaint = null;
				if (mBitmap != null)
					mBitmap.recycle();
				mBitmap = null;
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void colorChanged(int color) {
		// ColorPickerDialog calls this to change the color of the shared stroke paint.
		mPaint.setColor(color);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signature_screen);
		Bundle dataBundle = getIntent().getExtras();
		// The activity must be started with an extras bundle; if PlanningId is missing, getLong
		// returns 0.
		mPlanningId = dataBundle.getLong("PlanningId");

		SharedPreferences tempPrefernces = AppPreferences.sharedPreferences();
		// The work order id is 0 when nothing is stored under workOrderId.
		mWorkOrderId = tempPrefernces.getLong("workOrderId", 0);

		mActionBar.setTitle(AppPreferences.getTranslation("Workorder"));
		mActionBar.setSubtitle(AppPreferences
				.getTranslation("Customer signs to confirm the work finished"));
		mActionBar.setDisplayHomeAsUpEnabled(true);

		LinearLayout signaturelayout = (LinearLayout) WorkOrderSignatureActivity.this
				.findViewById(R.id.signatureLayoutAll);
		signaturelayout.setVisibility(View.VISIBLE);

		signaturelayout = (LinearLayout) WorkOrderSignatureActivity.this
				.findViewById(R.id.signatureLayoutAll);
		Button tempButton = (Button) WorkOrderSignatureActivity.this
				.findViewById(R.id.saveSignature);
		// latestSignature is still null here on a new instance, so the view starts with a blank
		// bitmap.
		signaturelayout.addView(new CustomDrawView(
				WorkOrderSignatureActivity.this, tempButton, latestSignature));

		tempButton = (Button) WorkOrderSignatureActivity.this
				.findViewById(R.id.showWorkorder);
		tempButton.setOnClickListener(mWorkorderListener);
		tempButton.setText(AppPreferences.getTranslation("Show Workorder"));

		tempButton = (Button) WorkOrderSignatureActivity.this
				.findViewById(R.id.eraseSignature);
		tempButton.setOnClickListener(mEraseListener);
		tempButton.setText(AppPreferences.getTranslation("Erase"));

		tempButton = (Button) WorkOrderSignatureActivity.this
				.findViewById(R.id.saveSignature);
		tempButton.setOnClickListener(mSaveListener);
		// Save stays disabled until the first touch on the view enables it.
		if (latestSignature == null) {
			tempButton.setEnabled(false);
		}
		tempButton.setText(AppPreferences.getTranslation("Save"));

		// Default pen: opaque black with round joins and caps and an 8 px stroke.
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(0xFF000000);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(8);

		// Light direction (1,1,1), ambient 0.4, specular 6 and blur radius 3.5.
		mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6, 3.5f);

		mBlur = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);

	}

	private OnClickListener mWorkorderListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			String myLocalIp = AppPreferences.getLocalIpAddress();
			// The work order is requested only when a local IP is reported; with none, or with
			// "Unavailable", a warning is shown instead.
			if (myLocalIp == null || myLocalIp.equals("Unavailable")) {
				// show MESSAGE
				CustomAlertDialogBuilder reportWorkOrderFinishedDialogBuilder = new CustomAlertDialogBuilder(
						mActivity);
				reportWorkOrderFinishedDialogBuilder
						.setMessage(AppPreferences
								.getTranslation("Unable to show Work Order, you don't have an internet connection."));
				reportWorkOrderFinishedDialogBuilder.setTitle(AppPreferences
						.getTranslation("Warning"));
				reportWorkOrderFinishedDialogBuilder.setNegativeButton(
						AppPreferences.getTranslation("Close"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
				reportWorkOrderFinishedDialogBuilder.show();
			} else {
				MARestAsyncTask workOrderAsync = new MARestAsyncTask(
						Long.toString(mWorkOrderId),
						MARestAsyncTask.Action.WORKORDERDIGITALPRESENTATION,
						mActivity);
				workOrderAsync.execute();
			}
		}
	};

	private OnClickListener mSaveListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Asks for confirmation. Yes queues both messages, reports the work order finished and
			// opens the calendar. No opens the calendar without saving anything.
			CustomAlertDialogBuilder reportWorkOrderFinishedDialogBuilder = new CustomAlertDialogBuilder(
					mActivity);
			reportWorkOrderFinishedDialogBuilder
					.setMessage(AppPreferences
							.getTranslation("Report Workorder finished with the entered signature?"));
			reportWorkOrderFinishedDialogBuilder.setTitle(AppPreferences
					.getTranslation("Confirm"));
			reportWorkOrderFinishedDialogBuilder.setPositiveButton(
					AppPreferences.getTranslation("Yes"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							Date saveDate = new java.util.Date();
							String tempXMLTime = DateOp.toXmlString(saveDate);

							String tempRemarks = "";

							// The first queued message is a CustomerSignsWorkOrder planning result
							// with the current XML time, empty remarks and 0 between the work
							// order and planning ids.
							String xmlMessage = MASendDAO
									.composePlanningResultInformationXMLMessage(
											tempXMLTime,
											"CustomerSignsWorkOrder",
											mWorkOrderId, 0, mPlanningId,
											tempRemarks);

							MaSendOp.insertMASendRow(xmlMessage, saveDate);

							// HexBinary sending of signature
							Bitmap tempImage = latestSignature;
							// If getHexString throws, the signature message is sent with this
							// value as it is.
							String hexImageCode = "0x";
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							// PNG is lossless, so the quality argument of 100 does not change the
							// output.
							tempImage.compress(
									Bitmap.CompressFormat.PNG /* FileType */,
									100 /* Ratio */, bos);
							byte[] image = bos.toByteArray();
							try {
								bos.close();
							} catch (Exception e) {

							}
							try {
								hexImageCode = ImageProcessing
										.getHexString(image);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}

							// A fresh timestamp, so the signature message is stamped no earlier
							// than the planning result message.
							saveDate = new java.util.Date();
							xmlMessage = MASendDAO.composeSignatureXMLMessage(
									DateOp.toXmlString(saveDate), mWorkOrderId, hexImageCode);
							MaSendOp.insertMASendRow(xmlMessage, saveDate);

							// report that the work order is finished
							WorkOrderFinishedActivity
									.ReportWorkOrderFinished(
											"WorkOrderReportedFinished",
											"CustomerHasSignedTheWorkOrder");
							dialog.cancel();

							// If a calendar activity is already in the task,
							// FLAG_ACTIVITY_CLEAR_TOP returns to it and finishes the activities
							// above it, including this one.
							Intent planningCalendarIntent = new Intent(
									AppContext.getContext(),
									PlanningCalendarActivity.class);
							planningCalendarIntent
									.putExtra("ReadOnly", false);
							planningCalendarIntent
									.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							mActivity.startActivity(planningCalendarIntent);
						}
					});
			reportWorkOrderFinishedDialogBuilder.setNegativeButton(
					AppPreferences.getTranslation("No"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							// Declining leaves the screen the same way as confirming, but nothing
							// is queued or reported.
							Intent planningCalendarIntent = new Intent(
									AppContext.getContext(),
									PlanningCalendarActivity.class);
							planningCalendarIntent
									.putExtra("ReadOnly", false);
							planningCalendarIntent
									.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							mActivity.startActivity(planningCalendarIntent);
						}
					});
			reportWorkOrderFinishedDialogBuilder.show();
		}
	};

	private OnClickListener mEraseListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			LinearLayout signaturelayout = (LinearLayout) WorkOrderSignatureActivity.this
					.findViewById(R.id.signatureLayoutAll);
			// Erasing replaces the view rather than clearing pixels; removing the old view
			// detaches it, and detaching recycles its bitmap.
			signaturelayout.removeAllViews();
			signaturelayout.addView(new CustomDrawView(
					mActivity, (Button) findViewById(R.id.saveSignature), null));
			Button tempButton = (Button) WorkOrderSignatureActivity.this
					.findViewById(R.id.saveSignature);
			// The new blank view has not been touched yet, so Save is disabled until the next
			// stroke.
			tempButton.setEnabled(false);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Records the name of the current screen in AppContext.
		AppContext.currentActivity = "WorkOrderSignature";
	}

	@Override
	public void onBackPressed() {
		try {
			// Records a touch timestamp with AutoLogoffService before the prompt appears.
			AutoLogoffService.setTouchTimestamp();
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(AppPreferences.getTranslation("Warning"));
			builder.setIcon(R.drawable.launcher_icon72x72);
			// Not cancelable, so the prompt closes only through Close or Confirm.
			builder.setCancelable(false);
			builder.setMessage(AppPreferences
					.getTranslation("Are you sure you want to abort signature?"));
			builder.setNegativeButton(
					AppPreferences.getTranslation("Close"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}

					});

			builder.setPositiveButton(
					AppPreferences.getTranslation("Confirm"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							// Confirming leaves for the calendar with nothing saved or reported.
							Intent planningCalendarIntent = new Intent(
									AppContext.getContext(),
									PlanningCalendarActivity.class);
							planningCalendarIntent
									.putExtra("ReadOnly", false);
							planningCalendarIntent
									.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							mActivity.startActivity(planningCalendarIntent);
						}
					});
			builder.show();
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean b = super.onCreateOptionsMenu(menu);
		// Looks up an item that the base class's menu is expected to hold; 2 is
		// MenuItem.SHOW_AS_ACTION_ALWAYS.
		planningSelector = menu.findItem(R.id.viewplanning_icon);
		planningSelector.setShowAsAction(2);
		planningSelector.setVisible(true);

		// The drawing options share group and order 25 and are added after the items from the base
		// class.
		menu.add(25, COLOR_MENU_ID, 25, "Color").setShortcut('3', 'c');
		menu.add(25, EMBOSS_MENU_ID, 25, "Emboss").setShortcut('4', 's');
		menu.add(25, BLUR_MENU_ID, 25, "Blur").setShortcut('5', 'z');
		menu.add(25, ERASE_MENU_ID, 25, "Erase").setShortcut('5', 'z');
		menu.add(25, SRCATOP_MENU_ID, 25, "SrcATop").setShortcut('5', 'z');
		return b;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each selection first resets the transfer mode and alpha, so Erase and SrcATop last only
		// until the next item is chosen; choosing home or planning also clears them.
		mPaint.setXfermode(null);
		mPaint.setAlpha(0xFF);
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else if (item.getItemId() == R.id.connectivity_icon) {
			return super.onOptionsItemSelected(item);
		} else if (item.getItemId() == R.id.viewplanning_icon) {
			// Opens the calendar read-only and without clear-top, so this activity stays
			// underneath it.
			Intent planningCalendarIntent = new Intent(AppContext.getContext(),
					PlanningCalendarActivity.class);
			planningCalendarIntent.putExtra("ReadOnly", true);
			mActivity.startActivity(planningCalendarIntent);
			return super.onOptionsItemSelected(item);
		}

		switch (item.getItemId()) {
		case COLOR_MENU_ID:
			new ColorPickerDialog(this, //
					this, mPaint.getColor()).show();
			return true;
		case EMBOSS_MENU_ID:
			// Selecting Emboss again removes it, and choosing Emboss while Blur is set replaces
			// Blur.
			if (mPaint.getMaskFilter() != mEmboss) {
				mPaint.setMaskFilter(mEmboss);
			} else {
				mPaint.setMaskFilter(null);
			}
			return true;
		case BLUR_MENU_ID:
			if (mPaint.getMaskFilter() != mBlur) {
				mPaint.setMaskFilter(mBlur);
			} else {
				mPaint.setMaskFilter(null);
			}
			return true;
		case ERASE_MENU_ID:
			// CLEAR makes later strokes wipe bitmap pixels to transparent, so the grey fill shows
			// through.
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			return true;
		case SRCATOP_MENU_ID:
			// SRC_ATOP at half alpha tints only the pixels that are already drawn.
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
			mPaint.setAlpha(0x80);
			return true;
		}
		// Ids not handled above are reported as not consumed.
		return false;
	}
}
