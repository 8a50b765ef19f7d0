/*
 * Plays live or historical camera video through an FFmpegJavaCvPlayer drawn on a SurfaceView, with
 * a still image and an error view as fallbacks. The controller calls setVideo to store the source
 * (null meaning live), reset state and hide the surface, and then initPlayerStart shows the
 * surface. The surfaceCreated callback then runs preparePlayer, which builds the URL, creates the
 * player and calls prepareAsync behind a buffering dialog. onPrepared then starts playback.
 * onError retries once through setVideo before showing an error. Pause and destroy release the
 * player and dismiss the dialog.
 */
package com.renratia.mobile.symphony.ui.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.IHistoricalSource;
import com.renratia.mobile.symphony.tasks.handlers.impl.TouchHandler;
import com.renratia.mobile.symphony.ui.IVideoUrlProvider;
import com.renratia.mobile.symphony.ui.controllers.impl.CameraControllerH264;
import com.renratia.mobile.symphony.ui.impl.FFmpegJavaCvPlayer;
import com.renratia.mobile.symphony.ui.impl.PTZCameraActivityBase;

/**
 * The MediaPlayer listener interfaces let this activity be passed to the player's setters in
 * preparePlayer, but only completion, prepared and error listeners are registered there. The
 * surface callback is registered in setupSurface, and the cancel listener on the buffering dialog.
 */
