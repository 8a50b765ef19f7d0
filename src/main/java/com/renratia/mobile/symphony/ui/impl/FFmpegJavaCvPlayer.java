/*
 * Plays a video stream through FFmpeg, using JavaCV, onto an Android SurfaceView by drawing each
 * frame on the surface canvas, with pinch zoom and drag panning. The host sets the path and
 * listeners and calls prepareAsync(). That starts a VideoProcessingThread, which opens the
 * grabber, sizes its buffers from the video dimensions, grabs one frame, posts onPrepared and then
 * waits until start() sets m_startRequested and notifies. The loop then grabs frames, drops some
 * to cap the frame rate, resizes and converts each to RGBA and draws it at m_imageRectangle.
 * UI-thread touch and surface callbacks share that rectangle, the zoom factors and the change
 * flags with the thread; after playback ends, the last frame is kept so zoom, pan and resize can
 * redraw it statically.
 */
package com.renratia.mobile.symphony.ui.impl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Timer;
import java.util.TimerTask;

import org.bytedeco.javacpp.opencv_core.IplImage;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.OpenCVFrameConverter;

import static org.bytedeco.javacpp.opencv_core.IPL_DEPTH_8U;
import static org.bytedeco.javacpp.opencv_imgproc.CV_BGR2RGBA;
import static org.bytedeco.javacpp.opencv_imgproc.cvCvtColor;
import static org.bytedeco.javacpp.opencv_imgproc.cvResize;

public class FFmpegJavaCvPlayer implements SurfaceHolder.Callback {

   /**
    * Conversion divisors between microseconds, nanoseconds, milliseconds and seconds, used by the
    * position, throttle and frame-rate code.
    */
   private final static long US_TO_MS              = 1000;
   private final static long NANO_TO_MS            = 1000000;
   private final static long NANO_TO_SECONDS       = 1000000000;
   /**
    * Used twice: as the timestamp jump that makes updatePlaybackPositions rebase the position,
    * and, converted to 8000 ms, as the upper limit on a throttle sleep.
    */
   private final static long MAX_FRAME_INTERVAL_US = 8 * 1000000; //8 seconds
   
   /**
    * Compared with width times height of a candidate rectangle, computed in long; a zoom or
    * surface change whose area reaches this value is not applied, and the old rectangle and
    * buffers stay in use.
    */
   private final static long MAX_IMAGE_AREA_SIZE = 11000000; // Limit it to protect from OutOfMemoryError.
   
   /**
    * Passed to the grabber as the "stimeout" option string.
    */
   private final static int CONNECT_TIMEOUT_US = 8000000;  // Just some longish timeout. In microseconds.

   private SurfaceHolder m_surfaceHolder;
   private String m_videoPath = "";
   /**
    * Current surface size, seeded from the view in the constructor and updated by surfaceChanged,
    * which first copies the old values into the prev fields so scaleImageArea can map the old
    * visible center onto the new size.
    */
   private int m_surfaceWidth = 0;
   private int m_surfaceHeight = 0;
   private int m_prevSurfaceWidth = 0;
   private int m_prevSurfaceHeight = 0;
   private int m_videoWidth = 0;
   private int m_videoHeight = 0;
   /**
    * Filled in by initMinFrameIntervalToLimitFps when the thread starts; with MAX_FPS 8 it is
    * 93,750,000 ns.
    */
   private int m_minFrameIntervalNanoSec = 0;   
 
   private SurfaceView   m_surfaceView;
   private Thread        m_videoThread;
   private VideoProcessingThread m_videoThreadLoop;
   /**
    * Position bookkeeping: m_playbackPositionUs accumulates time from segments closed by timestamp
    * jumps, and start/last bound the current segment; getCurrentPosition sums them.
    */
   private volatile long m_startPlaybackTimestampUs = 0;
   private volatile long m_lastFramePlaybackTimestampUs = 0;
   private volatile long m_playbackPositionUs = 0;
   /**
    * Set true by the video thread when it renders a frame and false when its loop ends; the touch,
    * zoom and surface handlers redraw the saved image themselves only while it is false.
    */
   private boolean       m_isPlaying = false;
   /**
    * Set on the UI thread and consumed by the video thread at the top of each loop pass, which
    * rebuilds the rectangle and buffers and then clears both flags.
    */
   private volatile boolean m_surfaceChanged = false;
   private volatile boolean m_zoomChanged = false;

   private ScaleGestureDetector m_scaleGestureDetector;

   private enum  TouchMode {None, Drag, Zoom};

   private TouchMode m_touchMode = TouchMode.None;

   /**
    * Monitor and flag for the start handshake: prepareAsync clears the flag, start() sets it and
    * notifies, and the video thread waits on it after preparation.
    */
   private Object m_startCommandEvent = new Object();
   private boolean m_startRequested = false;

   private Activity              m_activity              = null;
   /**
    * Guards m_lastOriginalVideoImage across saveLastImage on the video thread and surfaceChanged
    * and release() on the caller side.
    */
   private Object                m_lastImageLock         = new Object();
   /**
    * Bitmap of the saved image at the current rectangle size, replaced by
    * renderStaticImageOnSurface and reused by drag redraws so they skip the resize.
    */
   private Bitmap                m_lastResizedBitmap     = null;
   private IplImage              m_lastOriginalVideoImage = null;

   private OnPreparedListener    m_onPreparedListener = null;
   private OnCompletionListener  m_onCompletionListener = null;
   private OnErrorListener       m_onErrorListener = null;

