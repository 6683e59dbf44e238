/*
 * Static UI and media helpers built on the application context from AppContext. They cover cached
 * typefaces applied across view trees, display measurements, input length limits, temporary files,
 * a camera check, picture compression and deletion, and a grid row limit. The typeface getters
 * load each font asset once into a static field, and the setFont overloads choose one and walk a
 * ViewGroup's descendants. getThumbImage first reads a picture's bounds and EXIF orientation. It
 * then keeps decoding, rotating and compressing the picture through decodeFromFile until the JPEG
 * fits the size limit from GeneralSettingsOp.
 */
package com.dalnolia.app.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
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
import com.dalnolia.app.dao.GeneralSettingsOp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ActivityHelper {
    /**
     * Null until the first successful load. A failed load leaves the field null, so the next
     * getter call tries the asset again.
     */
    private static Typeface AppNormalFont;
    private static Typeface AppItalicFont;
    private static Typeface AppBoldFont;

    private static int AppFontColor;
    private static float AppFontSize;
    private static int AppListImageButtonSize;

    /**
     * Compares the raw width and height of the default display. A square display reports false.
     */
    public static Boolean isLandscape() {
        WindowManager windowManager = (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);

        return windowManager.getDefaultDisplay().getWidth() > windowManager.getDefaultDisplay().getHeight();
    }

    /**
     * Loads the light font asset on the first call and returns the cached instance afterwards.
     * Returns null while the asset cannot be loaded.
     */
    public static final Typeface getAppFont() {
        if (AppNormalFont == null) {
            try {
                AppNormalFont = Typeface.createFromAsset(AppContext.getContext().getAssets(), "MyriadPro-Light.ttf");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return AppNormalFont;
    }

    /**
     * Lazy loading like getAppFont, for the bold asset. getAppItalicFont below does the same with
     * the italic asset.
     */
    public static final Typeface getAppBoldFont() {
        if (AppBoldFont == null) {
            try {
                AppBoldFont = Typeface.createFromAsset(AppContext.getContext().getAssets(), "MyriadPro-Bold.ttf");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return AppBoldFont;
    }

    public static final Typeface getAppItalicFont() {
        if (AppItalicFont == null) {
            try {
                AppItalicFont = Typeface.createFromAsset(AppContext.getContext().getAssets(), "MyriadPro-It.otf");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return AppItalicFont;
    }

    public static final void setFont(final View view) {
        setFont(view, false);
    }

    /**
     * isBoldFont is unboxed here, so a null Boolean throws NullPointerException.
     */
    public static final void setFont(final View view, final Boolean isBoldFont) {
        if (isBoldFont) {
            setFont(view, getAppBoldFont());
        } else {
            setFont(view, getAppFont());
        }
    }

    public static final void setFontItalic(final View view) {
        setFont(view, getAppItalicFont());
    }

    /**
     * Does nothing for a null view or a typeface that failed to load. Only the children of a
     * ViewGroup change, with nested groups searched recursively to any depth. A TextView passed
     * directly is not a group and keeps its typeface.
     */
    private static final void setFont(final View view, final Typeface typeface) {
        if (view == null || typeface == null) {
            return;
        }

        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;

            final int count = group.getChildCount();

            View innerChildView;

            for (int i = 0; i < count; i++) {
                innerChildView = group.getChildAt(i);

                // TextView subclasses such as Button and EditText also match this check.
                if (innerChildView instanceof TextView) {
                    ((TextView) innerChildView).setTypeface(typeface);
                } else if (innerChildView instanceof ViewGroup) {
                    setFont((ViewGroup) innerChildView, typeface);
                }
            }
        }
    }

    private static float getDefaultFontSize() {
        final DisplayMetrics dm = new DisplayMetrics();

        final WindowManager wm = (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);

        // The fallback size, kept whenever the window manager is missing or scaledDensity is 1.5
        // or more.
        float defaultFontSize = 15.0f;

        if (wm != null) {
            final Display currentDisplay = wm.getDefaultDisplay();

            if (currentDisplay != null) {
                currentDisplay.getMetrics(dm);
            }

            // On low-density screens the size scales from a 15 baseline by display width. For
            // example, a landscape width of 1024 gives 1024 * 15 / 800 = 19.2, and a portrait
            // width of 480 gives 15.
            if (dm.scaledDensity < 1.5) {
                if (currentDisplay.getWidth() > currentDisplay.getHeight()) {
                    defaultFontSize = (float) (currentDisplay.getWidth() * 15.0 / 800.0);
                } else {
                    defaultFontSize = (float) (currentDisplay.getWidth() * 15.0 / 480.0);
                }
            }
        }

        return defaultFontSize;
    }

    public static void showDisplayMetrics() {
        final DisplayMetrics dm = new DisplayMetrics();

        // If the window manager is missing, the DisplayMetrics stays freshly constructed and the
        // toast shows its zero values.
        final WindowManager wm = (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);

        if (wm != null) {
            final Display currentDisplay = wm.getDefaultDisplay();

            currentDisplay.getMetrics(dm);
        }

        final StringBuilder sb = new StringBuilder();

        sb.append("dm.density = ").append(dm.density).append("\n");
        sb.append("dm.scaledDensity = ").append(dm.scaledDensity).append("\n");
        sb.append("dm.densityDpi = ").append(dm.densityDpi).append("\n");
        sb.append("dm.widthPixels = ").append(dm.widthPixels).append("\n");
        sb.append("dm.heightPixels = ").append(dm.heightPixels).append("\n");
        sb.append("dm.xdpi = ").append(dm.xdpi).append("\n");
        sb.append("dm.ydpi = ").append(dm.ydpi);

        Toast.makeText(AppContext.getContext(), sb.toString(), Toast.LENGTH_LONG).show();
    }

    /**
     * Appends the limit to any existing filters instead of replacing them. Calling it again adds
     * another LengthFilter, so the smallest limit applies.
     */
    public static void setMaxLengthFilter(final EditText editText, final int maxLength) {
        final InputFilter.LengthFilter filter = new InputFilter.LengthFilter(maxLength);

        if (editText.getFilters() != null && editText.getFilters().length > 0) {
            final int length = editText.getFilters().length;

            final InputFilter[] newFilters = new InputFilter[length + 1];

            System.arraycopy(editText.getFilters(), 0, newFilters, 0, length);

            newFilters[length] = filter;

            editText.setFilters(newFilters);
        } else {
            editText.setFilters(new InputFilter[]{filter});
        }
    }

    /**
     * Creates the file in the config folder and returns null on IOException. File.createTempFile
     * requires a prefix of at least three characters and a null ext gives ".tmp", and the
     * IllegalArgumentException for a short prefix is not caught here.
     */
    public static File createTemporaryFile(final String part, final String ext) {
        try {
            return File.createTempFile(part, ext, ConfigFileUtils.getConfigFolder());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns true only when the device reports the camera feature and some activity can handle
     * ACTION_IMAGE_CAPTURE. A failing feature check returns false.
     */
    public static boolean isCameraIntentAvailable(final Context context) {
        boolean result;
        final PackageManager packageManager;

        try {
            packageManager = context.getPackageManager();

            final String system = PackageManager.FEATURE_CAMERA;

            result = packageManager.hasSystemFeature(system);
        } catch (Exception ex) {
            return false;
        }

        if (result) {
            try {
                final List<ResolveInfo> activities = packageManager
                        .queryIntentActivities(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), PackageManager.MATCH_DEFAULT_ONLY);

                // If the activity query throws, result keeps the true it got from the feature
                // check.
                result = activities.size() > 0;
            } catch (Exception ex) {
            }
        }

        return result;
    }

    /**
     * Produces JPEG bytes for a picture file, rotated upright from its EXIF tag and shrunk until
     * it fits the size limit. Returns null on any exception.
     */
    public static byte[] getThumbImage(final File file) {
        BitmapFactory.Options options;
        ByteArrayOutputStream bos = null;

        try {
            options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated, so the call's return value is not needed.
            options.inJustDecodeBounds = true;
            options.inPurgeable = true;
            options.inInputShareable = true;

            // Will give a guess at the size
            decodeFromFile(file, options);

            byte[] data = null;

            int orientation = 0;

            try {
                final ExifInterface exif = new ExifInterface(file.getAbsolutePath());

                final int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    orientation = 90;
                } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    orientation = 180;
                } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    orientation = 270;
                }
            } catch (Exception ex) {
                // An unreadable EXIF block leaves the picture unrotated.
                orientation = 0;
            }

            // The configured maximum picture size is used, but never below 120000 bytes.
            final long maxFileSize = Math.max(GeneralSettingsOp.getRow().getMaxSizePictureFieldsBytes(), 120000L);
            int quality = 90;
            int maxSidePixels = 1000;

            // Decoding subsamples by the ratio of the longest side to maxSidePixels. For example,
            // 4000x3000 gives round(4000 / 1000) = 4. A picture under 500 pixels rounds to 0,
            // which BitmapFactory treats like 1.
            int sampleSize = (int) Math.round((double) Math.max(options.outWidth, options.outHeight) / maxSidePixels);

            final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inJustDecodeBounds = false;
            decodeOptions.inPurgeable = true;
            decodeOptions.inInputShareable = true;
            decodeOptions.inSampleSize = sampleSize;
            decodeOptions.inDither = false;

            Bitmap bitmap = null;

            // Lower the quality down to 70 first, then shrink the picture side until the size fits
            while (quality != 70 || maxSidePixels != 0) {
                // The passes compress at quality 90, 85, 80 and 75 with the side limit at 1000.
                // From then on the quality stays at 70 and each pass first lowers the side limit
                // by 100, to 900, 800 and so on down to 100.
                if (quality == 70) {
                    maxSidePixels -= 100;

                    // When the limit reaches 0, the loop ends and returns the bytes from the last
                    // pass, even if they still exceed maxFileSize.
                    if (maxSidePixels == 0) {
                        break;
                    }

                    // For the 4000-pixel example at a limit of 900, round(4.44) gives a sample
                    // size of 4 again. At a limit of 100 it gives 40.
                    sampleSize = (int) Math.round((double) Math.max(options.outWidth, options.outHeight) / maxSidePixels);

                    decodeOptions.inSampleSize = sampleSize;
                }

                if (orientation != 0) {
                    final Matrix matrix = new Matrix();
                    matrix.postRotate(orientation);

                    // The decoded original is recycled once createBitmap has produced the rotated
                    // copy.
                    final Bitmap origin = decodeFromFile(file, decodeOptions);

                    bitmap = Bitmap.createBitmap(origin,
                            0,
                            0,
                            origin.getWidth(),
                            origin.getHeight(),
                            matrix,
                            true);

                    origin.recycle();
                } else {
                    bitmap = decodeFromFile(file, decodeOptions);
                }

                // The resize runs only when both sides exceed the limit, so a picture with one
                // side at or below the limit is compressed as decoded.
                if (bitmap.getWidth() > maxSidePixels &&
                        bitmap.getHeight() > maxSidePixels) {
                    bitmap = ImageProcessing.resizeImage(bitmap, maxSidePixels);
                }

                bos = new ByteArrayOutputStream();

                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);

                data = bos.toByteArray();

                // Each pass decodes from the file again, so this pass's bitmap can be recycled
                // right after compressing.
                bitmap.recycle();

                bos.close();

                // The quality drops after compressing, so the next pass uses the lower value. It
                // never goes below 70.
                if (quality > 70) {
                    quality -= 5;
                }

                // An oversized result starts another pass. A result that fits ends the loop at the
                // break.
                if (data.length > maxFileSize) {
                    continue;
                }

                break;
            }

            return data;
        } catch (Exception ex) {
            // Failures are logged and the method falls through to return null.
            LogHelper.LogError("SurveyAnswerPictureListFragment.getThumbImage exception.", ex);
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (Exception ex) {
            }
        }

        return null;
    }

    /**
     * Opens a fresh stream for each decode and closes it in finally, even when decoding throws.
     */
    private static Bitmap decodeFromFile(final File file, final BitmapFactory.Options opts) throws IOException {
        final FileInputStream fis = new FileInputStream(file);
        try {
            return BitmapFactory.decodeStream(fis, null, opts);
        } finally {
            fis.close();
        }
    }

    /**
     * Deletes the image files whose MediaStore DATE_TAKEN falls in the inclusive range from
     * startDate to endDate, given in milliseconds since the epoch. A failed query leaves the list
     * empty, and deletion errors are swallowed.
     */
    public static void cleanupSimonPictures(final long startDate, final long endDate) {
        try {
            final Runnable workerToRunInBackground = new Runnable() {
                @Override
                public void run() {
                    final String[] imagePathArr = {MediaStore.Images.ImageColumns.DATA};
                    final String selection = MediaStore.Images.ImageColumns.DATE_TAKEN +
                            " >= " +
                            Long.toString(startDate) +
                            " AND " +
                            MediaStore.Images.ImageColumns.DATE_TAKEN +
                            " <= " +
                            Long.toString(endDate);

                    final List<String> fileNameList = new ArrayList<String>(1);

                    String path;

                    try {
                        final Cursor cursor = AppContext.getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                imagePathArr, selection, null, null);

                        if (cursor != null) {
                            try {
                                while (cursor.moveToNext()) {
                                    path = cursor.getString(0);

                                    fileNameList.add(path);
                                }
                            } finally {
                                cursor.close();
                            }
                        }
                    } catch (Exception ex) {
                    }

                    try {
                        for (final String item : fileNameList) {
                            final File file = new File(item);
                            file.delete();
                        }
                    } catch (Exception ex) {
                    }
                }
            };

            // Called on the main thread, the work moves to a new thread and the method returns at
            // once. On any other thread it runs to completion before returning.
            if (Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId()) {
                new Thread(workerToRunInBackground).start();
            } else {
                workerToRunInBackground.run();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Small and normal screens allow 50 rows. Large screens, extra-large or undefined sizes, and
     * any failure reading the configuration give 100.
     */
    public static int getMaxGridRows() {
        try {
            final int screenSize = AppContext.getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

            if (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                return 50;
            } else if (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                return 50;
            } else if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                return 100;
            }
        } catch (Exception ex) {
        }

        return 100;
    }
}