public class CameraActivityH264 extends PTZCameraActivityBase implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
        SurfaceHolder.Callback, DialogInterface.OnCancelListener, MediaPlayer.OnErrorListener
{
    /**
     * Instance of the players that handles the video playback for both historical and live views
     */
	private FFmpegJavaCvPlayer m_player = null; // ffmpeg player
    
    /**
     * Dialog shown to indicate to the user that the application is buffering video
     */
    private ProgressDialog m_bufferingDialog = null;
    
    /**
     * Flag indicating that currently a video is playing
     */
    private boolean m_playing = false;
    
    /**
     * How many times connect to play video - 1 is normal, 2 indicates a failed second one
     */
    private int m_numConnectAttempts = 0;
    
    /**
     * Gesture controller
     */
    private TouchHandler m_gestureTouchHandler = null;
    
    /**
     * Merges all our touch handlers (gestures and PTZ) into a single touch listener.
     */
    private MultipleOnTouchListeners m_multipleOnTouchHandlers = null;

    /* Historical source to play; null for live video */
    IHistoricalSource m_source = null;
    
    /**
     * Layout and controller are set before super.onCreate, so the base class's onCreate already
     * has both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d("Symphony", "CameraActivityH264::onCreate().");

        setContentView(R.layout.camera_h264);
        setController(new CameraControllerH264(this));
        super.onCreate(savedInstanceState);

        // Must follow setController, because TouchHandler is constructed with getController().
        setupOnTouchHandlers();

        // The prev and next buttons stay hidden until preparePlayer chooses which to show for live
        // or historical video.
        getImage().setVisibility(View.GONE);
        getNextButton().setVisibility(View.GONE);
        getPrevButton().setVisibility(View.GONE);
    }    

    public SurfaceView getSurface()
    {
        return (SurfaceView)findViewById(R.id.videoSurface);
    }
    
    /**
     * This image will be shown when an image(jpeg) is received from the server while no video is playing.
     */
    public ImageView getImage()
    {
        return (ImageView)findViewById(R.id.cameraImage);
    }
 
    public FrameLayout getVideoFrame()
    {
        return (FrameLayout) findViewById(R.id.videoFrame);
    }
    
    @Override
    protected void onPause()
    {   
        // Pausing always releases the player. Since releaseMediaPlayer and dismissBufferingDialog
        // both check for null, the second cleanup in onDestroy is a no-op when nothing new was
        // created.
        super.onPause();
        cleanup();
    }
    
    @Override
    protected void onDestroy()
    {   
        super.onDestroy();
        cleanup();
    }

    
    private void cleanup()
    {
        cleanupVideo();
        dismissBufferingDialog();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    
    protected void updateViewVisibility()
    {
        // m_showError comes from the base class; an error hides both the surface and the frame
        // around it.
        super.updateViewVisibility();

        // Make sure HasError -> No Video No Image
        if (m_showError)
        {
            getSurface().setVisibility(View.GONE);
        }


        getVideoFrame().setVisibility(m_showError ? View.GONE : View.VISIBLE);
    }    

    @SuppressLint("ClickableViewAccessibility")
	private void setupOnTouchHandlers()
    {
        // The combined listener and gesture handler are created only once. The error layout,
        // however, receives a new TouchHandler on each call.
        if (m_multipleOnTouchHandlers == null)
        {
            m_multipleOnTouchHandlers = new MultipleOnTouchListeners();
            if (m_gestureTouchHandler == null)
            {
                m_gestureTouchHandler = new TouchHandler(getController());
            }
            // Surface touches go through MultipleOnTouchListeners, so the player sees them before
            // the gesture handler.
            getSurface().setOnTouchListener(m_multipleOnTouchHandlers);
        }
        getErrorLayout().setOnTouchListener(new TouchHandler(getController()));
    }
    
    @SuppressWarnings("deprecation")
	private void setupSurface()
    {
        SurfaceView sfv = getSurface();
        SurfaceHolder holder = sfv.getHolder();
        // Setting the surface type is deprecated and ignored on newer Android versions, hence the
        // suppression on this method.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Registering this activity means surfaceCreated, and therefore preparePlayer, runs when
        // the surface comes into existence.
        holder.addCallback(this);
        
        ViewGroup.LayoutParams layoutParams = sfv.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        sfv.setLayoutParams(layoutParams);
    }

    public void setVideo(IHistoricalSource source)
    {   
        // Every call counts as one connect attempt; onError compares this count with 2 to decide
        // whether to retry.
        m_numConnectAttempts++;
        m_showError = false;
        m_playing = false;
         
        m_source = source;
 
        // The old player is released before a new source is used, so two players never share the
        // surface.
        cleanupVideo();    
        setupSurface();
        
        // Hiding the surface here and showing it in initPlayerStart makes the SurfaceView create a
        // fresh surface, and surfaceCreated then prepares the new player.
        getSurface().setVisibility(View.GONE);

        // hide all PTZ buttons. Since we still can't play video yet, it is too early to check whether it has PTZ
        updatePTZButtons(false);
        
        // Navigation and PTZ controls stay hidden until playback starts.
        getHistoricalButton().setVisibility(View.GONE);
        getLiveButton().setVisibility(View.GONE);
        getPTZModeButton().setVisibility(View.GONE);
        getPTZPresetButton().setVisibility(View.GONE);
    }    
    
    /* Shows the video surface; the player is prepared once the surface is created. */
    public void initPlayerStart()
    {
        getSurface().setVisibility(View.VISIBLE);
    }
    
    @Override
    public void setError(String error)
    {
        super.setError(error);
        // Releasing the player ensures no video keeps running behind the error view.
        cleanupVideo();
    }
    
    public void setSpeed(int speed)
    {
        // Only the current player changes speed; a player built later takes its speed from the
        // controller in preparePlayer.
        if(m_player != null)
        {
        	m_player.setPlaybackSpeed(speed);
        }
    }
    
    /**
     * Called when the surface format or size changes; only logs whether the surface is valid.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        Log.d("Symphony", String.format("CameraActivityH264::surfaceChanged(%d, %d, %d)", format, width, height));
        if (holder.getSurface().isValid())
        {
        	Log.d("Symphony", "holder has an valid surface");
        }
        else
        {
        	Log.e("Symphony", "holder has an invalid surface");
        }
    }
 
    public void surfaceCreated(SurfaceHolder holder)
    {
        Log.d("Symphony", "CameraActivityH264::surfaceCreated()");
		// Runs each time the surface is created, so a new player is prepared for whatever m_source
		// is stored at that moment.
		preparePlayer();
    }
 
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Log.d("Symphony", "CameraActivityH264::surfaceDestroyed()");
    }

    /**
     * Called when the MediaPlayer is ready to be started (when prepare() finishes)
     */
    public void onPrepared(MediaPlayer mp)
    {
        // Reaching prepared means the connection worked, so the current server IP type is marked
        // as working before playback starts.
        getController().getConnectionManager().getServerIpTypePicker().setLastIpTypeWorks(true);
    	startVideoPlayBack();
    }
    
    public void onCompletion(MediaPlayer mp)
    {
        Log.d("Symphony", "CameraActivityH264::onCompletion()");
    }
 
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
    {
    	
    }
     
    /* Called when there is an error on the player. Marks the last IP type as not working and retries once before showing an error. */
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // Marks the IP type as failed first, so the retry can use whatever the picker selects
        // next.
        getController().getConnectionManager().getServerIpTypePicker().setLastIpTypeWorks(false);
        
        // First setVideo makes the count 1, and the first error retries because 1 < 2. The retry's
        // setVideo makes it 2, so a second error shows the decoder message instead.
        if (m_numConnectAttempts < 2)
        {
            setVideo(getController().getHistoricalSource());
            initPlayerStart();
        }
        else
        {
            showVideoError(R.string.videoErrorDecoder);
            Log.e("Symphony", "CameraActivityH264::onError() - Video decode error (" + what + ", " + extra + ")");
        }

        // On the retry path setVideo has just cleared m_playing, so this returns false. It returns
        // true only when the error arrives after startVideoPlayBack.
        return m_playing;
    }
    
    private void showVideoError(int errorMessage)
    {
        // The buffering dialog is dismissed first so it can't stay over the error view; setError
        // then releases the player.
        dismissBufferingDialog();

        setError(getApplication().getResources().getString(errorMessage));
        getImage().setVisibility(View.GONE);
    }
 
    public void onBufferingUpdate(MediaPlayer mp, int percent)
    {
        Log.d("Symphony", "CameraActivityH264::onBufferingUpdate() - Buffering " + percent + "%.");
    }

    
    /**
     * Stops one given player off the UI thread. It keeps its own reference, so replacing m_player
     * later doesn't change which player is stopped. It never calls release.
     */
    private class StopPlayerAsyncTask extends AsyncTask<String, Void, String>
    {
    	private FFmpegJavaCvPlayer m_activityPlayer = null;

        public StopPlayerAsyncTask(FFmpegJavaCvPlayer currPlayer)
        {
        	m_activityPlayer = currPlayer;
        }

        /** This method runs on a background thread so it needs to set all of its state from the constructor. */
        protected String doInBackground(String ... args)
        {            
            try
            {
            	// Any exception from stop is logged and swallowed, because nothing on the UI
            	// thread is waiting for this result.
            	m_activityPlayer.stop();
            }
            catch (Exception exc2)
            {
                Log.d("Symphony", "CameraActivityH264::AsyncStopPlayerTask Error stopping media player: " + exc2.toString());
            }
            return null;
        }

        protected void onProgressUpdate(Void... progress)
        {
        }
        
        @Override
        protected void onPostExecute(String response)
        {
        }

		@Override
		protected void onPreExecute()
		{
		}
    }
    
    private void stopMediaPlayerAsync()
    {
    	// The player stays in m_player after this, only stopped, so releaseMediaPlayer can still
    	// release it later.
    	if(m_player != null)
    	{
    		(new StopPlayerAsyncTask(m_player)).execute();
    	}
    	
    }
    
    public void releaseMediaPlayer()
    {
        if (m_player != null)
        {            
            // A failing stop is only logged, so release and the nulling below still run, and a
            // second call finds m_player null and does nothing.
            try
            {
            	m_player.stop();
            }
            catch (Exception exc)
            {
                Log.d("Symphony", "CameraActivityH264::releaseMediaPlayer::releaseMediaPlayer() - Error stopping media player: " + exc.toString());
            }
            m_player.release();
            m_player = null;
        }
    }
    
    
    private void preparePlayer()
    {
    	try
    	{
    		m_playing = false;
    		// The configured size from settings is encoded into the stream URL rather than applied
    		// to the view.
    		final int width = getConfiguredVideoWidth();
    		final int height = getConfiguredVideoHeight();
    		String videoUrl = "";
    		IVideoUrlProvider urlProvider = getController().getVideoUrlProvider();
    		// A null source selects live video: live shows only the prev button, while historical
    		// shows both prev and next.
    		if(m_source == null)
    		{
    			videoUrl = urlProvider.getLiveUrl(getController().getAssignedCamera().getServerIP(), width, height, isAudioEnabled());
    			getPrevButton().setVisibility(View.VISIBLE);
            	getNextButton().setVisibility(View.GONE);
    		}
    		else
    		{
    			Log.i("Symphony", String.format("CameraActivityH264::setupVideo(): request historical for %s", m_source.toDateTime().toString()));
    			// Historical URLs also carry the controller's current playback speed, which is
    			// applied to the player again below.
    			videoUrl = urlProvider.getHistoricalUrl(getController().getAssignedCamera().getServerIP(), m_source, width, height, isAudioEnabled(), getController().getPlaybackSpeed());
    			getPrevButton().setVisibility(View.VISIBLE);
            	getNextButton().setVisibility(View.VISIBLE);
    		}
    		
    		getImage().setVisibility(View.GONE);
    		// Any earlier player is stopped and released before a new one takes the surface.
    		if(m_player != null)
    		{
    			releaseMediaPlayer();
    		}
    		
        	 m_player = new FFmpegJavaCvPlayer(this, getSurface());
        	
            m_player.setDataSource(videoUrl);
            
            m_player.setOnCompletionListener(this);
            m_player.setOnPreparedListener(this);
            m_player.setOnErrorListener(this);
            
            // player settings depending on video type
            if(m_source == null)
            {
            	// Only historical sources turn throttling on; live streams are played unthrottled.
            	m_player.setThrottlePlayback(false);
            }
            else
            {
            	m_player.setThrottlePlayback(true);
            }
            // set current playback speed
    		m_player.setPlaybackSpeed(getController().getPlaybackSpeed());
            
            // start preparing the player asynchronously
            m_player.prepareAsync();
            // The dialog is dismissed by startVideoPlayBack once onPrepared fires, by
            // showVideoError, or by cleanup. If anything above throws, no dialog is shown.
            showBufferingDialog();

    	
    	}
    	catch(IllegalArgumentException e)
    	{
    		// Argument and state errors are only printed; no error view or retry follows from
    		// them.
    		e.printStackTrace();
    	}
    	catch(IllegalStateException e)
    	{
    		e.printStackTrace();
    	}
    }

    private int getConfiguredVideoWidth()
    {
    	return ((ISymphonyApplication)getApplication()).getSettingsManager().getVideoWidth();
    }
    
    private int getConfiguredVideoHeight()
    {
    	return ((ISymphonyApplication)getApplication()).getSettingsManager().getVideoHeight();
    }

    private boolean isAudioEnabled()
    {
        // Audio is on only when the setting equals "Enabled" exactly; any other value, including a
        // different letter case, turns it off.
        return ((ISymphonyApplication)getApplication()).getSettingsManager().getLiveVideoAudio().equals("Enabled");
    }    
    
    private void cleanupVideo()
    {
        releaseMediaPlayer();   
    }
    
    private void startVideoPlayBack()
    {
		// The dialog is dismissed even when the player was released before its prepared callback
		// arrived, and nothing else happens then.
		dismissBufferingDialog();
		if (m_player == null)
		{
			return;
		}
		Log.d("Symphony", "CameraActivityH264::startVideoPlayBack() - Playback starting");
		m_player.start();	
		updatePTZMode();
		getImage().setVisibility(View.GONE);
		getSurface().setVisibility(View.VISIBLE);
		    
		// m_playing turns true only here; onError returns it.
		m_playing = true;
		showPlaying();
    }
    
    private void showBufferingDialog()
    {
        // Dismissing first keeps at most one buffering dialog open.
        dismissBufferingDialog();
        m_bufferingDialog = ProgressDialog.show(this,
                        getResources().getString(R.string.pleaseWait),
                        getResources().getString(R.string.bufferingVideo), true);
        // A cancelable dialog routes the back key to onCancel, which leaves the activity.
        m_bufferingDialog.setOnCancelListener(this);
        m_bufferingDialog.setCancelable(true);
    }
    
    private void dismissBufferingDialog()
    {
        if (m_bufferingDialog != null)
        {
            m_bufferingDialog.dismiss();
            m_bufferingDialog = null;
        }
    }
    
    public void onCancel(DialogInterface dialog)
    {
    	// User clicked the cancel button so we are done with the video.  Just quit.
        onBackPressed();
    }

    @Override
    protected boolean isLive()
    {
        return ((CameraControllerH264)getController()).isLive();
    }
    
    public int getVideoTime()
    {
        // Returns 0 when there is no player; otherwise it is the player's current position.
        if (m_player == null)
        {
            return 0;
        }
        
        return m_player.getCurrentPosition();
    }

    public void pauseVideo()
    {
        // Pausing is the same as stopping, and stopping happens asynchronously.
        stopVideo();
    }
    
    public void stopVideo()
    {
        try
        {
            if (m_player != null)
            {
            	stopMediaPlayerAsync();
            }
        }
        catch (IllegalStateException ignored)
        {
            // Ignored
        }
    }

    public void setImage(Bitmap image)
    {
        // Images are ignored while video plays or an error is shown. For example, a JPEG that
        // arrives during buffering is displayed, but one that arrives after start is dropped.
        if ((m_player != null && m_player.isPlaying()) || m_showError)
        {
            return;
        }

        getImage().setVisibility(View.VISIBLE);
        getImage().setImageBitmap(image);
        // Brings the image in front of the surface so it draws over the video area.
        getImage().bringToFront();
    }
    
    /* Gives touch events to the player first, then to the gesture handler if the player did not handle them. */
    class MultipleOnTouchListeners implements View.OnTouchListener
    {
        public boolean onTouch(View v, MotionEvent event)
        {
        	boolean returnVal = false;
        	if(m_player != null)
        	{
        		// The player gets the event first. The gesture handler sees it only when there is
        		// no player or the player returns false.
        		returnVal = m_player.onTouchEvent(event);
        	}
            if (!returnVal)
            {
                returnVal = m_gestureTouchHandler.onTouch(v, event);
            }
            return returnVal;
        }
    }
}