   /**
    * Decremented by each non-zoom move event and reset to 4 by the scale listener at the start and
    * end of a pinch.
    */
   private volatile int m_numTouchMoveEventsToDropAfterZoom = 0;

   /**
    * Where the image is drawn, in surface coordinates; when zoomed it can be larger than the
    * surface, with negative left or top after panning. It is always replaced by a new Rect rather
    * than changed in place.
    */
   private volatile Rect    m_imageRectangle                = new Rect(0,0,0,0);
   private PointF           m_lastTouchPosition             = new PointF(0,0);

   /**
    * Divisor of the frame-to-frame wait in throttlePlayback; 2 halves each wait.
    */
   private volatile int     m_playbackSpeed = 1;
   /**
    * The current factor is the one in use for the rectangle and buffers; the requested one comes
    * from the pinch gesture, is never below 1, and becomes current only when its rectangle is
    * accepted.
    */
   private volatile float   m_currentZoomScaleFactor = 1.0f;
   private volatile float   m_requestedZoomScaleFactor = 1.0f;

   /**
    * When false, frames are drawn as fast as they are grabbed, subject only to the frame-rate cap;
    * when true, the thread sleeps to follow the stream timestamps.
    */
   private boolean         m_throttlePlayback = false;
   

   
  
   /**
    * Registers itself as the holder callback, so later surface size changes reach surfaceChanged.
    */
   public FFmpegJavaCvPlayer(Activity  activity, SurfaceView surfaceView) {
      
      if (surfaceView == null) {
         throw new IllegalArgumentException("surfaceView");
      }

      if (activity == null) {
         throw new IllegalArgumentException("activity");
      }

      m_activity = activity;
      m_surfaceView = surfaceView;
      m_surfaceHolder = m_surfaceView.getHolder();
      m_surfaceWidth = m_surfaceView.getWidth();
      m_surfaceHeight = m_surfaceView.getHeight();
      m_surfaceHolder.addCallback(this);
   }  

   public void setDataSource(String videoPath) {
      m_videoPath = videoPath;
   }

   public void setOnCompletionListener(OnCompletionListener l) {
      m_onCompletionListener = l;
   }

   public void setOnPreparedListener(OnPreparedListener l) {
      m_onPreparedListener = l;
   }

   public void setOnErrorListener(OnErrorListener l) {
      m_onErrorListener = l;
   }


   /**
    * Returns at once; the outcome arrives as onPrepared or onError on the main thread. Clearing
    * the flag makes the new thread wait for a fresh start() call.
    */
   public void prepareAsync() {
      m_startRequested = false;
      m_videoThreadLoop = new VideoProcessingThread();
      m_videoThread = new Thread(m_videoThreadLoop);
      m_videoThread.start();
   }


   /**
    * The scale detector is created here, so pinch zoom only works after start(). Setting the flag
    * before notify also covers a thread that has not yet reached its wait: it sees the flag and
    * skips the wait.
    */
   public void start() {
     synchronized (m_startCommandEvent) {
         m_scaleGestureDetector = new ScaleGestureDetector(m_activity, new ScaleListener());
         m_startRequested = true;
         m_startCommandEvent.notify();
      }
   }


   /**
    * The loop sees the cleared flag only between frames, so the join gives it up to 2000 ms before
    * an interrupt, which also breaks a thread parked in the start wait. Clearing both references
    * lets a later prepareAsync build new ones.
    */
   public void stop() {
      
      if (m_videoThreadLoop != null) {
         
         m_videoThreadLoop.stop();

         try {
            
            //Just to make sure we've stopped video thread and released all resources we are trying to join it for some timeout.
            if (m_videoThread != null) {
               m_videoThread.join(2000);
               if (m_videoThread.isAlive()) {
                  m_videoThread.interrupt();
               }
            }

         } catch (InterruptedException e) {
            e.printStackTrace();
         }
         m_videoThreadLoop = null;
         m_videoThread = null;
         
      }
      
   }


   public void setThrottlePlayback(boolean throttlePlayback) {
      m_throttlePlayback = throttlePlayback;
   }


   public void setPlaybackSpeed(int speed) {
      m_playbackSpeed = speed;
   }


   public boolean isPlaying() {
      return m_isPlaying;
   }


   /**
    * Example: accumulated 0, segment start 5,000,000 us, last frame 12,500,000 us gives (0 +
    * 7,500,000) / 1000 = 7500 ms.
    */
   public int getCurrentPosition() {
      return (int)((m_playbackPositionUs + (m_lastFramePlaybackTimestampUs -  m_startPlaybackTimestampUs)) / US_TO_MS);
   }


   /**
    * Releases the native memory of the frame saved at the end of playback, under the same lock
    * saveLastImage and surfaceChanged use.
    */
   public void release() {
      synchronized (m_lastImageLock) {
         if (m_lastOriginalVideoImage != null) {
            m_lastOriginalVideoImage.release();
         }
      }
   }


   public int getVideoWidth() {
      return m_videoWidth;
   }

   public int getVideoHeight() {
      return m_videoHeight;
   }

