/*
 * Shows a survey answer as an editable sketch: the user draws with touch, and the drawing is
 * handed back as PNG bytes inside an answer object. onCreateView must run before displayScreen,
 * because displayScreen does nothing until the sketch container exists. displayScreen must run
 * before getAnswer, the menu handlers or colorChanged, since they all use the drawing board it
 * creates. The inner drawing view keeps one mutable bitmap with a canvas bound to it. Strokes are
 * built as a path while the finger moves and are painted into the bitmap when the finger lifts.
 */
package com.dalnolia.simon.gui.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalnolia.R;
import com.dalnolia.app.dao.InfoReqOp;
import com.dalnolia.simon.gui.dialogs.ColorPickerDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

public class SurveyAnswerSketchFragment extends Fragment implements ColorPickerDialog.OnColorChangedListener
{
    //CONSTANTS
    private final int COLOR_MENU_ID = Menu.FIRST;
    /**
     * Each ID is one step above Menu.FIRST, so every menu item maps to exactly one case in
     * onOptionsItemSelected.
     */
    private final int EMBOSS_MENU_ID = Menu.FIRST + 1;
    private final int BLUR_MENU_ID = Menu.FIRST + 2;
    private final int ERASE_MENU_ID = Menu.FIRST + 3;
    private final int SRCATOP_MENU_ID = Menu.FIRST + 4;

    //MEMBERS
    private View    mFragmentView = null;
    private LinearLayout mSketchContainer = null;
    /**
     * A new drawing board replaces this one on every displayScreen call.
     */
    private CustomDrawView mDrawingBoard = null;

    //CONSTRUCTOR
    public SurveyAnswerSketchFragment()
    {
        super();
    }

    //PUBLIC METHOD
    public void displayScreen(InfoReqOp.AnswerGiven aGiven)
    {
        // The old board is removed first, so the container holds at most one drawing view. The
        // answer's first ID selects the stored picture, and -1 means there is none. The cast
        // assumes that entry holds picture data.
        if (mSketchContainer != null)
        {
            if (mDrawingBoard != null)
            {
                mSketchContainer.removeView(mDrawingBoard);
            }

            byte[] sketch = null;
            if (aGiven != null)
            {
                int ref = aGiven.getIdAt(0);
                if (ref != -1)
                {
                    InfoReqOp.AnswerPictureData pData = (InfoReqOp.AnswerPictureData) aGiven.getAnswer(ref);
                    if (pData != null)
                    {
                        if (pData.getPicture() != null)
                        {
                            sketch = pData.getPicture();
                        }
                    }
                }
            }
            // A null sketch still creates a board; it then gets a blank white bitmap on its first
            // layout.
            mDrawingBoard = new CustomDrawView(getActivity(), sketch);
            mSketchContainer.addView(mDrawingBoard);
        }
    }

