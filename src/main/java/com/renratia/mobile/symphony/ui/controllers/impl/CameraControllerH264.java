/*
 * Drives a full-screen camera view that plays video through the activity's player and fetches one
 * still image per refresh through an ImageTask. loadState goes on only when the connection manager
 * reports RTSP use. refresh clears errors, requests one image, passes the current historical
 * source to the activity and starts the player; a null video time means live throughout.
 * Play/pause and direction changes move the application's video time between live, a paused
 * historical source and a running one, keeping it in step with the player's position.
 */
package com.renratia.mobile.symphony.ui.controllers.impl;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.IHistoricalSource;
import com.renratia.mobile.symphony.model.impl.HistoricalSource;
import com.renratia.mobile.symphony.model.impl.ImageRequest;
import com.renratia.mobile.symphony.tasks.ImageTask;
import com.renratia.mobile.symphony.tasks.ImageTaskArgs;
import com.renratia.mobile.symphony.tasks.handlers.impl.ImageTaskHandler;
import com.renratia.mobile.symphony.ui.activities.CameraActivityH264;
import com.renratia.mobile.symphony.ui.activities.ConnectionsActivity;
import com.renratia.mobile.symphony.ui.controllers.IImageTaskController;
import com.renratia.mobile.symphony.ui.impl.PTZCameraControllerBase;
import com.renratia.mobile.symphony.ui.impl.ScreenStateReceiver;

import java.util.ArrayList;

public class CameraControllerH264 extends PTZCameraControllerBase<CameraActivityH264> implements IImageTaskController<ICamera> {

    /**
     * Pending image fetches. loadNextCameraImage adds a task only when this list is empty, so it
     * holds zero or one task, and each handler callback removes it again.
     */
    private ArrayList<ImageTask<ICamera>> m_imageTasks = new ArrayList<ImageTask<ICamera>>();
    private int m_imageHeight = 0;
    private int m_imageWidth = 0;

    public CameraControllerH264(CameraActivityH264 activity) {
        super(activity);

        updateForRotation();
        Log.d("Symphony", "CameraControllerH264::CameraController() - Initialization complete.");
    }

    @Override
    public void saveState() {
        // Cancels and forgets any pending fetch before the base class saves state, so a later
        // loadState can start a new one; loadNextCameraImage does nothing while this list is
        // non-empty.
        stopAllImageTasks();
        super.saveState();
    }

