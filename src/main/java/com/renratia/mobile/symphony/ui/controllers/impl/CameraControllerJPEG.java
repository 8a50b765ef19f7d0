/*
 * Shows a camera as a chain of still JPEG frames. Each successful fetch starts the next, so frames
 * arrive back to back. loadState goes on only when the connection manager reports JPEG use: it
 * opens a new stream, marks the controller active and starts the chain. saveState cancels pending
 * tasks and clears the active flag, which stops the chain. Failures open a new stream and retry
 * after a back-off delay until an error threshold is reached, except access-denied, which shows an
 * error and stops. In historical mode each success moves the source forward by the request's
 * elapsed time times the selected speed, and switches back to live once the source catches up at a
 * high speed index.
 */
package com.renratia.mobile.symphony.ui.controllers.impl;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.IHistoricalSource;
import com.renratia.mobile.symphony.model.impl.HistoricalSource;
import com.renratia.mobile.symphony.model.impl.ImageRequest;
import com.renratia.mobile.symphony.tasks.ImageTask;
import com.renratia.mobile.symphony.tasks.ImageTaskArgs;
import com.renratia.mobile.symphony.tasks.handlers.impl.ImageTaskHandler;
import com.renratia.mobile.symphony.ui.activities.CameraActivityJPEG;
import com.renratia.mobile.symphony.ui.controllers.IImageTaskController;
import com.renratia.mobile.symphony.ui.impl.PTZCameraControllerBase;
import com.renratia.mobile.symphony.ui.impl.ScreenStateReceiver;

import java.util.ArrayList;
import java.util.Calendar;

public class CameraControllerJPEG extends PTZCameraControllerBase<CameraActivityJPEG> implements IImageTaskController<ICamera> {

    /**
     * Pending fetches; the guard in loadNextCameraImage keeps this at zero or one entry.
     */
    private ArrayList<ImageTask<ICamera>> m_imageTasks = new ArrayList<ImageTask<ICamera>>();
    private int m_imageHeight = 0;
    private int m_imageWidth = 0;
    /**
     * Consecutive failures, including not-modified replies. It is reset by each success and by
     * refresh, and compared against CAMERA_FULL_SCREEN_ERROR_THRESHOLD.
     */
    private int m_errorCount = 0;
    /**
     * Start time of the latest historical request, used on success to measure how long the frame
     * took. It is set only for historical requests and read only while a historical source exists.
     */
    private Calendar m_imageRequestTime = null;
    /**
     * Set by loadState and cleared by saveState. Chained fetches and delayed retries check it, so
     * none start after state is saved.
     */
    private boolean m_isActive = false;
    /**
     * A Handler bound to the Looper of the thread that builds the controller; back-off retries run
     * there. Posted retries are not removed, and m_isActive keeps them from fetching after
     * saveState.
     */
    private Handler m_backOffHandler = new Handler();

    public CameraControllerJPEG(CameraActivityJPEG activity) {
        super(activity);

        updateForRotation();
        Log.d("Symphony", "CameraControllerJPEG::CameraController() - Initialization complete.");
    }

    @Override
    public void saveState() {
        stopAllImageTasks();

        m_isActive = false;
        super.saveState();
    }

    @Override
    public void loadState() {
        CameraActivityJPEG activity = getActivity();

        if (!getConnectionManager().useJpeg()) {
            activity.setResult(1);
            activity.finish();
            return;
        }

        super.loadState();
        // A new stream is opened before the first fetch of this screen.
        getApplication().getConnectionManager().newStream();
        activity.updatePTZMode();
        m_isActive = true;
        loadNextCameraImage(true);
    }

    private void stopAllImageTasks() {
        while (!m_imageTasks.isEmpty()) {
            ImageTask<ICamera> imageTask = m_imageTasks.remove(0);
            imageTask.cancel(true);
        }
        m_imageTasks.clear();
    }

    private void updateForRotation() {
        m_imageWidth = getActivity().getWidth();
        m_imageHeight = (int)(m_imageWidth * IMAGE_HEIGHT_SCALE_FULL);
    }

