package com.dalnolia.simon.gui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.util.BlinkAnimation;

/**
 * Compound view with two square cells of one shared size: an image that blinks when data arrives
 * and a blue circular badge showing how many MASend rows are still unsent. The cell size is
 * computed once from the icon, the badge text and the theme's action bar height, then cached for
 * every instance. dataReceivedAnimation starts the blink only when none is running, and the
 * animation listener swaps in the active icon on start and restores the blank icon on end.
 * refreshWCFCounter fetches the unsent count through MaSendOp and hides the badge when it is zero.
 */
public class ConnectivityState extends FrameLayout
{
	/**
	 * Shared by all instances; 0 means not yet computed, so the first instance's context and theme
	 * fix the value.
	 */
	private static int mFrameWidth = 0;
	
	private ImageView mImageWSS;	
	private TextView mTextWCF;

	/**
	 * Set when a blink starts and cleared when it ends or is cleared, so repeated data events do
	 * not restart it.
	 */
	private volatile boolean mAnimationRunning = false;
	private final BlinkAnimation mWssAnimation;
	
	public ConnectivityState(Context context) 
	{
		this(context, null);
	}

	public ConnectivityState(Context context, AttributeSet attributeSet) 
	{
		this(context, attributeSet, 0);
	}

	public ConnectivityState(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		 
	    initView(context);
	    
	    mWssAnimation = new BlinkAnimation();
	    // A repeat count of 1 plays the blink twice before onAnimationEnd fires.
	    mWssAnimation.setRepeatCount( 1 );
	    mWssAnimation.setAnimationListener(mWssAnimationListener);
	}

	private void initView(Context context)
	{
		final LayoutInflater inflater = LayoutInflater.from(context);
	    final View rootView = inflater.inflate(R.layout.connectivity_state, this);

	    mImageWSS = (ImageView) rootView.findViewById(R.id.ivWSS);		
		mTextWCF = (TextView) rootView.findViewById(R.id.tvWCF);

		// Called after mTextWCF is found, so the text measurement in getFrameWidth is included.
		int frameWidth = getFrameWidth( context );
		ViewGroup.LayoutParams params = null;
		
		params = mImageWSS.getLayoutParams();
		params.height = frameWidth;
		params.width = frameWidth;
		mImageWSS.setLayoutParams( params );
		
		params = mTextWCF.getLayoutParams();
		params.height = frameWidth;
		params.width = frameWidth;
		mTextWCF.setLayoutParams( params );
		
		// A radius of half the width on every corner turns the square badge into a circle; e.g.
		// width 40 gives radius 20.
		float f = Math.round( (float) frameWidth / 2f );
		RoundRectShape rect = new RoundRectShape(new float[] {f, f, f, f, f, f, f, f}, null, null);
		ShapeDrawable shapeDrawable = new ShapeDrawable(rect);
		shapeDrawable.getPaint().setColor( getResources().getColor( R.color.simonBlue ) );
		mTextWCF.setBackgroundDrawable( shapeDrawable );
	}

	private int getFrameWidth( Context context )
	{
		if( mFrameWidth <= 0 )
		{
			Drawable wssOnTemp = getResources().getDrawable( R.drawable.receive_data );
			
			// Starts from the larger side of the receive icon.
			int size = Math.max(wssOnTemp.getIntrinsicWidth(), wssOnTemp.getIntrinsicHeight());
			
			if( mTextWCF != null )
			{
				mTextWCF.setText( "MMM" ); // 3 times the max of M is a fair estimate.
				// Measures without constraints and grows the cell if the text needs more room; the
				// text is cleared afterwards.
				mTextWCF.measure( View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED );
				int t = Math.max(mTextWCF.getMeasuredHeight(), mTextWCF.getMeasuredWidth());
				
				if( size < t )
					size = t;
				
				mTextWCF.setText("");
			}
			
			// Half of 24 dp, rounded; e.g. at density 2.0, 48 px / 2 = 24 px.
			float minTouchTarget = Math.round( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 24f, getResources().getDisplayMetrics() ) / 2.0f );
			
			if( minTouchTarget > size )
				size = (int) minTouchTarget;
			
			TypedValue tv = new TypedValue();
			
			// never larger than half the action bar height
			if( context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			{
				// E.g. a 112 px action bar caps the size at 56 px; this cap is applied last, so it
				// wins over the touch minimum.
				int actionBarWith = TypedValue.complexToDimensionPixelSize( tv.data, getResources().getDisplayMetrics() ) / 2;
				
				if( size > actionBarWith )
					size = actionBarWith;
			}
			
			mFrameWidth = size;
		}
		
		return mFrameWidth;
	}
	
	public void dataReceivedAnimation()
	{
		try
		{
			if(!mAnimationRunning)
			{
				mAnimationRunning = true;
				mImageWSS.startAnimation(mWssAnimation);
			}
		}
		catch(Exception e){}
	}
	
	public void dataReceivedAnimationClear()
	{
		try
		{
			// Cleared before the view check so that a later data event can start the blink again.
			mAnimationRunning = false;
			if(mImageWSS != null)
			{
				mImageWSS.clearAnimation();
				mImageWSS.setImageResource(R.drawable.receive_data_blank );
			}
		}
		catch( Exception e) {}
	}
	private final Animation.AnimationListener mWssAnimationListener = new Animation.AnimationListener()
	{
		@Override
		public void onAnimationStart( Animation animation ) 
		{
			mImageWSS.setImageResource( R.drawable.receive_data );
		}
		
		@Override
		public void onAnimationRepeat( Animation animation ) {}
		@Override
		public void onAnimationEnd( Animation animation ) 
		{
			// Resets the flag and restores the blank icon once both blink cycles finish.
			dataReceivedAnimationClear();
		}
	};
	
	public void refreshWCFCounter()
	{
		int unsentRowsCount = MaSendOp.countUnsentRows();
		if( unsentRowsCount > 0 )
		{
			mTextWCF.setText( String.valueOf( unsentRowsCount ) );
			
			// Only toggles between VISIBLE and INVISIBLE; INVISIBLE keeps the badge's space so the
			// layout does not shift, and a GONE badge is left as it is.
			if( mTextWCF.getVisibility() == View.INVISIBLE )
				mTextWCF.setVisibility( View.VISIBLE );
		}
		else
		{
			mTextWCF.setText( "" );
			
			if( mTextWCF.getVisibility() == View.VISIBLE )
				mTextWCF.setVisibility( View.INVISIBLE );
		}	
	}
}