   /**
    * The scale detector sees each event first, so a pinch switches the mode to Zoom before the
    * move handling below. Returns true only for drag moves it handled and for moves dropped after
    * a zoom.
    */
   public boolean onTouchEvent(MotionEvent event) {
      if (m_scaleGestureDetector != null) {
         m_scaleGestureDetector.onTouchEvent(event);
      }

      boolean ret = false;

      switch (event.getAction()) {
         case MotionEvent.ACTION_DOWN:
            // Anchor for the first drag delta.
            m_lastTouchPosition = new PointF(event.getX(), event.getY());
            break;
         case MotionEvent.ACTION_UP:
            m_touchMode = TouchMode.None;
            break;
         case MotionEvent.ACTION_MOVE:
            if (m_touchMode != TouchMode.Zoom) {

               // Drop the first move events that follow a zoom gesture
               if (--m_numTouchMoveEventsToDropAfterZoom > 0) {
                  // With the counter reset to 4, the pre-decrement gives 3, 2 and 1 for the next
                  // three moves, which are swallowed; the fourth gives 0 and is handled, and later
                  // values go negative, so no more moves are dropped.
                  return true;
               }

               // While playing, an image that fits inside the surface is not panned and the event
               // is left unhandled; when stopped, the clamps below reduce such a delta to zero
               // instead.
               if (m_isPlaying) {
                  if (m_imageRectangle.width() <= m_surfaceWidth && m_imageRectangle.height() <= m_surfaceHeight) {
                     break;
                  }
               }

               m_touchMode = TouchMode.Drag;
               PointF touchPosition = new PointF(event.getX(), event.getY());
               float deltaX = touchPosition.x - m_lastTouchPosition.x;
               float deltaY = touchPosition.y - m_lastTouchPosition.y;

               // Clamped so no edge of an oversized image moves inside the surface, which would
               // leave an empty strip.
               deltaX = ensurePositionDeltaXInRange(deltaX);
               deltaY = ensurePositionDeltaYInRange(deltaY);

               // The anchor moves to the raw finger position, not the clamped one, so the next
               // delta is measured from where the finger is.
               m_lastTouchPosition = new PointF(event.getX(), event.getY());

               m_imageRectangle = new Rect(m_imageRectangle.left + (int) deltaX, m_imageRectangle.top + (int) deltaY,
                     m_imageRectangle.right + (int) deltaX, m_imageRectangle.bottom + (int) deltaY);

               // While playing, the video thread draws its next frame at the new rectangle; when
               // stopped, the saved image is redrawn here, from the cached bitmap when one exists.
               if (!m_isPlaying && m_lastOriginalVideoImage != null && !m_lastOriginalVideoImage.isNull()) {                  

                     if (m_lastResizedBitmap != null) {
                        renderBitmap(m_surfaceHolder, m_lastResizedBitmap, m_imageRectangle);
                     } else {
                        renderStaticImageOnSurface(m_lastOriginalVideoImage, m_surfaceHolder, m_imageRectangle);
                     }
                  
               }

               ret = true;

            }
            break;
      }

      return ret;
   }


   /**
    * Example: surface 1000 wide, image left -300, right 1500. A delta of +500 would give left 200,
    * so it becomes 300 and left lands on 0. A delta of -600 would give right 900, so it becomes
    * 1000 - 1500 = -500 and right lands on 1000. An image no wider than the surface never moves.
    */
   private float ensurePositionDeltaXInRange(float deltaX) {
      if (m_imageRectangle.width() <= m_surfaceWidth) {
         deltaX = 0;
      } else if (m_imageRectangle.left + (int) deltaX > 0) {
         deltaX = -1 * m_imageRectangle.left;
      } else if (m_imageRectangle.right + (int) deltaX < m_surfaceWidth) {
         deltaX = m_surfaceWidth - m_imageRectangle.right;
      }

      return deltaX;
   }


   /**
    * Vertical counterpart of the X clamp, with top and bottom in place of left and right and the
    * surface height as the limit.
    */
   private float ensurePositionDeltaYInRange(float deltaY) {
      if (m_imageRectangle.height() <= m_surfaceHeight) {
         deltaY = 0;
      } else if (m_imageRectangle.top + (int) deltaY > 0) {
         deltaY = -1 * m_imageRectangle.top;
      } else if (m_imageRectangle.bottom + (int) deltaY < m_surfaceHeight) {
         deltaY = m_surfaceHeight - m_imageRectangle.bottom;
      }
      return deltaY;
   }


   /**
    * Posted to the main looper so the listener runs on the UI thread although the call comes from
    * the video thread; listeners get null in place of a MediaPlayer.
    */
   private void fireOnPrepared() {
      if (m_onPreparedListener != null) {
         Handler mainLooperHandler = new Handler(Looper.getMainLooper());
         mainLooperHandler.post(new Runnable() {
            @Override
            public void run() {
               m_onPreparedListener.onPrepared(null); //TODO: Is OK to pass null?
            }
         });
      }
   }


   /**
    * Called from the video thread when the size is unknown or FFmpeg fails to load, and from the
    * stall timer; the listener gets null and the fixed values 1 and 1.
    */
   private void fireOnError() {
      if (m_onErrorListener != null) {
         Handler mainLooperHandler = new Handler(Looper.getMainLooper());
         mainLooperHandler.post(new Runnable() {
            @Override
            public void run() {
               m_onErrorListener.onError(null, 1, 1);
            }
         });
      }
   }


   /**
    * Posted from the thread's finally block, so it also follows errors and stops, not just the end
    * of the stream.
    */
   private void fireOnCompletion() {
      if (m_onCompletionListener != null) {
         Handler mainLooperHandler = new Handler(Looper.getMainLooper());
         mainLooperHandler.post(new Runnable() {
            @Override
            public void run() {
               m_onCompletionListener.onCompletion(null); //TODO: Is OK to pass null?
            }
         });
      }
   }