    /**
     * Entry point for retries and chained fetches, so a paused historical source ends the chain
     * until play resumes it.
     */
    private void loadNextCameraImageIfNotPaused(boolean cancelCurrent) {
        IHistoricalSource currentVideoTime = getApplication().getVideoTime();
        if ((currentVideoTime != null) && currentVideoTime.isPaused()) {
            return;
        }

        loadNextCameraImage(cancelCurrent);
    }

    @Override
    protected void handleSwipe(IGetCamera getCamera) {
        // The current image is cleared and a new stream opened before the base class switches
        // camera, so no frame of the old camera stays on screen.
        getActivity().resetImage();
        getApplication().getConnectionManager().newStream();
        super.handleSwipe(getCamera);
    }

    private void loadNextCameraImage(boolean cancelCurrent)
    {
        // A fetch already in flight, a screen that is off, or an inactive controller each stop the
        // chain here.
        if (m_imageTasks.size() != 0 || !ScreenStateReceiver.IsScreenOn()|| !m_isActive) {
            return;
        }

        if (m_camera == null) {
            getActivity().finish();
            return;
        }

        IHistoricalSource currentVideoTime = getApplication().getVideoTime();
        ImageTask<ICamera> imageTask = new ImageTask<ICamera>(new ImageTaskHandler<ICamera>(this));
        ImageRequest<ICamera> imageRequest = new ImageRequest<ICamera>(m_camera, cancelCurrent);

        // currentVideoTime == null for live images.
        ImageTaskArgs taskArgs;
        if (currentVideoTime == null) {
            // Live requests carry the camera's last-modified value, which lets the fetch come back
            // as not-modified. Sizes are scaled by the activity's factor: 1080 by 810 at a factor
            // of 1.5 asks for 1620 by 1215.
            taskArgs = ImageTaskArgs.createArgsForLive(getConnectionManager(), imageRequest, m_camera.getLiveLink(), (int)(m_imageWidth * getActivity().getScaleFactor()),
                    (int)(m_imageHeight * getActivity().getScaleFactor()), m_camera.getImageLastModified());
        } else {
            // Timing starts only for historical requests, because only their elapsed time advances
            // the video source.
            m_imageRequestTime = Calendar.getInstance();
            taskArgs = ImageTaskArgs.createArgsForHistorical(getConnectionManager(), imageRequest, m_camera.getHistLink(currentVideoTime), (int)(m_imageWidth * getActivity().getScaleFactor()),
                    (int)(m_imageHeight * getActivity().getScaleFactor()));
        }

        // The task is recorded before execute, so the guard above sees it at once.
        m_imageTasks.add(imageTask);
        imageTask.execute(taskArgs);
    }


    @Override
    public void handleImageFailure(ImageTask<ICamera> task, ICamera camera, int reason) {
        Log.d("Symphony", "CameraController::handleImageFailure() - Error loading image for camera: " + camera.getName());
        handleImageFailureImpl(task, reason);
    }

    private void handleImageFailureImpl(ImageTask<ICamera> task, int reason) {
        // The task is removed first so that a retry or a later refresh is not blocked by the guard
        // in loadNextCameraImage.
        cancelImageTask(task);

        // Start a new stream before any retry.
        getConnectionManager().newStream();

        // If access is denied, there is no need to try again now or later
        if (reason == HTTP_NO_AUTH_403) {
            getActivity().setError(getResources().getString(R.string.noAccess));
            // No retry is scheduled, so the chain ends until refresh or loadState starts it again.
            m_imageTasks.clear();
        }
        else {
            // For example, with a threshold of 3, failures one and two each schedule a retry after
            // the back-off delay. The third shows the error and schedules nothing, so the chain
            // stops until a later fetch succeeds or refresh resets the count.
            m_errorCount++;
            if( m_errorCount < CAMERA_FULL_SCREEN_ERROR_THRESHOLD) {
                m_backOffHandler.postDelayed(new Runnable() {
                    public void run() {
                        loadNextCameraImageIfNotPaused(false);
                    }
                },FAILED_JPEG_BACKOFF_DURATION_IN_MS);
            }
            else {
                // Report persistent errors
                getActivity().setError(getResources().getString(R.string.cameraImageError));
            }
        }
    }