    /**
     * The answer is built under key 1 with picture data ID 1. The picture bytes may be null if the
     * board has no bitmap or compression fails. The picture date is the moment this is called.
     */
    public InfoReqOp.AnswerGiven getAnswer()
    {
        InfoReqOp.AnswerGiven aGiven = new InfoReqOp.AnswerGiven(1);
        InfoReqOp.AnswerPictureData pData = new InfoReqOp.AnswerPictureData(1, "");
        pData.setPicture(mDrawingBoard.getSketch());
        pData.setPicDate(new Date());

        aGiven.putAnswer(1, pData);
        return aGiven;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //Inflate root view.
        mFragmentView = inflater.inflate(R.layout.survey_answer_sketch, container, false);
        //Find content view.
        mSketchContainer = (LinearLayout) mFragmentView.findViewById(R.id.sketchContainer);
        //Indicating that we plan to define options menu.
        setHasOptionsMenu(true);
        // Because the fragment asked for an options menu, onCreateOptionsMenu is invoked.
        return mFragmentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // All items share group 0 and order 0, so they appear in the order they are added.
        menu.add(0, COLOR_MENU_ID, 0, "Color");
        menu.add(0, EMBOSS_MENU_ID, 0, "Emboss");
        menu.add(0, BLUR_MENU_ID, 0, "Blur");
        menu.add(0, ERASE_MENU_ID, 0, "Erase");
        menu.add(0, SRCATOP_MENU_ID, 0, "Overlay");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handled items return true to consume the selection; any other ID falls through to the
        // superclass.
        switch (item.getItemId())
        {
        case COLOR_MENU_ID:
        {
            // The dialog starts from the current paint colour and reports the pick back through
            // colorChanged.
            new ColorPickerDialog(getActivity(), this, mDrawingBoard.getColor()).show();
            return true;
        }
        case EMBOSS_MENU_ID:
        {
            mDrawingBoard.toggleEmbossMode();
            return true;
        }
        case BLUR_MENU_ID:
        {
            mDrawingBoard.toggleBlurMode();
            return true;
        }
        case ERASE_MENU_ID:
        {
            mDrawingBoard.toggleEraseMode();
            return true;
        }
        case SRCATOP_MENU_ID:
        {
            mDrawingBoard.toggleOverlayMode();
            return true;
        }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void colorChanged(int color)
    {
        // Only the colour changes; any active mask filter, erase or overlay mode is kept.
        mDrawingBoard.setColor(color);
    }

    //CUSTOM CLASS
    public class CustomDrawView extends View
    {
        //CONSTANTS
        private static final int BG_COLOR = 0xFFAAAAAA;
        /**
         * A move event is added to the path only if it lies at least 4 px from the last accepted
         * point on at least one axis.
         */
        private static final float TOUCH_TOLERANCE = 4.f;

        //MEMBERS
        private final MaskFilter mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6, 3.5f);
        private final MaskFilter mBlur = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
        private Paint mPaint = null;
        private Bitmap mBitmap = null;
        private Canvas mCanvas = null;
        private Path mPath = null;
        private Paint mBitmapPaint = null;


        private float mX = 0.f;
        private float mY = 0.f;
        /**
         * Tracks whether the CLEAR transfer mode is set, so toggleEraseMode knows which way to
         * switch.
         */
        private boolean mEraseActive = false;

        //CONSTRUCTOR
        public CustomDrawView(Context context, byte[] sketch)
        {
            super(context);
            if (mPaint == null)
            {
                mPaint = new Paint();
                mPaint.setAntiAlias(true);
                mPaint.setDither(true);
                mPaint.setColor(0xFF000000);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeJoin(Paint.Join.ROUND);
                mPaint.setStrokeCap(Paint.Cap.ROUND);
                mPaint.setStrokeWidth(8.f);
                mPaint.setAlpha(255);
            }
            if (sketch != null)
            {
                // decodeByteArray returns null for bytes it cannot decode, which leaves mBitmap
                // null so onSizeChanged builds a blank one. The decoded image is copied to a
                // mutable ARGB_8888 bitmap because a Canvas can only draw into a mutable bitmap.
                // The original is then recycled.
                Bitmap decoded = BitmapFactory.decodeByteArray(sketch, 0, sketch.length);
                if (decoded != null)
                {
                    mBitmap = decoded.copy(Bitmap.Config.ARGB_8888, true);
                    decoded.recycle();
                }
            }
            setBackgroundColor(Color.WHITE);
        }

        //PRIVATE METHOD
        private void resetMode()
        {
            // Clears the transfer mode and restores full alpha, but leaves the mask filter. Emboss
            // or blur therefore survives switching erase on or off.
            mPaint.setXfermode(null);
            mPaint.setAlpha(0xFF);
        }

        //PUBLIC METHOD
        public void toggleEmbossMode()
        {
            resetMode();
            mEraseActive = false;
            // Choosing emboss while blur is active replaces blur; choosing it again removes it.
            // Erase is marked off because resetMode has just removed CLEAR.
            if (mPaint.getMaskFilter() != mEmboss)
            {
                mPaint.setMaskFilter(mEmboss);
            }
            else
            {
                mPaint.setMaskFilter(null);
            }
        }
        public void toggleBlurMode()
        {
            resetMode();
            mEraseActive = false;
            if (mPaint.getMaskFilter() != mBlur)
            {
                mPaint.setMaskFilter(mBlur);
            }
            else
            {
                mPaint.setMaskFilter(null);
            }
        }
        public void toggleEraseMode()
        {
            // Turning erase off needs no extra step, since resetMode has already removed CLEAR.
            resetMode();
            if (!mEraseActive)
            {
                mEraseActive = true;
                mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            }
            else
            {
                mEraseActive = false;
            }
        }
        /**
         * Overlay does not toggle: each call sets SRC_ATOP at alpha 0x80 (128 of 255). Only
         * another mode call undoes it.
         */
        public void toggleOverlayMode()
        {
            resetMode();
            mEraseActive = false;
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            mPaint.setAlpha(0x80);
        }


        public int getColor()
        {
            return mPaint.getColor();
        }
        public void setColor(int pColor)
        {
            mPaint.setColor(pColor);
        }

        /**
         * The PNG format is lossless, so the quality value 100 has no effect. If mBitmap is null,
         * the exception is caught and null is returned.
         */
        public byte[] getSketch()
        {
            byte[] sketch = null;
            ByteArrayOutputStream bOutputStream = null;
            try
            {
                bOutputStream = new ByteArrayOutputStream();
                mBitmap.compress(Bitmap.CompressFormat.PNG, 100, bOutputStream);
                sketch = bOutputStream.toByteArray();
            } catch (Exception lEx)
            {
                // nothing;
            } finally
            {
                try
                {
                    if (bOutputStream != null)
                    {
                        bOutputStream.close();
                    }
                } catch (IOException lEx)
                {
                    // nothing;
                }
            }
            return sketch;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh)
        {
            super.onSizeChanged(w, h, oldw, oldh);

            // Without a loaded sketch, the first layout creates a bitmap of the view's size. A zero
            // width or height makes createBitmap throw, and mBitmap then stays null.
            boolean created = (mBitmap == null);
            if (mBitmap == null)
            {
                try
                {
                    mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // An existing bitmap is stretched to the new size without keeping its aspect
                // ratio; a 400x300 sketch in an 800x600 view is scaled by 2 on both axes.
                // createScaledBitmap may return the same object when the size is unchanged. The
                // identity check stops the live bitmap from being recycled in that case.
                Bitmap oldBitmap = mBitmap;
                mBitmap = Bitmap.createScaledBitmap(oldBitmap, w, h, false);
                if (oldBitmap != null)
                {
                    if (oldBitmap != mBitmap)
                    {
                        mCanvas = null;
                        mPath = null;
                        mBitmapPaint = null;

                        oldBitmap.recycle();
                    }
                }
            }

            if (mBitmap != null)
            {
                mCanvas = new Canvas(mBitmap);
                // Only a freshly created bitmap is filled white, so a loaded sketch keeps its
                // pixels.
                if (created)
                {
                    mCanvas.drawColor(Color.WHITE);
                }

                mPath = new Path();

                mBitmapPaint = new Paint(Paint.DITHER_FLAG);
            }
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            // Grey fills first, the committed bitmap is drawn over it, and the stroke still in
            // progress is drawn on top with the live paint.
            canvas.drawColor(BG_COLOR);

            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            canvas.drawPath(mPath, mPaint);

        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            float x = event.getX();
            float y = event.getY();

            // Returning true for every event keeps the whole gesture coming to this view.
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    touchStart(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchMove(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touchEnd();
                    invalidate();
                    break;
            }
            return true;
        }

        private void touchStart(float x, float y)
        {
            if (mPath != null)
            {
                mPath.reset();
                mPath.moveTo(x, y);
            }
            mX = x;
            mY = y;
        }

        private void touchMove(float x, float y)
        {
            // Each accepted move adds a quadratic curve, with the previous point as control and
            // the midpoint as end. From (10,10), a move to (20,14) gives dx 10, so
            // quadTo(10,10,15,12) is added. A move to (12,11) gives dx 2 and dy 1 and is ignored.
            // mX and mY then stay put, so small moves accumulate until they pass 4.
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);

            if ((dx >= TOUCH_TOLERANCE) || (dy >= TOUCH_TOLERANCE))
            {
                mPath.quadTo(mX, mY, (x + mX) / 2.f, (y + mY) / 2.f);
                mX = x;
                mY = y;
            }
        }

        private void touchEnd()
        {
            if (mPath != null)
            {
                // The final line reaches the last accepted point, past the last curve's midpoint.
                // The stroke is painted into the bitmap, and the path is then reset so onDraw
                // stops drawing it live.
                mPath.lineTo(mX, mY);
                if (mCanvas != null)
                {
                    if (mPaint != null)
                    {
                        mCanvas.drawPath(mPath, mPaint);
                    }
                }
                mPath.reset();
            }
        }

        @Override
        protected void onDetachedFromWindow()
        {
            // The bitmap is recycled and cleared here, so getSketch returns null once this board
            // has left the window, for example after displayScreen removes it.
            super.onDetachedFromWindow();
            try
            {
                mPath = null;
                mCanvas = null;
                mBitmapPaint = null;

                if (mBitmap != null)
                {
                    mBitmap.recycle();
                }
                mBitmap = null;

            }
            catch (Exception lEx)
            {
                // Just to prevent any crash.
            }
        }
    }

}
