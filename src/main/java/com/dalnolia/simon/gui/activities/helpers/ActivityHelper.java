/*
 * Static UI helpers used across activities. They lazily load typefaces and apply them recursively
 * to view trees. They cache list font size, color and image size from preferences in static
 * fields. They also query orientation and display metrics, add input length limits, check camera
 * availability, build JPEG thumbnails under a configured byte limit, and delete gallery pictures
 * taken in a time window in the background. The cached statics start as null or zero and are
 * filled on first call, after which these getters do not reread preferences.
 */
package com.dalnolia.simon.gui.activities.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.ConfigFileUtils;
import com.dalnolia.app.common.ImageProcessing;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.GeneralSettingsOp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ActivityHelper {

	/**
	 * Loaded from assets on first request. It stays null if loading failed, so a later call tries
	 * again.
	 */
	private static Typeface AppNormalFont = null;
	private static Typeface AppBoldFont = null;
	private static Typeface AppItalicFont = null;
	/**
	 * Zero means not yet loaded, so a stored preference value of zero is never cached and is
	 * reread on every call.
	 */
	private static float AppFontSize = 0;
	private static int AppFontColor = 0;
	private static int AppListImageButtonSize = 0;
	
	/**
	 * Compares the default display's pixel width and height; a square display counts as portrait.
	 */
	public static Boolean isLandscape() {
		WindowManager wm = (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		return width > height;
	}
	
	/**
	 * Loads the asset once and reuses it. On failure the stack trace is printed and null is
	 * returned, which setFont treats as a no-op.
	 */
	public final static Typeface getAppFont() {
		if (AppNormalFont == null)
			try {
				AppNormalFont = Typeface.createFromAsset(AppContext.getContext().getAssets(),
						"MyriadPro-Light.ttf");
			} catch (Exception e) {
				e.printStackTrace();
			}
		return AppNormalFont;
	}

	public final static Typeface getAppBoldFont() {
		if (AppBoldFont == null)
			try {
				AppBoldFont = Typeface.createFromAsset(AppContext.getContext().getAssets(),
						"MyriadPro-Bold.ttf");
			} catch (Exception e) {
				e.printStackTrace();
			}
		return AppBoldFont;
	}

	public final static Typeface getAppItalicFont() {
		if (AppItalicFont == null)
			try {
				AppItalicFont = Typeface.createFromAsset(AppContext.getContext().getAssets(),
						"MyriadPro-It.otf");
			} catch (Exception e) {
				e.printStackTrace();
			}
		return AppItalicFont;
	}

	public final static void setFont(View vGroup) {
		setFont(vGroup, false);
	}

	public final static void setFont(View vGroup, Boolean bold) {
		if (bold) {
			setFont(vGroup, getAppBoldFont());
		} else {
			setFont(vGroup, getAppFont());
		}
	}

	public final static void setFontItalic(View vGroup) {
		setFont(vGroup, getAppItalicFont());
	}

	/**
	 * Walks the tree depth-first and sets the typeface on every TextView descendant, including
	 * subclasses such as buttons and edit fields. A null font, or a root that is not a ViewGroup
	 * (even a lone TextView), leaves everything unchanged.
	 */
	private final static void setFont(View vGroup, Typeface font) {
		if ((vGroup != null) && (font != null) && (vGroup instanceof ViewGroup)) {
			ViewGroup vg = (ViewGroup) vGroup;
			int count = vg.getChildCount();
			for (int i = 0; i < count; ++i) {
				View v = vg.getChildAt(i);
				if (v instanceof TextView) {
					((TextView) v).setTypeface(font);
				} else if (v instanceof ViewGroup) {
					setFont((ViewGroup) v, font);
				}
			}
		}
	}

	/**
	 * Reads listItemFontSize once, falling back to the display-based default when the key is
	 * missing or reading throws.
	 */
	public final static float getAppFontSize() {
		if (AppFontSize == 0) {
			try {
				AppFontSize = AppPreferences.sharedPreferences().getFloat("listItemFontSize",
						getDefaultFontSize());
			} catch (Exception e) {
				AppFontSize = getDefaultFontSize();
			}
		}
		return AppFontSize;
	}

	/**
	 * Parses the listItemFontColor hex string; if reading or parsing throws, the color falls back
	 * to opaque black.
	 */
	public final static int getAppFontColor() {
		if (AppFontColor == 0) {
			try {
				AppFontColor = ImageProcessing.convertHexToInt(AppPreferences.sharedPreferences()
						.getString("listItemFontColor", "#000000"));
			} catch (Exception e) {
				AppFontColor = (0xFF000000);
			}
		}
		return AppFontColor;
	}

	/**
	 * Falls back to 100 when the preference is unset or unreadable.
	 */
	public final static int getListImageButtonSize() {
		if (AppListImageButtonSize == 0) {
			try {
				AppListImageButtonSize = AppPreferences.sharedPreferences().getInt(
						"listItemImageSize", 100);
			} catch (Exception e) {
				AppListImageButtonSize = 100;
			}
		}
		return AppListImageButtonSize;
	}

	/**
	 * When scaledDensity is below 1.5, the size scales with screen width against a 15-point
	 * baseline: 800 px in landscape, 480 px in portrait. For example, a 1024-wide landscape screen
	 * gives 1024 * 15 / 800 = 19.2, and a 480-wide portrait screen gives 15. Denser screens, or a
	 * missing window manager, get 15.
	 */
	private static float getDefaultFontSize() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
			Display display = wm.getDefaultDisplay();
			if (display != null) {
				display.getMetrics(dm);
			}
			if (dm.scaledDensity < 1.5) { // Assume the device is not very dense
				if (display.getWidth() > display.getHeight()) {
					return (float) (display.getWidth() * 15d / 800d);
				} else {
					return (float) (display.getWidth() * 15d / 480d);
				}
			}

		}
		return 15f;
	}

	/**
	 * Shows density, dpi and pixel sizes of the default display in a long toast, for inspecting a
	 * device.
	 */
	public static void showDisplayMetrics() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
			wm.getDefaultDisplay().getMetrics(dm);
		}
		String dmStr = "dm.density = " + dm.density + "\n" + "dm.scaledDensity = "
				+ dm.scaledDensity + "\n" + "dm.densityDpi = " + dm.densityDpi + "\n"
				+ "dm.widthPixels = " + dm.widthPixels + "\n" + "dm.heightPixels = "
				+ dm.heightPixels + "\n" + "dm.xdpi = " + dm.xdpi + "\n" + "dm.ydpi = " + dm.ydpi;
		Toast.makeText(AppContext.getContext(), dmStr, Toast.LENGTH_LONG).show();
	}

	/**
	 * Appends the length filter after any existing filters instead of replacing them, so earlier
	 * filters keep working. Calling it twice leaves two length filters, and the shorter limit
	 * wins.
	 */
	public static void setMaxLengthFilter(EditText mEditText, int maxLength) {
		InputFilter[] filters = null;
		InputFilter newFilter = new InputFilter.LengthFilter(maxLength);
		if ((mEditText.getFilters() != null) && (mEditText.getFilters().length > 0)) {
			filters = new InputFilter[mEditText.getFilters().length + 1];
			System.arraycopy(mEditText.getFilters(), 0, filters, 0, mEditText.getFilters().length);
			filters[filters.length - 1] = newFilter;
		} else {
			filters = new InputFilter[] { newFilter };
		}
		mEditText.setFilters(filters);
	}

	/**
	 * Creates a uniquely named file in the config folder and returns null on IOException. A prefix
	 * shorter than three characters still makes File.createTempFile throw
	 * IllegalArgumentException.
	 */
	public static File createTemporaryFile(String part, String ext) {
		File tempDir = ConfigFileUtils.getConfigFolder();
		try {
			return File.createTempFile(part, ext, tempDir);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Returns false if the device lacks a camera or the feature check throws. Otherwise it returns
	 * true only if some activity handles the image capture intent. If that query throws, the
	 * feature result (true) is returned.
	 */
	public static boolean isCameraIntentAvailable(Context ctx) {
		PackageManager pm;
		boolean fc;
		try {
			pm = ctx.getPackageManager();
			fc = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		} catch (Exception e) {
			return false;
		}
		if (!fc) {
			return fc;
		}
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			List<ResolveInfo> activities = pm.queryIntentActivities(intent,
					PackageManager.MATCH_DEFAULT_ONLY);
			return activities.size() > 0;
		} catch (Exception e) {
			return fc;
		}
	}

	/**
	 * Returns JPEG bytes of the image, rotated by its EXIF orientation and reduced until they fit
	 * the picture size limit, or null if any step throws.
	 */
	public static byte[] getThumbImage(File file) {
		ByteArrayOutputStream baos = null;
		try {
			byte[] imageBytes = null;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Bounds-only decode: no bitmap is allocated; only opts.outWidth and outHeight are
			// filled for the sample size below.
			opts.inJustDecodeBounds = true;
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			
			decodeFile(file, opts);

			int compressQuality = 90;

			// Only the 90, 180 and 270 degree EXIF orientations rotate; other orientations and
			// unreadable EXIF leave angle at 0.
			int angle = 0;
			try {
				ExifInterface exifReader = new ExifInterface(file.getAbsolutePath());
				int orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
					angle = 180;
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
					angle = 90;
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					angle = 270;
				}
			} catch (Exception ex) {
			}
			
			// The limit is never below 120000 bytes, even if the setting is smaller.
			long maxPictureSizeBytes = Math.max(GeneralSettingsOp.getRow().getMaxSizePictureFieldsBytes(), 120000L);

			int thumbSize = 1000;
			// original image dimensions, read from the bounds-only decode
			int outWidth = opts.outWidth;
			int outHeight = opts.outHeight;
			int maxSide = Math.max(outWidth, outHeight);
			// Example: a 4000x3000 image gives maxSide 4000, scale 4.0 and sampleSize 4, so the
			// decode is about 1000x750. A longer side under 500 px rounds to 0, which the decoder
			// treats as 1.
			double scale = (double) maxSide / (double) thumbSize;
			int sampleSize = (int) Math.round(scale);

			// Fresh options for the real decode, so the bounds-only flag from the first pass is
			// not carried over.
			opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = false;
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			opts.inSampleSize = sampleSize;
			opts.inDither = false;

			// Each pass decodes, compresses and measures. Quality drops 90, 85, 80, 75. Once it
			// reaches 70, each further pass first cuts thumbSize by 100 (900, 800, down to 100)
			// and recomputes the sample size; for example, 4000 / 800 gives 5. After the 100 pass,
			// thumbSize reaches 0 and the loop breaks, returning the last, still oversized bytes.
			while (true) {
				if (compressQuality == 70) { // Lowest quality reached, shrink the thumbnail instead
					thumbSize = thumbSize - 100;
					if (thumbSize == 0) {
						break;
					}
					maxSide = Math.max(outWidth, outHeight);
					scale = (double) maxSide / (double) thumbSize;
					sampleSize = (int) Math.round(scale);
					opts.inSampleSize = sampleSize;
				}
				Bitmap thumbImage;
				if (angle != 0) {
					Matrix matrix = new Matrix(); 
					matrix.postRotate(angle);
					Bitmap preBitmap = decodeFile(file, opts);
					// Rotation produces a new bitmap, so the unrotated decode is recycled right
					// away to free its memory.
					thumbImage = Bitmap.createBitmap(preBitmap , 0, 0, preBitmap.getWidth(), preBitmap .getHeight(), matrix, true);
					preBitmap.recycle();
				} else {
					thumbImage = decodeFile(file, opts);
				}
				// Resized only when both sides exceed thumbSize; for example, a 1000x750 decode at
				// thumbSize 900 keeps its size.
				if (thumbImage.getWidth() > thumbSize && thumbImage.getHeight() > thumbSize) {
					thumbImage = ImageProcessing.resizeImage(thumbImage, thumbSize);
				}
				baos = new ByteArrayOutputStream();
				thumbImage.compress(Bitmap.CompressFormat.JPEG, compressQuality, baos);

				imageBytes = baos.toByteArray();
				// Recycled every pass because the next pass decodes a new bitmap.
				thumbImage.recycle();
				baos.close();
				if (compressQuality > 70) {
					compressQuality = compressQuality - 5; 
				}
				if (imageBytes.length <= maxPictureSizeBytes) {
					return imageBytes;
				}
			}
			return imageBytes;
		} catch (Exception e) {
			LogHelper.LogError("SurveyAnswerPictureListFragment.getThumbImage exception.", e);
			return null;
		} finally {
			// Closes the last stream on every exit path; closing a ByteArrayOutputStream again has
			// no effect.
			if (baos != null) {
				try {
					baos.close();
				} catch (Exception ex) {}
			}
		}
	}

	/**
	 * Opens a new stream per decode and always closes it, so the same file can be decoded
	 * repeatedly.
	 */
	private static Bitmap decodeFile(File file, BitmapFactory.Options opts) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
	}
	
	/**
	 * Deletes every external MediaStore image whose DATE_TAKEN falls in the inclusive millisecond
	 * range, removing each file directly by its stored path. All paths are gathered and the cursor
	 * closed before any deletion. Failures are swallowed: a failed query leaves the list empty, so
	 * nothing is deleted.
	 */
	public static void cleanupSimonPictures(final long startTakenMills, final long endTakenMills) {
		try {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					String[] columnsToSelect = { MediaStore.Images.ImageColumns.DATA };
					StringBuilder where = new StringBuilder();
					where.append(MediaStore.Images.ImageColumns.DATE_TAKEN).append(" >= ").append(Long.toString(startTakenMills));
					where.append(" AND ").append(MediaStore.Images.ImageColumns.DATE_TAKEN).append(" <= ").append(Long.toString(endTakenMills));
					List<String> filesToDelete = new ArrayList<String>(1);
					try {
						Cursor imagesCursor = AppContext.getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columnsToSelect, where.toString(), null, null);
						if (imagesCursor != null)  {
							try {
								while (imagesCursor.moveToNext()) {
									filesToDelete.add(imagesCursor.getString(0));
								}
							} finally {
								imagesCursor.close();
							}
						}
					} catch (Exception ex) {}
					
					try {
						for (String filePath: filesToDelete) {
							new File(filePath).delete();
						}
					} catch (Exception ex) {}
				}
			};
			// keep the query and deletions off the main thread
			if (Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId()) {
				new Thread(runnable).start();
			} else {
				// Called from any other thread, the work runs synchronously, so that caller blocks
				// until the deletions finish.
				runnable.run();
			}
		} catch (Exception ex) {}		
	}
	
}