    @Override
    public void handleImageNotModified(ImageTask<ICamera> task, ICamera camera) {
        Log.d("Symphony", "CameraController::handleImageNotModified() - Image not modified for camera " + camera.getName());

        // A not-modified reply gives no new frame, so it follows the failure path: it counts
        // toward the threshold and retries after the back-off delay.
        handleImageFailureImpl(task, HTTP_NOT_MODIFIED);
    }

    @Override
    public void handleImageSuccess(ImageTask<ICamera> task, ICamera camera, Bitmap result, String newLastModifiedTime) {
        Log.d("Symphony", "CameraController::handleImageSuccess() - Loaded image for camera: " + camera.getName());

        getActivity().setImage(result);
        // The new last-modified value is kept for the next live request.
        camera.setImageLastModified(newLastModifiedTime);
        cancelImageTask(task);

        // clear previous error count
        m_errorCount = 0;

        IHistoricalSource videoSource = getApplication().getVideoTime();
        if (videoSource != null && m_imageRequestTime != null) {
            // Elapsed wall time of the request, scaled by the current speed entry. A 400 ms
            // request with a speed entry of 4 moves the source forward by 1600.
            int millisDiff = (int) (Calendar.getInstance().getTimeInMillis() - m_imageRequestTime.getTimeInMillis());
            videoSource.goForward(millisDiff * m_speeds[m_speedIndex]);
            // if we are on live historical image, revert to real live
            if( videoSource.isLive() && m_speedIndex > 6)
            {
                // Once the source reaches live while the speed index is above 6, the index drops
                // to 6 and the historical source is replaced by null, which means live. The
                // last-modified value is also cleared, so the first live request carries none.
                m_speedIndex = 6;
                getApplication().popVideoTime();
                getApplication().pushVideoTime(null);
                camera.setImageLastModified(null);

            }
        }
        getActivity().updateNextButton();
        // Chains the next frame unless a historical source is paused.
        loadNextCameraImageIfNotPaused(false);
    }

    private void cancelImageTask(ImageTask<ICamera> imageTask) {
        imageTask.cancel(true);
        m_imageTasks.remove(imageTask);
    }


    @Override
    public void refresh() {
        // Tracked tasks are dropped without cancelling them, so a new fetch can start at once. A
        // task still running is then removed from an already empty list when its callback arrives.
        m_errorCount = 0;
        getActivity().resetImage();
        m_imageTasks.clear();

        loadNextCameraImage(false);
    }

    public boolean isLive()
    {
        return getApplication().getVideoTime() == null;
    }

    @Override
    public void handlePlayPause()
    {
        Log.d("Symphony", "CameraControllerJPEG::onPlayPause() - Video surface clicked.");
        super.handlePlayPause();
        CameraActivityJPEG activity = getActivity();
        ISymphonyApplication application = getApplication();

        IHistoricalSource currentVideoTime = application.getVideoTime();
        // The live view is swapped for a paused source at the server's current time. Any fetch in
        // flight stops the chain on success, because loadNextCameraImageIfNotPaused sees the
        // pause.
        if (currentVideoTime == null) {
            Log.d("Symphony", "CameraControllerJPEG::onPlayPause() - Pausing live video.");

            IHistoricalSource nowVideoTime = HistoricalSource.now(application.getServerTimeZone());
            nowVideoTime.pause();

            application.popVideoTime();
            application.pushVideoTime(nowVideoTime);
            activity.showPaused();
            activity.updatePTZMode();
        }
        else if (currentVideoTime.isPaused()) {
            Log.d("Symphony", "CameraControllerJPEG::onPlayPause() - Restarting live video.");

            currentVideoTime.play();

            // The chain is restarted directly, since it stopped when the source was paused.
            loadNextCameraImage(false);

            activity.showPlaying();
            activity.updatePTZMode();
        }
        else {
            Log.d("Symphony", "CameraControllerJPEG::onPlayPause() - Pausing historical video.");

            // Nothing is cancelled here; the next success sees the paused source and does not
            // chain another fetch.
            currentVideoTime.pause();
            activity.showPaused();
            activity.updatePTZMode();
        }

    }

    @Override
    protected void pauseVideo() {

    }

}