   /**
    * Fits the image into the surface keeping its aspect ratio, multiplies by the zoom factor and
    * centers it. Then it shifts the result so the point shown at the old center stays in view, and
    * clamps the shift. Example: 640x480 into 1080x1920 gives ratios 1.6875 and 4, so it scales by
    * width to (0, 555, 1080, 1365); at zoom 2 it is 2160x1620 at origin (-540, 150). Zero image
    * size gives an empty rectangle.
    */
   private Rect scaleImageArea(int imageWidth, int imageHeight, int surfaceWidth, int surfaceHeight, int prevSurfaceWidth,
         int prevSurfaceHeight, float zoomScaleFactor) {
      Rect res = null;
      if (imageWidth != 0 && imageHeight != 0) {

         float surfaceImageRatioW = (float) surfaceWidth / (float) imageWidth;
         float surfaceImageRatioH = (float) surfaceHeight / (float) imageHeight;

         int newWidth = 0;
         int newHeigth = 0;
         int originX = 0;
         int originY = 0;
         int offsetX = 0;
         int offsetY = 0;

         // The smaller ratio decides, so at zoom 1 the whole image fits and the other axis is
         // letterboxed.
         if (surfaceImageRatioW < surfaceImageRatioH) { //scale by width
            newWidth = (int) (surfaceWidth * zoomScaleFactor);
            newHeigth = (int) (imageHeight * surfaceImageRatioW * zoomScaleFactor);
            originX = (surfaceWidth - newWidth) / 2;
            originY = surfaceHeight / 2 - newHeigth / 2;
         } else { //scale by height
            newWidth = (int) (imageWidth * surfaceImageRatioH * zoomScaleFactor);
            newHeigth = (int) (surfaceHeight * zoomScaleFactor);
            originX = surfaceWidth / 2 - newWidth / 2;
            originY = (surfaceHeight - newHeigth) / 2;
         }

         // The previous rectangle comes from the shared field, not a parameter; for a pure zoom,
         // callers pass the current surface size as the previous one.
         Rect prevScaledImageRect = m_imageRectangle;

         // Keep the previously visible center when the image is larger than the surface
         if (prevScaledImageRect.width() > surfaceWidth && prevSurfaceWidth > 0) {
            // The offset is how far the previous center sat from the surface center, scaled to the
            // new size. Example: previous surface 1080 wide with center 300 gives 1080 * (300 -
            // 540) / 1080 = -240.
            float prevCenterPointX = (prevScaledImageRect.left + prevScaledImageRect.right) / 2;
            offsetX = (int) (surfaceWidth * (prevCenterPointX - prevSurfaceWidth / 2) / prevSurfaceWidth);
         }

         if (prevScaledImageRect.height() > surfaceHeight && prevSurfaceHeight > 0) {
            float prevCenterPointY = (prevScaledImageRect.top + prevScaledImageRect.bottom) / 2;
            offsetY = (int) (surfaceHeight * (prevCenterPointY - prevSurfaceHeight / 2) / prevSurfaceHeight);
         }

         //For Left and Right adjustment
         if (offsetX != 0) {
            // Limits the shift so neither side edge comes inside the surface, the same rule the
            // drag clamp applies.
            if (originX + offsetX > 0) {
               offsetX = -1 * originX;
            } else if (originX + newWidth + offsetX < surfaceWidth) {
               offsetX = surfaceWidth - (originX + newWidth);
            }
         }

         //For Top and Bottom adjustment
         if (offsetY != 0) {
            // Vertical limits differ from the horizontal ones: a top gap is closed only if the
            // bottom also overflows, and a bottom gap only if the top starts above the surface.
            // Otherwise a change in surface height drops the offset and keeps the image centered
            // vertically.
            int bottom = originY + newHeigth + offsetY;
            if (originY + offsetY > 0 && bottom > surfaceHeight) {
               offsetY = -1 * originY;
            } else if (bottom < surfaceHeight && originY < 0) {
               offsetY = surfaceHeight - (originY + newHeigth);
            } else {
               if (surfaceHeight != prevSurfaceHeight) {
                  offsetY = 0;
               }
            }
         }

         res = new Rect(originX + offsetX, originY + offsetY, originX + newWidth + offsetX, originY + newHeigth + offsetY);

      } else {
         res = new Rect(0, 0, 0, 0);
      }
      return res;
   }

   // SurfaceHolder Callback

   @Override
   public void surfaceCreated(SurfaceHolder holder) {
      Log.i("Symphony", String.format("FfmpegJavaCvPlayer. surfaceCreated"));
   }


   @Override
   public void surfaceDestroyed(SurfaceHolder holder) {
      Log.i("Symphony", String.format("FfmpegJavaCvPlayer. surfaceDestroyed"));
   }


   /**
    * The previous size is saved before the new one is stored, and the flag tells the video thread
    * to rebuild. When nothing is playing, the saved image is rescaled and redrawn here, under the
    * lock that guards it.
    */
   @Override
   public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

      m_prevSurfaceWidth = m_surfaceWidth;
      m_prevSurfaceHeight = m_surfaceHeight;
      m_surfaceWidth = width;
      m_surfaceHeight = height;
      m_surfaceChanged = true;

