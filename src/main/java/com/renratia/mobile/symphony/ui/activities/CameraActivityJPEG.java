/*
 * Shows a JPEG camera feed in a zoomable image view on the base PTZ camera screen. onCreate sets
 * the layout and a CameraControllerJPEG before the base class's onCreate runs, then wires gestures
 * to that controller. The controller pushes frames in through setImage and resetImage and decides
 * live mode through isLive. Visibility, the next button and the zoom scale are derived from the
 * m_showError flag, that live state and the image view.
 */
package com.renratia.mobile.symphony.ui.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.tasks.handlers.impl.TouchHandler;
import com.renratia.mobile.symphony.ui.controllers.impl.CameraControllerJPEG;
import com.renratia.mobile.symphony.ui.impl.PTZCameraActivityBase;
import com.renratia.mobile.symphony.ui.impl.SymphonyGestureDetector;
import com.renratia.mobile.symphony.ui.impl.ZoomImageView;

public class CameraActivityJPEG extends PTZCameraActivityBase
{	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d("Symphony", "CameraActivityJPEG::onCreate().");
		setContentView(R.layout.camera_jpeg);
		
		// Layout and controller are both in place before super.onCreate runs; setupSwipeHandlers
		// comes after, since it reads getController().
		setController(new CameraControllerJPEG(this));
		
		super.onCreate(savedInstanceState);

		this.setupSwipeHandlers();
        
        showPlaying();
	}
	
	public ZoomImageView getImage()
	{
		return (ZoomImageView)findViewById(R.id.cameraImage);
	}
	
	public FrameLayout getVideoFrame()
	{
		return (FrameLayout)findViewById(R.id.videoFrame);
	}
	
	@Override
	protected void updateViewVisibility()
	{
		super.updateViewVisibility();
		
		// The image and the video frame hide together whenever m_showError is true and are shown
		// otherwise.
		this.getImage().setVisibility(m_showError ? View.GONE : View.VISIBLE);
		this.getVideoFrame().setVisibility(m_showError ? View.GONE : View.VISIBLE);
	}	
	
	private void setupSwipeHandlers()
	{
		// Swipes on the image and touches on the error layout both reach the same controller,
		// through a GestureDetector and a TouchHandler.
		GestureDetector swipe = new GestureDetector(new SymphonyGestureDetector(this.getController()));

		this.getImage().setSwipeDetector(swipe);
		
		this.getErrorLayout().setOnTouchListener(new TouchHandler(this.getController()));		
	}
	
	public void setImage(Bitmap bitmap)
	{
		this.clearError();
		this.getImage().setImageBitmap(bitmap);
	}
	
	public void resetImage() {
		this.clearError();
		// A null bitmap empties the view, again after clearing any error.
		this.getImage().setImageBitmap(null);
	}
	
	@Override
	protected boolean isLive()
	{
		return ((CameraControllerJPEG) this.getController()).isLive();
	}
	
	public void updateNextButton()
	{
		this.getNextButton().setEnabled(!this.isLive());
		// In live mode the button is disabled and INVISIBLE, so it still keeps its layout space;
		// otherwise it is enabled and visible.
		this.getNextButton().setVisibility(this.isLive() ? View.INVISIBLE : View.VISIBLE);
	}
	
	@Override
	public float getScaleFactor()
	{
		return this.getImage().getScaleFactor();
	}
	
	@Override
	public void resetScaleFactor()
	{
		this.getImage().resetScaleFactor();
	}
}
