package com.renratia.mobile.symphony.ui.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * The image view of the JPEG camera screen, with pinch zoom and, while zoomed, drag to pan. The
 * image is fitted to the view and then scaled by the zoom factor, whatever the size of the bitmap,
 * so the zoom and the pan stay in place while the controller replaces the frame with bitmaps asked
 * for at the zoomed size (getScaleFactor).
 * Each touch event goes to the zoom handling first; the swipe detector gets the events of a gesture
 * that is neither a pinch nor a pan.
 */
public class ZoomImageView extends ImageView
{
	/** The largest zoom; frames are asked for at this many times the fitted size. */
	private static final float MAX_SCALE_FACTOR = 4.0f;

	/** The current zoom, 1.0 = the image fits the view. */
	private float m_scaleFactor = 1.0f;
	/** Offset, in view pixels, of the image's centre from the view's centre. */
	private float m_panX = 0.0f;
	private float m_panY = 0.0f;

	private Matrix m_matrix = new Matrix();
	private ScaleGestureDetector m_scaleDetector;
	private GestureDetector m_swipeDetector = null;
	private int m_touchSlop;

	/** Where the gesture started and where the last move was. */
	private float m_downX;
	private float m_downY;
	private float m_lastX;
	private float m_lastY;
	/** True while a one-finger drag pans the zoomed image. */
	private boolean m_dragging = false;
	/** True once the current gesture is a pinch or a pan; the swipe detector then no longer sees it. */
	private boolean m_consumed = false;

	public ZoomImageView(Context context)
	{
		super(context);
		init(context);
	}

	public ZoomImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public ZoomImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context)
	{
		setScaleType(ScaleType.MATRIX);
		m_scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		m_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Sets the detector that gets the touch events that are not a pinch or a pan (swipes, taps).
	 * @param detector The detector.
	 */
	public void setSwipeDetector(GestureDetector detector)
	{
		m_swipeDetector = detector;
	}

	/**
	 * Gets the current zoom.
	 * @return The zoom, 1.0 when not zoomed; never below 1.
	 */
	public float getScaleFactor()
	{
		return m_scaleFactor;
	}

	/**
	 * Goes back to no zoom, with the image fitted and centred.
	 */
	public void resetScaleFactor()
	{
		m_scaleFactor = 1.0f;
		m_panX = 0.0f;
		m_panY = 0.0f;
		updateMatrix();
	}

	@Override
	public void setImageBitmap(Bitmap bm)
	{
		super.setImageBitmap(bm);
		updateMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		updateMatrix();
	}

	/**
	 * Fits the image to the view, scales it by the zoom and places it by the pan. The pan is kept
	 * within the image: an image larger than the view always covers it, a smaller one is centred.
	 */
	private void updateMatrix()
	{
		Drawable drawable = getDrawable();
		int viewWidth = getWidth();
		int viewHeight = getHeight();

		if (drawable == null || viewWidth == 0 || viewHeight == 0 ||
				drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
		{
			return;
		}

		float imageWidth = drawable.getIntrinsicWidth();
		float imageHeight = drawable.getIntrinsicHeight();
		float scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight) * m_scaleFactor;
		float shownWidth = imageWidth * scale;
		float shownHeight = imageHeight * scale;

		float maxPanX = Math.max(0.0f, (shownWidth - viewWidth) / 2);
		float maxPanY = Math.max(0.0f, (shownHeight - viewHeight) / 2);
		m_panX = Math.max(-maxPanX, Math.min(maxPanX, m_panX));
		m_panY = Math.max(-maxPanY, Math.min(maxPanY, m_panY));

		m_matrix.setScale(scale, scale);
		m_matrix.postTranslate((viewWidth - shownWidth) / 2 + m_panX, (viewHeight - shownHeight) / 2 + m_panY);
		setImageMatrix(m_matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		m_scaleDetector.onTouchEvent(event);

		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				m_consumed = false;
				m_dragging = false;
				m_downX = m_lastX = event.getX();
				m_downY = m_lastY = event.getY();
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger makes the gesture a pinch.
				consumeGesture(event);
				break;

			case MotionEvent.ACTION_POINTER_UP:
				// Go on from the finger that stays down, so the image does not jump.
				int remaining = (event.getActionIndex() == 0) ? 1 : 0;
				m_lastX = event.getX(remaining);
				m_lastY = event.getY(remaining);
				break;

			case MotionEvent.ACTION_MOVE:
				if (m_scaleDetector.isInProgress() || event.getPointerCount() > 1)
				{
					break;
				}

				// A drag pans only while zoomed, and only once it is more than a touch slop long,
				// so a tap on a zoomed image is still a tap.
				if (!m_dragging && m_scaleFactor > 1.0f &&
						(Math.abs(event.getX() - m_downX) > m_touchSlop || Math.abs(event.getY() - m_downY) > m_touchSlop))
				{
					m_dragging = true;
					consumeGesture(event);
				}

				if (m_dragging)
				{
					m_panX += event.getX() - m_lastX;
					m_panY += event.getY() - m_lastY;
					updateMatrix();
				}

				m_lastX = event.getX();
				m_lastY = event.getY();
				break;
		}

		if (!m_consumed && m_swipeDetector != null)
		{
			m_swipeDetector.onTouchEvent(event);
		}

		return true;
	}

	/**
	 * Marks the current gesture as a pinch or a pan and cancels it in the swipe detector, so that
	 * it does not end as a swipe, a tap or a long press.
	 * @param event The current event.
	 */
	private void consumeGesture(MotionEvent event)
	{
		if (m_consumed)
		{
			return;
		}

		m_consumed = true;

		if (m_swipeDetector != null)
		{
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			m_swipeDetector.onTouchEvent(cancel);
			cancel.recycle();
		}
	}

	/**
	 * Scales around the pinch's focus point, keeping the zoom between 1 and MAX_SCALE_FACTOR.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			float newScaleFactor = Math.max(1.0f, Math.min(MAX_SCALE_FACTOR, m_scaleFactor * detector.getScaleFactor()));

			// The point under the focus stays under it: its offset from the image centre grows
			// by the same ratio as the zoom.
			float focusX = detector.getFocusX() - getWidth() / 2.0f;
			float focusY = detector.getFocusY() - getHeight() / 2.0f;
			m_panX = focusX - (focusX - m_panX) * newScaleFactor / m_scaleFactor;
			m_panY = focusY - (focusY - m_panY) * newScaleFactor / m_scaleFactor;

			m_scaleFactor = newScaleFactor;
			updateMatrix();

			return true;
		}
	}
}
