/*
 * SurfaceView that sizes itself to the video's aspect ratio within its layout limits and forwards
 * touches to the RTSP task in video coordinates. Other code sets media_width and media_height,
 * size_init and rtspTask. Once size_init is true, onMeasure records the measured size in
 * view_width and view_height. onTouchEvent scales each touch by the ratio of media size to view
 * size and passes it to uibcSend. Touches are only forwarded once a view size is known, a task is
 * attached and its uibc_enable is true.
 */
package jp.norletor.pgnishikawa.wfdsinkemu;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;

public class WfdsinkemuSurfaceView extends SurfaceView {
	
	/**
	 * Video size used for the aspect ratio; it stays 320x240 until other code sets it.
	 */
	public int media_width;
	public int media_height;
	/**
	 * While false, measuring does not record the view size, so touches are not forwarded.
	 */
	public boolean size_init;
	public int view_width;
	public int view_height;
	/**
	 * While null, touches are consumed without being sent.
	 */
	public RTSPCAsyncTask rtspTask;

	public WfdsinkemuSurfaceView(Context context) {
		super(context);
		media_width = 320;
		media_height = 240;
		size_init = false;
		view_width = 0;
		view_height = 0;
		rtspTask = null;
		ctx = context;
	}
	public WfdsinkemuSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		media_width = 320;
		media_height = 240;
		size_init = false;
		view_width = 0;
		view_height = 0;
		rtspTask = null;
		ctx = context;
	}
	public WfdsinkemuSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		media_width = 320;
		media_height = 240;
		size_init = false;
		view_width = 0;
		view_height = 0;
		rtspTask = null;
		ctx = context;
	}
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int width = 0; 
    	int height = 0;
        int wmode = MeasureSpec.getMode(widthMeasureSpec);
        int hmode = MeasureSpec.getMode(heightMeasureSpec);
        int wsize = MeasureSpec.getSize(widthMeasureSpec);
        int hsize = MeasureSpec.getSize(heightMeasureSpec);
        Log.v("SlowSurface","onMeasure called with "+media_width+"x"+media_height);
        // AT_MOST width with an exact height derives the width from the ratio. With media
        // 1280x720, hsize 360 and wsize 1000, the width is 640. Otherwise it falls through to the
        // EXACTLY case and takes wsize.
        switch(wmode) {
        case MeasureSpec.UNSPECIFIED:
            width = media_width; break;
        case MeasureSpec.AT_MOST:
        	if( hmode == MeasureSpec.EXACTLY ) {
        		width = Math.min( (media_width * hsize)/media_height, wsize);
        		break;
        	}
        case MeasureSpec.EXACTLY:
        	width = wsize; break;
        }
        // Mirror of the width rules, with the same fall-through into EXACTLY.
        switch(hmode) {
        case MeasureSpec.UNSPECIFIED:
            height = media_height; break;
        case MeasureSpec.AT_MOST:
        	if( wmode == MeasureSpec.EXACTLY ) {
        		height = Math.min( (media_height * wsize)/ media_width, hsize);
        		break;
        	}
        case MeasureSpec.EXACTLY:
        	height = hsize; break;
        }
        // どちらも AT_MOST の場合、縦横比が崩れないように計算
        if( hmode ==  MeasureSpec.AT_MOST && wmode == MeasureSpec.AT_MOST ) {
            // With both AT_MOST, both sizes first fell through to the full limits, and the side
            // that would overflow is shrunk. With media 1280x720 in 1000x1000, w_m_h is 562, below
            // 1000, so the height becomes 562.
            int w_m_h = (media_height * width)/media_width;
            int h_m_w = (media_width * height)/media_height;
            if (w_m_h < height ) {
            	height = w_m_h;
            } else {
                width = h_m_w;
            }
        }

        // These minimum clamps may override the ratio-based sizes.
        width = Math.max(getSuggestedMinimumWidth(), width);
        height = Math.max(getSuggestedMinimumHeight(), height); 
        if( size_init) {
        	view_width = width;
        	view_height = height;
        }
        // View の大きさを設定します。
        setMeasuredDimension(width, height);
    }

    Context ctx;

    @Override
    public boolean onTouchEvent( MotionEvent event ) {
		float evx = event.getX();
		float evy = event.getY();
    	if( view_width > 0 && view_height > 0) {
    		if( rtspTask!= null) {
    			if( rtspTask.uibc_enable) {
    				// Scales view pixels to video pixels: media 1280x720 shown at 640x360 gives
    				// factor 2, so a touch at (100,50) is sent as (200,100).
    				final float fx = (float)media_width  / view_width;
    				final float fy = (float)media_height / view_height;
    				final int x = (int)(evx*fx);
    				final int y = (int)(evy*fy);

    				// Only down, up and move are forwarded; other actions such as cancel are
    				// dropped.
    				switch( event.getAction()) {
    				case MotionEvent.ACTION_DOWN:
    					rtspTask.uibcSend( MotionEvent.ACTION_DOWN, x, y);
    					break;
    				case MotionEvent.ACTION_UP:
    					Log.d("v TouchEvent", "UP X:"+x+",Y:"+y);
    					rtspTask.uibcSend( MotionEvent.ACTION_UP, x, y);
    					break;
    				case MotionEvent.ACTION_MOVE:
    					rtspTask.uibcSend( MotionEvent.ACTION_MOVE, x, y);
    					break;
    				}
    			}
    		}
    	}
    	// Always claims the event so the view keeps receiving the rest of the gesture.
    	return true;
    }
	

}