    @Override
    public void loadState() {
        CameraActivityH264 activity = getActivity();

        // Without RTSP this controller has nothing to play, so the activity finishes with result
        // code 1 and nothing else is loaded.
        if (!getConnectionManager().useRtsp()) {
            activity.setResult(1);
            activity.finish();
            return;
        }

        // Any exception from the base load or from refresh opens ConnectionsActivity; this
        // activity is not finished here.
        try {
            super.loadState();

            if (m_camera == null) {
                activity.finish();
            }
            else {
                refresh();
            }
        }
        catch (Exception e) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), ConnectionsActivity.class);
            getActivity().startActivity(intent);
        }

    }

    private void updateForRotation() {
        // Height follows width times IMAGE_HEIGHT_SCALE_FULL, truncated by the int cast; for
        // example, a width of 1080 with a factor of 0.5 would give 540.
        m_imageWidth = getActivity().getWidth();
        m_imageHeight = (int)(m_imageWidth * IMAGE_HEIGHT_SCALE_FULL);
    }

    private void stopAllImageTasks() {
        while (!m_imageTasks.isEmpty()) {
            ImageTask<ICamera> imageTask = m_imageTasks.remove(0);
            imageTask.cancel(true);
        }
        m_imageTasks.clear();
    }

    public boolean isLive() {
        // The application's video time is null only while viewing live, so null here means live.
        return getApplication().getVideoTime() == null;
    }

    @Override
    public void refresh() {
        getActivity().clearError();
        // Requests at most one still image; the request is skipped while a fetch is pending, while
        // the screen is off, or while a historical source is paused.
        loadNextCameraImage(true);
        IHistoricalSource currentVideoTime = getApplication().getVideoTime();
        getActivity().setVideo(currentVideoTime);
        getActivity().initPlayerStart();
    }

    private void loadNextCameraImage(Boolean cancelCurrent)
    {
        // The guards run in this order: a pending task, then screen off, then no camera (which
        // finishes the activity), then a paused historical source.
        if (m_imageTasks.size() != 0)
        {
            return;
        }

        if (!ScreenStateReceiver.IsScreenOn()) {
            return;
        }

        if (m_camera == null) {
            getActivity().finish();
            return;
        }

        IHistoricalSource currentVideoTime = getApplication().getVideoTime();
        if ((currentVideoTime != null) && currentVideoTime.isPaused()) {
            return;
        }

        // The handler routes the result back to this controller's handleImage* methods.
        ImageTask<ICamera> imageTask = new ImageTask<ICamera>(new ImageTaskHandler<ICamera>(this));
        ImageRequest<ICamera> imageRequest = new ImageRequest<ICamera>(m_camera, cancelCurrent);
        // A live view asks for a thumbnail at the view size. A historical view asks for the
        // camera's historical link at the current video time.
        ImageTaskArgs taskArgs = currentVideoTime == null
                ? ImageTaskArgs.createArgsForThumbnail(getConnectionManager(), imageRequest, m_imageWidth, m_imageHeight)
                : ImageTaskArgs.createArgsForHistorical(getConnectionManager(), imageRequest, m_camera.getHistLink(currentVideoTime), m_imageWidth, m_imageHeight);

        // The task is recorded before execute, so from here on the guard at the top sees a fetch
        // in progress.
        m_imageTasks.add(imageTask);
        imageTask.execute(taskArgs);
    }


    @Override
    public void handleImageFailure(ImageTask<ICamera> task, ICamera camera, int reason) {
        Log.d("Symphony", "CameraControllerH264::handleImageFailure() - Error loading image for camera: " + camera.getName());
        // Every outcome removes the task and empties the list, so the next refresh can fetch
        // again; nothing is retried here.
        cancelImageTask(task);
    }

    @Override
    public void handleImageNotModified(ImageTask<ICamera> task, ICamera camera) {
        Log.d("Symphony", "CameraControllerH264::handleImageNotModified() - Image not modified for camera " + camera.getName());
        cancelImageTask(task);
    }

    @Override
    public void handleImageSuccess(ImageTask<ICamera> task, ICamera camera, Bitmap result, String newLastModifiedTime) {
        Log.d("Symphony", "CameraControllerH264::handleImageSuccess() - Loaded image for camera: " + camera.getName());

        getActivity().setImage(result);
        cancelImageTask(task);
    }

    private void cancelImageTask(ImageTask<ICamera> imageTask) {
        imageTask.cancel(true);
        m_imageTasks.remove(imageTask);
    }


    @Override
    public void handlePlayPause()
    {
        super.handlePlayPause();
        CameraActivityH264 activity = getActivity();
        ISymphonyApplication application = getApplication();

        Log.d("Symphony", "CameraControllerH264::handlePlayPause() - Video surface clicked.");

        IHistoricalSource currentVideoTime = application.getVideoTime();

        // While live, the null entry is replaced by a paused source set to the server's current
        // time. The screen then freezes at that moment, and a later play resumes from it.
        if (currentVideoTime == null) {
            Log.d("Symphony", "CameraControllerH264::handlePlayPause() - Pausing live video.");

            IHistoricalSource nowVideoTime = HistoricalSource.now(application.getServerTimeZone());
            nowVideoTime.pause();

            activity.pauseVideo();
            application.popVideoTime();
            application.pushVideoTime(nowVideoTime);
            activity.showPaused();
            activity.updatePTZMode();
        }
        else if (currentVideoTime.isPaused()) {
            Log.d("Symphony", "CameraControllerH264::handlePlayPause() - Restarting live video.");

            // The paused historical source resumes rather than returning to live, and refresh
            // hands it to the image fetch and the player.
            currentVideoTime.play();

            this.refresh();
            activity.showPlaying();
        }
        else {
            Log.d("Symphony", "CameraControllerH264::handlePlayPause() - Pausing historical video.");

            currentVideoTime.pause();
            // Moves the source forward by the player's current position, so the paused time
            // matches the frame on screen.
            currentVideoTime.goForward(activity.getVideoTime());
            activity.pauseVideo();
            activity.showPaused();
            activity.updatePTZMode();
        }

    }

    @Override
    public void handleDirectionChange() {
        CameraActivityH264 activity = getActivity();

        activity.stopVideo();
        // The position is read before the player is released, since it can't be read afterwards.
        // For a historical source it is added to the source, which then resumes from there; a live
        // view only stops, releases and updates the PTZ mode.
        int currentVideoTime = activity.getVideoTime();
        activity.releaseMediaPlayer();

        IHistoricalSource videoSource = getApplication().getVideoTime();
        if (videoSource != null) {
            videoSource.goForward(currentVideoTime);
            videoSource.play();
            this.refresh();
            activity.showPlaying();
        }
        activity.updatePTZMode();
    }

    @Override
    public void handleSpeedChange() {
        // The playback speed kept by the base class is passed on to the activity's player.
        getActivity().setSpeed(getPlaybackSpeed());
    }

    @Override
    protected void pauseVideo() {
        // Only a running historical source is moved forward to the player's position; a live or
        // already paused source is left unchanged.
        IHistoricalSource source = getApplication().getVideoTime();

        if (source != null && !source.isPaused()) {
            source.goForward(getActivity().getVideoTime());
        }
    }
}