      Log.i("Symphony", String.format("FfmpegJavaCvPlayer. surfaceChanged. New dimentions w: %d h %d", width, height));

      synchronized (m_lastImageLock) {
         if (!m_isPlaying && m_lastOriginalVideoImage != null && !m_lastOriginalVideoImage.isNull()) {
            m_imageRectangle = scaleImageArea(m_videoWidth, m_videoHeight, m_surfaceWidth, m_surfaceHeight, m_prevSurfaceWidth, m_prevSurfaceHeight,
                  m_currentZoomScaleFactor);
            renderStaticImageOnSurface(m_lastOriginalVideoImage, m_surfaceHolder, m_imageRectangle);
         }
      }
   }


   /**
    * Body of m_videoThread; its grabber, working images and bitmap are local to run(), created
    * there and released there.
    */
   class VideoProcessingThread implements Runnable {

      /**
       * Period of the stall check and also the first delay before it runs.
       */
      private static final long CHECK_VIDEO_STATE_INTERVAL_MS = 18000;
      private volatile boolean m_keepRunning = false;
      private long m_prevFrameTimestampUs = 0;
      private long m_previousFrameNanoTime = 0;
      private long m_lastRenderedFrameNanoTime = 0;
      /**
       * Nominal cap passed to initMinFrameIntervalToLimitFps.
       */
      private static final int MAX_FPS = 8;
      private Timer m_checkVideoStateTimer = null;
      private CheckVideoStateTask m_checkVideoStateTask = null;
      /**
       * stopVideoCheckTimer is reached both from stop() on the caller's thread and from run's
       * finally block on this thread.
       */
      private Object m_stopLock = new Object();

      //for FPS measurement
      private int m_frameCounter = 0;
      private long m_frameCounterStartTime = 0;
      

      /**
       * The timer is cancelled first so a stall check cannot post an error after the stop; the
       * loop sees the flag only after finishing its current frame.
       */
      public void stop() {
         stopVideoCheckTimer();
         m_keepRunning = false;
      }


      @Override
      public void run() {

         Log.i("Symphony", "VideoProcessingThread run started");

         // Cleared by stop(); checked after the grabber opens and before each loop pass.
         m_keepRunning = true;
         initMinFrameIntervalToLimitFps(MAX_FPS);

         IplImage frame = null;
         IplImage copyOfFrame = null;
         IplImage resizedFrame = null;
         Bitmap resizedImageBitmap = null;

         OpenCVFrameConverter.ToIplImage converterToIplImage = null;
         
         FFmpegFrameGrabberExt grabber = null;
         
         Frame firstFrame =  null;

         try {
            grabber = new FFmpegFrameGrabberExt(m_videoPath);
            // RTSP over TCP, with a socket timeout given in microseconds.
            grabber.setOption("rtsp_transport", "tcp");
            grabber.setOption("stimeout", Integer.toString(CONNECT_TIMEOUT_US));

            m_checkVideoStateTask = new CheckVideoStateTask();
            m_checkVideoStateTimer = new Timer();
            // Started before the grabber opens, so an open or stream that renders nothing for 18 s
            // is reported through onError.
            m_checkVideoStateTimer.schedule(m_checkVideoStateTask, CHECK_VIDEO_STATE_INTERVAL_MS, CHECK_VIDEO_STATE_INTERVAL_MS);

            try {
               Log.i("Symphony", "VideoProcessingThread run start grabber");
               // A failed start is only printed; execution goes on to the stop and size checks
               // below.
               grabber.start();
            } catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
               e.printStackTrace(); //TODO:
            }

            // A stop requested during a slow open ends the run here; the finally block still
            // closes the grabber and posts completion.
            if (!m_keepRunning) {
               Log.i("Symphony", "VideoProcessingThread. Stop has already been requested, exit.");
               return;
            }

            m_videoWidth = grabber.getImageWidth();
            m_videoHeight = grabber.getImageHeight();

            if (m_videoWidth != 0 && m_videoHeight != 0) {

               // The previous size equals the current one here, so the offset follows the current
               // rectangle. The bitmap and the 4-channel 8-bit image share the rectangle size, so
               // the byte copy into the bitmap matches.
               m_imageRectangle = scaleImageArea(m_videoWidth, m_videoHeight, m_surfaceWidth, m_surfaceHeight, m_surfaceWidth, m_surfaceHeight,
                     m_currentZoomScaleFactor);
               resizedImageBitmap = Bitmap.createBitmap(m_imageRectangle.width(), m_imageRectangle.height(), Bitmap.Config.ARGB_8888);
               resizedFrame = IplImage.create(m_imageRectangle.width(), m_imageRectangle.height(), IPL_DEPTH_8U, 4);

            } else {
               Log.i("Symphony", "VideoProcessingThread couldn't get video size, cannot continue, stoppping...");
               fireOnError();
               return;
            }

            try {
               converterToIplImage = new OpenCVFrameConverter.ToIplImage();
               
               // This frame only confirms that the stream delivers; it is not drawn. If it is
               // null, onPrepared is not posted, but the thread still waits for start().
               firstFrame = grabber.grab();
               if (firstFrame != null) {
                  fireOnPrepared();
               }

               //TODO: ?? timestamps probably can jump here, since it's the start; can it give key frame but still recent frame many minutes ago, non-key frames in between?
               m_startPlaybackTimestampUs = m_prevFrameTimestampUs = grabber.getTimestamp();
               
               //Wait until start() is called
               synchronized (m_startCommandEvent) {
                  // Blocks until start() has been called, before or during the wait. stop() only
                  // clears m_keepRunning and never notifies, so a thread parked here ends only
                  // through the interrupt that stop() sends after its 2 s join; the
                  // InterruptedException is caught below and cleanup still runs.
                  while (!m_startRequested) {
                     // Fine.
                     m_startCommandEvent.wait();
                  }
               }
               
               while (m_keepRunning) {

                  // Pending size or zoom changes are applied before grabbing, so the next frame is
                  // drawn at the new size.
                  if (m_surfaceChanged || m_zoomChanged) {

                     Rect newImageRectangle = null;

                     // A surface change maps the center from the old surface size; a zoom alone
                     // maps it within the same size.
                     if (m_surfaceChanged) {
                        newImageRectangle = scaleImageArea(m_videoWidth, m_videoHeight, m_surfaceWidth, m_surfaceHeight, m_prevSurfaceWidth, m_prevSurfaceHeight, m_requestedZoomScaleFactor);
                     } else {
                        newImageRectangle = scaleImageArea(m_videoWidth, m_videoHeight, m_surfaceWidth, m_surfaceHeight, m_surfaceWidth, m_surfaceHeight, m_requestedZoomScaleFactor);
                     }

                     // Example: 1920x1080 video on a 1080x1920 surface scales by width to
                     // 1080x607.5 times the zoom; zoom 4 gives 4320x2430 = 10,497,600 and is
                     // accepted, zoom 5 gives 5400x3037 = 16,399,800 and is rejected. A rejected
                     // request is dropped, because the flags are cleared below anyway.
                     if (((long) newImageRectangle.width() * (long) newImageRectangle.height()) < MAX_IMAGE_AREA_SIZE) {

                        m_imageRectangle = newImageRectangle;

                        m_currentZoomScaleFactor = m_requestedZoomScaleFactor;

                        // All working buffers are released and rebuilt at the new size;
                        // copyOfFrame is left null so it is recreated with the next frame's depth
                        // and channel count.
                        converterToIplImage = new OpenCVFrameConverter.ToIplImage();
                        releaseResources(frame, copyOfFrame, resizedFrame, resizedImageBitmap);
                        frame = null;
                        copyOfFrame = null;
                        resizedFrame = null;
                        resizedImageBitmap = Bitmap.createBitmap(m_imageRectangle.width(), m_imageRectangle.height(), Bitmap.Config.ARGB_8888);
                        resizedFrame = IplImage.create(m_imageRectangle.width(), m_imageRectangle.height(), IPL_DEPTH_8U, 4);
                     }

                     m_zoomChanged = false;
                     m_surfaceChanged = false;
                  }               

                  // A null grab still updates the position and throttle from the grabber's
                  // timestamp.
                  Frame grabbedFrame = grabber.grab();
                  updatePlaybackPositions(grabber.getTimestamp());
                  if (m_throttlePlayback) {
                     throttlePlayback(grabber.getTimestamp());
                  }
                  
                  if (grabbedFrame != null) {                  
                     // Frames without image channels and frames arriving before the minimum
                     // interval are consumed but not drawn.
                     if (grabbedFrame.imageChannels >=1 && !dropFrameToLimitMaxFps(m_lastRenderedFrameNanoTime)) {
                        m_isPlaying = true;
                        
                        frame = converterToIplImage.convert(grabbedFrame);
                        
                        if (copyOfFrame == null) {
                           // Created lazily because its depth and channel count come from the
                           // first converted frame.
                           copyOfFrame = IplImage.create(m_imageRectangle.width(), m_imageRectangle.height(), frame.depth(), frame.nChannels());
                        }
                        resizeAndRenderImageOnSurface(frame, copyOfFrame, resizedFrame, resizedImageBitmap, m_imageRectangle, m_surfaceHolder);               
                        // Read by both the frame-rate limiter and the stall timer.
                        m_lastRenderedFrameNanoTime = System.nanoTime();
                     }
                  }
               }
            } catch (Exception e) {
               // Also catches the InterruptedException from the start wait or a throttle sleep, so
               // an interrupted thread falls through to the cleanup below.
               e.printStackTrace();
            }

            // A clone of the last frame is kept for static redraws before the working buffers, the
            // frame included, are released.
            m_isPlaying = false;
            saveLastImage(frame);
            releaseResources(frame, copyOfFrame, resizedFrame, resizedImageBitmap);
         } catch (LinkageError e) {
            // FFmpeg's native libraries cannot be loaded on this machine: a failed open.
            Log.e("Symphony", "VideoProcessingThread cannot load FFmpeg: " + e);
            fireOnError();
         } finally {
            // Runs on every exit path, including the early returns: it stops the stall timer,
            // closes the grabber and posts completion.
            stopVideoCheckTimer();
            if (grabber != null) {
               try {
                  grabber.stop();
                  grabber.release();
               } catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
                  Log.e("Symphony", "VideoProcessingThread Exception in finally section: " + e.getMessage());
               }
            }
            fireOnCompletion();
         }
      }
      
      

      /**
       * Cloned because the caller releases the original right afterwards.
       */
      private void saveLastImage(IplImage lastFrame) {
         if (lastFrame != null && !lastFrame.isNull()) {
            synchronized (m_lastImageLock) {
               m_lastOriginalVideoImage = lastFrame.clone();
            }
         }
      }


      /**
       * Example: timestamps 40,000 us apart at speed 1 give a wait of 40 ms; if 15 ms passed since
       * the last call, it sleeps 25 ms. At speed 2 the wait is 20 ms. No sleep happens at 8 ms or
       * less, nor for gaps of 8000 ms or more, so a timestamp jump does not stall the thread.
       */
      private void throttlePlayback(long timestampUs) throws InterruptedException {
         long waitTimeMs = (timestampUs - m_prevFrameTimestampUs) / (US_TO_MS * m_playbackSpeed);
         m_prevFrameTimestampUs = timestampUs;
         long renderTimeMs = (System.nanoTime() - m_previousFrameNanoTime) / NANO_TO_MS;
         long timeToWaitMs = waitTimeMs - renderTimeMs;
         
         if (timeToWaitMs > 8 && timeToWaitMs < MAX_FRAME_INTERVAL_US / US_TO_MS) {
            Thread.sleep(timeToWaitMs);
         }
         
         m_previousFrameNanoTime = System.nanoTime();
      }

      
      /**
       * Counts calls; the first sets the start time, and when the count reaches 88 it logs 88
       * divided by the elapsed seconds and starts over.
       */
      private void calculateAndLogFps() {
         if (m_frameCounter == 0) {
            m_frameCounterStartTime = System.nanoTime();
            m_frameCounter++;
         } else if (m_frameCounter == 88) {
            float elapsedSeconds = ((float)(System.nanoTime() - m_frameCounterStartTime)) / NANO_TO_SECONDS;
            Log.i("Symphony", "VideoProcessingThread +++ FPS: " + Float.toString((float)m_frameCounter/(float)elapsedSeconds) );
            m_frameCounter = 0;
         } else {
            m_frameCounter++;
         }
      }      
      

      /**
       * Example: 1,000,000,000 / 8 = 125,000,000 ns, less a quarter (31,250,000), gives 93,750,000
       * ns, so up to about 10.7 frames per second are drawn.
       */
      private void initMinFrameIntervalToLimitFps(int fps) {
         m_minFrameIntervalNanoSec = (int)(NANO_TO_SECONDS / (long)fps); //in nanoseconds
         m_minFrameIntervalNanoSec = m_minFrameIntervalNanoSec - m_minFrameIntervalNanoSec/4;
      }
      

      /**
       * Measured from the last rendered frame, not the last grabbed one.
       */
      private boolean dropFrameToLimitMaxFps(long prevFrameNanoTime) {
         long timeSinceLastFrameNanoSec = System.nanoTime() - prevFrameNanoTime;
         if (timeSinceLastFrameNanoSec < m_minFrameIntervalNanoSec) {
            return true;
         }
         return false;
      }
      

      private void stopVideoCheckTimer() {
         synchronized (m_stopLock) {
            // Nulled after cancel so a second call, from stop() or the finally block, does
            // nothing.
            if (m_checkVideoStateTimer != null) {
                m_checkVideoStateTimer.cancel();
                m_checkVideoStateTimer = null;
            }            
         }
      }         
      

      /**
       * Runs on the timer's thread every 18 s and posts onError when no frame has been rendered
       * for more than 18,000,000,000 ns; it does not stop playback itself.
       */
      private class CheckVideoStateTask extends TimerTask {

         private static final long MAX_ALLOWED_FRAME_INTERVAL_NANOSEC = 18000000000L;

         @Override
         public void run() {      
            
            if ((System.nanoTime() - m_lastRenderedFrameNanoTime) > MAX_ALLOWED_FRAME_INTERVAL_NANOSEC) {
               fireOnError();
            }
         }                           
      }             
   }
  

   /**
    * Replaces the cached bitmap and renders the image at imageRect. It returns false on an
    * out-of-memory error or any exception, which lets onScale keep the old rectangle and zoom. The
    * temporary images are released in every case; the bitmap stays cached for drag redraws.
    */
   private boolean renderStaticImageOnSurface(IplImage image, SurfaceHolder surfaceHolder, Rect imageRect) {
      boolean renderSucceeded = false;
      IplImage copyOfFrame = null;
      IplImage resizedFrame = null;
      
      try {

         if (m_lastResizedBitmap != null) {
            m_lastResizedBitmap.recycle();
            m_lastResizedBitmap = null;
         }
         
         m_lastResizedBitmap = Bitmap.createBitmap(imageRect.width(), imageRect.height(), Bitmap.Config.ARGB_8888);
         copyOfFrame = IplImage.create(imageRect.width(), imageRect.height(), image.depth(), image.nChannels());
               
         resizedFrame = IplImage.create(imageRect.width(), imageRect.height(), IPL_DEPTH_8U, 4);
         resizeAndRenderImageOnSurface(image, copyOfFrame, resizedFrame, m_lastResizedBitmap, imageRect, surfaceHolder);
         renderSucceeded = true;
      } catch (OutOfMemoryError e) {
         Log.e("Symphony", "renderStaticImageOnSurface. OutOfMemoryError. Perhaps image is too big");
      } catch (Exception e) {
         Log.e("Symphony", "renderStaticImageOnSurface. Exception. " + e.getMessage());
      } finally {
         releaseResources(null, copyOfFrame, resizedFrame, null);
      }
      return renderSucceeded;
   }


   /**
    * Resizes the source into copyOfFrame at the rectangle size, converts BGR to RGBA into the
    * 4-channel image, copies its bytes into the bitmap and draws it; all three targets must have
    * the rectangle's size.
    */
   private void resizeAndRenderImageOnSurface(IplImage image, IplImage copyOfFrame, IplImage resizedFrame, Bitmap resizedImageBitmap, Rect imageRect, SurfaceHolder surfaceHolder) {
         cvResize(image, copyOfFrame);
         cvCvtColor(copyOfFrame, resizedFrame, CV_BGR2RGBA);
         resizedImageBitmap.copyPixelsFromBuffer(resizedFrame.getByteBuffer());
         renderBitmap(surfaceHolder, resizedImageBitmap, imageRect);
   }


   /**
    * Clearing to black blanks the letterbox bars and areas vacated by panning; when lockCanvas
    * returns null, nothing is drawn.
    */
   private void renderBitmap(SurfaceHolder surfaceHolder, Bitmap bitmap, Rect imageRect) {
      if (bitmap == null) {
         Log.e("Symphony", "renderBitmap. Bitmap is null, nothing to render");
         return;
      }
      Canvas surfaceCanvas = surfaceHolder.lockCanvas();
      if (surfaceCanvas != null) {
         surfaceCanvas.drawColor(Color.BLACK);
         surfaceCanvas.drawBitmap(bitmap, imageRect.left, imageRect.top, null);
         surfaceHolder.unlockCanvasAndPost(surfaceCanvas);
      }
   }


   /**
    * Null arguments are skipped, so callers can pass only what they own.
    */
   private void releaseResources(IplImage originalFrame, IplImage copyOfFrame, IplImage resizedFrame, Bitmap resizedImageBitmap) {
      if (resizedImageBitmap != null) {
         resizedImageBitmap.recycle();
      }
      if (originalFrame != null) {
         originalFrame.release();
      }
      if (copyOfFrame != null) {
         copyOfFrame.release();
      }
      if (resizedFrame != null) {
         resizedFrame.release();
      }      
   }

   
   
   /**
    * Example: start 2,000,000 us, last 10,000,000 us, then a timestamp of 30,000,000 us, a 20 s
    * jump. The 8,000,000 us segment is added to the accumulated position and the start moves to
    * 30,000,000, so the reported position stays 8000 ms instead of jumping. The first call, with
    * last still 0, never rebases.
    */
   private void updatePlaybackPositions(long currentFrameTimestampUs) {
      if (m_lastFramePlaybackTimestampUs != 0 && Math.abs(currentFrameTimestampUs - m_lastFramePlaybackTimestampUs) > MAX_FRAME_INTERVAL_US) {
         Log.i("Symphony", "FFmpegJavaCvPlayer.updatePlaybackPositions frames timestamp diff is too big, rebase start playback position");
         m_playbackPositionUs = m_playbackPositionUs + (m_lastFramePlaybackTimestampUs -  m_startPlaybackTimestampUs);
         m_startPlaybackTimestampUs = currentFrameTimestampUs;
      }
      m_lastFramePlaybackTimestampUs = currentFrameTimestampUs;      
   }


   /**
    * Receives events through onTouchEvent, so it runs on the UI thread.
    */
   private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

      @Override
      public boolean onScaleBegin(ScaleGestureDetector detector) {
         // Zoom mode makes onTouchEvent ignore moves until the gesture ends.
         m_touchMode = TouchMode.Zoom;
         m_numTouchMoveEventsToDropAfterZoom = 4;

         return true;
      }

      @Override
      public void onScaleEnd(ScaleGestureDetector detector) {          
         // Marks the zoom pending even when onScale cleared the flag; for a playing video the
         // thread then rebuilds the buffers on its next pass.
         m_zoomChanged = true;
         m_numTouchMoveEventsToDropAfterZoom = 4;
         m_touchMode = TouchMode.None;
      }

      @Override
      public boolean onScale(ScaleGestureDetector detector) {
         
          // While a change is still pending, factors compound on the requested value; otherwise
          // they start from the applied one. Example: from 1.0, factors 1.1 then 1.2 before the
          // thread applies them give 1.1 and then 1.32.
          float newZoomScaleFactor = m_zoomChanged ? (m_requestedZoomScaleFactor * detector.getScaleFactor()) : (m_currentZoomScaleFactor * detector.getScaleFactor() );
          // Zooming out stops at the fitted size.
          m_requestedZoomScaleFactor = Math.max(1, newZoomScaleFactor);

          // Stays false when the clamp brings the request back to the current factor, for example
          // pinching in at zoom 1.
          m_zoomChanged = m_currentZoomScaleFactor != m_requestedZoomScaleFactor;
          
          // When nothing is playing, the new zoom is rendered here; it is adopted only if the area
          // limit holds and rendering succeeds.
          if (!m_isPlaying && m_lastOriginalVideoImage != null && !m_lastOriginalVideoImage.isNull()) {
       
               Rect newImageRectangle = scaleImageArea(m_videoWidth, m_videoHeight, m_surfaceWidth,
                     m_surfaceHeight, m_surfaceWidth, m_surfaceHeight, m_requestedZoomScaleFactor);

               if (((long) newImageRectangle.width() * (long) newImageRectangle.height()) < MAX_IMAGE_AREA_SIZE) {
                  if (renderStaticImageOnSurface(m_lastOriginalVideoImage, m_surfaceHolder, newImageRectangle)) {
                     m_imageRectangle = newImageRectangle;
                     m_currentZoomScaleFactor = m_requestedZoomScaleFactor;
                  }
               }
            }

         return true;
      }
   }

}
