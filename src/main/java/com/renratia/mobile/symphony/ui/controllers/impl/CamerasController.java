/*
 * Drives a screen that shows the server's cameras as a grid of thumbnails, making sure a
 * connection and host name exist, fetching the camera list, filtering it by the saved search text
 * and feeding images to the grid. loadState walks the path pick connection, look up host name,
 * connect, load list, and each async task reports back through a handle* method that either moves
 * to the next step or falls back to the server list through redirectOnFail. Thumbnails pass
 * through the shared queue m_imagesToLoad: requestImage adds to it, loadNextCameraImage takes from
 * its front and starts an ImageTask, and every image callback frees that task and pulls the next
 * request. Two timers repeat work, one running UpdateImageTask and one scheduling UpdateListTask,
 * and saveState must stop both, cancel running tasks and empty the queue.
 */
package com.renratia.mobile.symphony.ui.controllers.impl;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.IImageRequest;
import com.renratia.mobile.symphony.model.IServerConnection;
import com.renratia.mobile.symphony.model.impl.ImageRequest;
import com.renratia.mobile.symphony.server.IServerInformation;
import com.renratia.mobile.symphony.tasks.CameraListTask;
import com.renratia.mobile.symphony.tasks.ConnectTask;
import com.renratia.mobile.symphony.tasks.ImageTask;
import com.renratia.mobile.symphony.tasks.ImageTaskArgs;
import com.renratia.mobile.symphony.tasks.UpdateImageTask;
import com.renratia.mobile.symphony.tasks.UpdateListTask;
import com.renratia.mobile.symphony.tasks.handlers.impl.ConnectionIPLookupHandler;
import com.renratia.mobile.symphony.tasks.handlers.impl.ConnectionTaskHandler;
import com.renratia.mobile.symphony.tasks.handlers.impl.ImageTaskHandler;
import com.renratia.mobile.symphony.tasks.handlers.impl.SymphonyItemListTaskHandler;
import com.renratia.mobile.symphony.ui.activities.CameraActivityH264;
import com.renratia.mobile.symphony.ui.activities.CameraActivityJPEG;
import com.renratia.mobile.symphony.ui.activities.CamerasActivity;
import com.renratia.mobile.symphony.ui.activities.ConnectionsActivity;
import com.renratia.mobile.symphony.ui.controllers.IConnectionController;
import com.renratia.mobile.symphony.ui.controllers.IImageTaskController;
import com.renratia.mobile.symphony.ui.controllers.IListController;
import com.renratia.mobile.symphony.ui.controllers.ILookupController;
import com.renratia.mobile.symphony.ui.controllers.IScrollController;
import com.renratia.mobile.symphony.ui.controllers.IUpdateController;
import com.renratia.mobile.symphony.ui.controllers.IUpdateImageController;
import com.renratia.mobile.symphony.ui.impl.CameraGridAdapter;
import com.renratia.mobile.symphony.ui.impl.GridAdapter;
import com.renratia.mobile.symphony.ui.impl.ScreenStateReceiver;
import com.renratia.mobile.symphony.ui.impl.SymphonyControllerBase;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;

/**
 * Controller for a list of cameras
 */
public class CamerasController
		extends SymphonyControllerBase<CamerasActivity>
		implements IConnectionController,
					IUpdateController,
					ILookupController,
					IScrollController,
					IUpdateImageController,
					IImageTaskController<ICamera>,
					IListController<ICamera> {

	/**
	 * Null means no grid has been built; handleListSuccess treats null as a first load and only
	 * then restarts the image timer, so saveState and a full refresh set it back to null.
	 */
	private GridAdapter<ICamera>	m_adapter				= null;
	private Timer					m_refreshImageTimer		= null;
	private Timer					m_updateCamerasTimer	= null;

	/**
	 * Image tasks started and not yet finished; its size is the concurrency count checked in
	 * loadNextCameraImage.
	 */
	private ArrayList<ImageTask<ICamera>> m_imageTasks = new ArrayList<ImageTask<ICamera>>();

	/**
	 * Set by updateForRotation; width and height are the thumbnail size sent with every image
	 * request, and m_numColumns also caps concurrent image tasks.
	 */
	private int m_imageHeight = 0;
	private int m_imageWidth  = 0;
	private int m_numColumns  = 0;

	private ConnectTask   m_connectTask   = null;
	private CameraListTask m_cameraListTask = null;

	/**
	 * Pending image requests in the order they were asked for, guarded by synchronizing on the
	 * list itself.
	 */
	private ArrayList<IImageRequest<ICamera>> m_imagesToLoad = new ArrayList<IImageRequest<ICamera>>();

	public CamerasController(CamerasActivity activity) {
		super(activity);
		Log.d("Symphony", "CamerasController::CamerasController() - Initialization complete.");
	}

	@Override
	public void saveState() {
		// Timers stop first so no timer tick queues new images after the tasks are cancelled and
		// the queue is cleared.
		stopUpdateCamerasTimer();
		stopRefreshTimer();
		stopAllImageTasks();
		clearImageQueue();

		m_adapter = null;
		super.saveState();
	}

	@Override
	public void loadState() {
		super.loadState();
		// Runs first because the grid's column count and thumbnail size must be known before any
		// image is requested.
		updateForRotation();

		IServerConnection conn = getCurrentConnection();
		CamerasActivity a = getActivity();

		// With no current connection the user is sent to the connections screen with request code
		// 2 and nothing else loads.
		if (conn == null) {
			Intent intent = new Intent(a, ConnectionsActivity.class);
			a.startActivityForResult(intent, 2);
			return;
		}

		// A missing connection or an empty cached host name starts a lookup; the flow resumes in
		// handleLookupSuccess or handleLookupFailed.
		if (!getConnectionManager().isConnected() ||
			0 == conn.getCachedHostName().length()) {
			requestServerName(new ConnectionIPLookupHandler(this));
			return;
		}

		a.setTitle(R.string.camerasTitle);

		// A list already held by the application is reused without a server call; null means it
		// was never loaded or refresh cleared it.
		ArrayList<ICamera> cameras = getApplication().getCameras();

		if (null == cameras) {
			loadCameras();
			return;
		}

		handleListSuccess(cameras);
	}

	/**
	 * Update any variables/controls that need to be updated when the device rotates.
	 */
	private void updateForRotation() {
		CamerasActivity a = getActivity();

		if (a.isLandscape()) {
			m_numColumns = getSettings().getNumColumnsLandscape();
		} else {
			m_numColumns = getSettings().getNumColumnsPortrait();
		}

		a.getGrid().setNumColumns(m_numColumns);

		// Integer division, so the remainder is dropped: a 1000 pixel wide activity with 3 columns
		// gives 333 pixel thumbnails. Settings must supply at least one column, since zero would
		// divide by zero here.
		m_imageWidth = a.getWidth() / m_numColumns;

		if (a.isLandscape() && m_numColumns == 1) {
			// a single column in landscape mode uses a wider aspect ratio
			m_imageHeight = (int) (m_imageWidth * IMAGE_HEIGHT_SCALE_SINGLE);
		} else {
			// otherwise use 4:3 aspect ratio, 0.75
			m_imageHeight = (int) (m_imageWidth * IMAGE_HEIGHT_SCALE_MULTIPLE);
		}
	}

	/**
	 * Called when the hostname for a connection is obtained.
	 */
	@Override
	public void handleLookupSuccess(String host) {
		IServerConnection conn = getCurrentConnection();
		if (conn == null)
			return;

		// Caching the host lets the next loadState skip the lookup.
		conn.setCachedHostName(host);

		// When already connected the connect step is skipped and the camera list loads at once.
		if (getConnectionManager().isConnected())
			handleConnectionSuccess();
		else
			doConnect();
	}

	@Override
	public void handleLookupFailed(int errorMessageID) {
		Log.d("Symphony", "CamerasController::handleLookupFailed() - Cannot determine server name.");

		// The message is stored on the application before redirecting, since this screen is left
		// right after.
		String msg = getActivity().getText(errorMessageID).toString();
		getApplication().setLastError(msg);
		redirectOnFail();
	}

	/**
	 * Reconnects to the current connection.
	 */
	private void doConnect() {
		Log.d("Symphony", "CamerasController::doConnect() - Attempting connection....");

		// Expects a current connection; handleLookupSuccess checks for one and setPassword reads
		// it without a check.
		getActivity().showConnectingDialog(getCurrentConnection().getCachedHostName());
		// Kept in a field so cancelConnection can cancel it; the handler is given this controller,
		// which receives the connection callbacks below.
		m_connectTask = new ConnectTask(new ConnectionTaskHandler(this));
		m_connectTask.execute(getConnectionManager());
	}

	@Override
	public void handleConnectionSuccess() {
		getActivity().hideDialogs();
		m_connectTask = null;

		Log.d("Symphony", "CamerasController::handleConnectionSuccess() - Connected.");
		loadCameras();
	}

	public void refresh(boolean clearSearch) {
		Log.d("Symphony", "CamerasController::refresh() - Refreshing camera list");
		ISymphonyApplication app = getApplication();
		// The grid starts again at the top after a refresh.
		app.setCameraScrollPosition(0);

		String search = app.getCameraSearchCriteria();
		// Clearing the cached list and the adapter forces a server reload that counts as a first
		// load; with active search text and no clear request, the search prompt opens again
		// instead.
		if (search == null || search.length() == 0 || clearSearch) {
			app.setCameras(null);
			m_adapter = null;
			loadCameras();
		} else {
			onSearchClicked();
		}
	}

	@Override
	public void update() {
		Log.d("Symphony", "CamerasController::update() - Updating camera data");
		// The result arrives at handleListSuccess or handleListFailure through the handler.
		m_cameraListTask = new CameraListTask( new SymphonyItemListTaskHandler<ICamera>(this));
		m_cameraListTask.execute(getConnectionManager());
	}

	private void loadCameras() {
		Log.d("Symphony", "CamerasController::loadCameras() - Loading camera data");
		getActivity().showLoadingCamerasDialog();
		// Requests queued for the previous list are dropped before the new list arrives.
		clearImageQueue();
		update();
	}

	@Override
	public void cancelConnection() {
		if (m_connectTask != null) {
			m_connectTask.cancel(true);
			m_connectTask = null;
		}

		redirectOnFail();
	}

	@Override
	public void handleListFailure() {
		String msg = getApplication().getLastError();
		CamerasActivity a = getActivity();
		a.hideDialogs();
		m_cameraListTask = null;

		a.setConnectionError(msg);

		IServerInformation si = getApplication().getConnectionManager().getConnectedServerInformation();
		// The server error box appears only when server information exists and its status is not
		// 200; the connection error text is set either way.
		if (si != null && si.getStatusCode() != HttpURLConnection.HTTP_OK)
			a.showServerErrorBox(si);

		Log.d("Symphony", "CamerasController::handleListFailure() - Load camera data failed: " + msg);
	}

	@Override
	public void cancelLoadingCameras() {
		getActivity().hideDialogs();
		if (m_cameraListTask != null)
			m_cameraListTask.cancel(true);
		m_cameraListTask = null;
		// With a cached list the old grid stays on screen; only when nothing was ever loaded does
		// cancelling leave for the server list.
		if (getApplication().getCameras() == null)
			redirectOnFail();
	}

	@Override
	public void handleListSuccess(ArrayList<ICamera> cameras) {
		ISymphonyApplication app = getApplication();
		CamerasActivity a = getActivity();

		// This must be read before m_adapter is replaced below. It decides whether the image
		// timers are restarted.
		boolean adapterLoading = m_adapter == null;

		IServerInformation si = app.getConnectionManager().getConnectedServerInformation();
		// Checked even on success, so a non-200 status still shows its error box next to the list.
		if (si != null && si.getStatusCode() != HttpURLConnection.HTTP_OK)
			a.showServerErrorBox(si);

		// The full unfiltered list is stored, so later searches filter from it rather than from a
		// filtered subset.
		getApplication().setCameras(cameras);
		a.hideDialogs();
		m_cameraListTask = null;
		clearImageQueue();

		String search = app.getCameraSearchCriteria();

		if (search == null || search.length() == 0) {
			m_adapter = new CameraGridAdapter(a, cameras);
		} else {
			ArrayList<ICamera> filtered = new ArrayList<ICamera>();
			// Case-insensitive substring match: the search "lot" keeps a camera named "Parking Lot
			// 2".
			for (ICamera c : cameras) {
				if (c.getName().toLowerCase().contains(search.toLowerCase()))
					filtered.add(c);
			}

			ICamera c = null;
			// No match shows the message with "@1" replaced by the search text and returns before
			// the adapter, listener or timers are touched.
			if (filtered.size() == 0) {
				a.setConnectionError(getResources().getString(R.string.searchResultsNone).replace("@1", search));
				return;
			} else if (filtered.size() == 1) {
				c = filtered.get(0);
				a.finish();
				goLive(c);
				app.setCameraSearchCriteria("");
				return;
			}

			// Only search results are sorted, using the cameras' natural ordering; an unfiltered
			// list keeps the server's order.
			Collections.sort(filtered);

			m_adapter = new CameraGridAdapter(a, filtered);
			a.setTitle(R.string.searchResults);
		}
		a.setGridAdapter(m_adapter);
		// Restores the first visible position saved by scrollStop.
		a.getGrid().setSelection(app.getCameraScrollPosition());

		a.getGrid().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Reads m_adapter when the click happens, so clicks go to whichever adapter is
				// current.
				ICamera camera = m_adapter.getItem(position);
				goLive(camera);
			}
		});

		// load the images
		if (adapterLoading) {
			// cancel the image refresh timer
			stopRefreshTimer();

			// When images both load and refresh, the timer repeats every refresh-time seconds
			// after a 100 ms delay: a setting of 5 gives a 5000 ms period, while 0 runs it once.
			if (shouldRefreshImages() && shouldLoadImages()) {
				int milliseconds = getSettings().getImageRefreshTime() * 1000;
				m_refreshImageTimer = new Timer();
				if (milliseconds != 0)
					m_refreshImageTimer.scheduleAtFixedRate(new UpdateImageTask(this), 100, milliseconds);
				else
					m_refreshImageTimer.schedule(new UpdateImageTask(this), 100);
			} else {
				if (shouldLoadImages()) {
					m_refreshImageTimer = new Timer();
					m_refreshImageTimer.schedule(new UpdateImageTask(this), 100);
				}
			}
		}

		// Runs on every list load, not just the first, so a periodic list update still reloads
		// thumbnails once when refreshing is off; it replaces any one-shot timer made above.
		if (shouldLoadImages() && !shouldRefreshImages()) {
			// images are not refreshed, so load them once
			stopRefreshTimer();
			m_refreshImageTimer = new Timer();
			m_refreshImageTimer.schedule(new UpdateImageTask(this), 100);
		}

		// The list timer is one-shot and rebuilt on each successful load: a setting of 30
		// schedules UpdateListTask once after 30000 ms, and 0 schedules nothing.
		stopUpdateCamerasTimer();

		if (shouldUpdateCameras()) {
			int milliseconds = getSettings().getCamerasRefreshTime() * 1000;
			if (milliseconds != 0) {
				m_updateCamerasTimer = new Timer();
				m_updateCamerasTimer.schedule(new UpdateListTask(this), milliseconds);
			}
		}
		Log.d("Symphony", "CamerasController::handleListSuccess() - Loaded camera data.");
	}


	@Override
	public void onRotate() {
		// After rotation the existing adapter is reattached to the new grid and the scroll
		// position resets to the top.
		if (m_adapter != null) {
			getActivity().setGridAdapter(m_adapter);
			getApplication().setCameraScrollPosition(0);
		}
	}

	/**
	 * Refreshes the images of the visible cameras.
	 */
	@Override
	public void updateImages() {
		updateImages(true);
	}

	/**
	 * Refreshes the images of the visible cameras, unless too many images are already queued.
	 */
	public void updateImages(boolean mru) {
		// Skipped while CAMERA_GRID_QUEUE_LOAD_FACTOR or more requests are already pending, so
		// repeated timer ticks do not pile up requests. Timer ticks pass mru as true; scrollStop
		// passes false.
		if (m_adapter != null && m_imagesToLoad.size() < CAMERA_GRID_QUEUE_LOAD_FACTOR) {
			Log.d("Symphony", "CamerasController::updateImages() - Refreshing camera images.");
			m_adapter.loadVisibleImages(true, mru);
		}
	}

	/**
	 * Called when the user taps on the image for a camera.
	 * Starts the live video activity.
	 */
	public void goLive(ICamera camera) {
		if (camera == null)
			return;

		Log.d("Symphony", "CamerasController::goLive() - Switching to live video for camera " + camera.getName());

		// Live video always starts with PTZ mode off.
		camera.setPTZMode(false);
		// Pushes the camera and a null video time onto the application's stacks; goLiveComplete
		// pops both, so the two calls must pair one to one.
		getApplication().pushCamera(camera);
		getApplication().pushVideoTime(null);

		Intent intent = new Intent();

		// The connection manager decides whether the JPEG or the H.264 activity shows the video.
		if (getConnectionManager().useJpeg())
			intent.setClass(getActivity(), CameraActivityJPEG.class);
		else
			intent.setClass(getActivity(), CameraActivityH264.class);

		// Thumbnail refreshing stops while live video is open; the activity is started with
		// request code 3.
		stopRefreshTimer();
		getActivity().startActivityForResult(intent, 3);
	}

	public void goLiveComplete() {
		getApplication().popCamera();
		getApplication().popVideoTime();
	}

	/**
	 * @param camera The camera whose image request to cancel (if it hasn't been loaded yet)
	 */
	public void cancelImage(ICamera camera) {
		synchronized (m_imagesToLoad) {
			// A new request is built only to search the queue, so finding the queued one depends
			// on ImageRequest equality.
			ImageRequest<ICamera> request = new ImageRequest<ICamera>(camera);
			if (m_imagesToLoad.contains(request)) {
				m_imagesToLoad.remove(request);
			}
		}
	}

	/**
	 * Queues a request for the image of a camera and starts loading the next queued image.
	 *
	 * @param camera The camera for which we need to load the image
	 */
	public void requestImage(ICamera camera, boolean useCache) {
		// if the screen is off, don't do anything
		if (! ScreenStateReceiver.IsScreenOn())
			return;

		synchronized (m_imagesToLoad) {
			ImageRequest<ICamera> request = new ImageRequest<ICamera>(camera, useCache);
			// An equal request already queued is not added a second time.
			if (!m_imagesToLoad.contains(request)) {
				m_imagesToLoad.add(request);
			}
		}

		// Called even when nothing was added, so a free task slot can pick up work already queued.
		loadNextCameraImage();
	}

	/**
	 * Loads the next image from the queue
	 */
	private void loadNextCameraImage() {
		// limit the number of concurrent image tasks
		if (m_imageTasks.size() > Math.min(MAX_IMAGE_REQUEST_TASKS,  m_numColumns))
			return;

		// if the screen is off, don't do anything
		if (! ScreenStateReceiver.IsScreenOn())
			return;

		IImageRequest<ICamera> r;

		synchronized (m_imagesToLoad) {
			if (m_imagesToLoad.isEmpty()) {
				Log.d("Symphony", "CamerasController::loadNextCameraImage() - Finished loading camera images.");
				return;
			}
			// Oldest request first.
			r = m_imagesToLoad.remove(0);
			Log.d("Symphony", "CamerasController::loadNextCameraImage() - Loading image for camera: " + r.getItem().getName());
		}

		ImageTask<ICamera> task = new ImageTask<ICamera>(new ImageTaskHandler<ICamera>(this));
		// Sends the camera's last-modified value, which handleImageSuccess records from the
		// previous load.
		ImageTaskArgs args = ImageTaskArgs.createArgsForThumbnailWithInstant(getConnectionManager(),
			r,
			m_imageWidth,
			m_imageHeight,
			r.getItem().getImageLastModified());

		// Recorded before execute so the concurrency check counts it and stopAllImageTasks can
		// cancel it.
		m_imageTasks.add(task);
		task.execute(args);
		return;
	}

	/**
	 * Called when the ImageTask fails to load a video frame.
	 *
	 * task that failed loading
	 * camera that does not have an image
	 * error code
	 */
	@Override
	public void handleImageFailure(ImageTask<ICamera> task, ICamera camera, int errorCode) {
		Log.d("Symphony", "CamerasController::handleImageFailure() - Error loading image for camera: " + camera.getName());

		// The connection manager is told to start a new stream before the image is marked bad.
		getConnectionManager().newStream();
		handleImageFailureImpl(task, camera, false);
	}

	@Override
	public void handleImageNotModified(ImageTask<ICamera> task, ICamera camera) {
		Log.d("Symphony", "handleImageNotModified::handleImageNotModified() - Image not modified for camera " + camera.getName());
		handleImageFailureImpl(task, camera, true);
	}

	private void handleImageFailureImpl(ImageTask<ICamera> task, ICamera camera, boolean isStale) {
		// After saveState the adapter is null; the task is then only freed, with no image marked.
		if (m_adapter != null) {
			if (isStale) {
				m_adapter.setStaleImage(camera);
			} else {
				m_adapter.setBadImage(camera);
			}
		}

		cancelTaskAndLoadNextImage(task);
	}

	/**
	 * Called when the ImageTask successfully loads a camera frame
	 *
	 * task that succeeded loading
	 * camera that has an image
	 */
	@Override
	public void handleImageSuccess(ImageTask<ICamera> task, ICamera camera, Bitmap image, String imageDate) {
		Log.d("Symphony", "CamerasController::handleImageSuccess() - Loaded image for camera: " + camera.getName());

		if (m_adapter != null) {
			m_adapter.setImage(camera, image, false);
		}

		// Stored so the next request for this camera carries the new date.
		camera.setImageLastModified(imageDate);

		cancelTaskAndLoadNextImage(task);
	}


	private void cancelTaskAndLoadNextImage(ImageTask<ICamera> task) {
		// Removing the finished task frees a slot, and loading the next request keeps the queue
		// draining; this callback chain is what continues loading after the first request.
		task.cancel(true);
		m_imageTasks.remove(task);
		loadNextCameraImage();
	}

	@Override
	public void handleConnectionFailed() {
		getActivity().hideDialogs();
		m_connectTask = null;

		Log.d("Symphony", "CamerasController::handleConnectionFailed() - Connection failed.");
		redirectOnFail();
	}

	private void redirectOnFail() {
		// Disconnects and clears the current connection before opening the server list, so no
		// half-open connection is left behind.
		getConnectionManager().disconnect();
		getConnectionManager().setCurrentConnection(null);
		onServersClicked();
	}

	@Override
	public void onBackPressed() {
		Log.d("Symphony", "CamerasController::onBackPressed() - Back button pressed.");
		// Clears the saved search so later list loads are not filtered.
		getApplication().setCameraSearchCriteria("");
	}

	@Override
	public void setPassword(String password) {
		// A null password opens the server list instead of reconnecting.
		if (password == null) {
			onServersClicked();
		} else {
			getCurrentConnection().setPassword(password);
			doConnect();
		}
	}

	public int getImageHeight() {
		return m_imageHeight;
	}

	public int getImageWidth() {
		return m_imageWidth;
	}

	public void onSearchClicked() {
		getApplication().setCameraScrollPosition(0);

		String search = getApplication().getCameraSearchCriteria();
		// Hands the saved criteria to the activity, which asks the user for search text.
		getActivity().getCameraSearchCriteria(search);
	}

	@Override
	public void doSearch(String criteria) {
		CamerasActivity a = getActivity();
		ISymphonyApplication app = getApplication();

		a.hideDialogs();

		// Empty criteria end an active search by clearing it and finishing this screen; with no
		// active search nothing happens.
		if (criteria == null || criteria.length() == 0) {
			criteria = app.getCameraSearchCriteria();
			if (criteria != null && criteria.length() != 0) {
				app.setCameraSearchCriteria("");
				a.finish();
			}

			return;
		}

		// The criteria are saved before a new CamerasActivity starts, because handleListSuccess
		// filters by the saved value.
		app.setCameraSearchCriteria(criteria);
		Intent intent = new Intent();
		intent.setClass(a, CamerasActivity.class);
		a.startActivity(intent);
	}

	@Override
	public void scrollStop() {
		ISymphonyApplication app = getApplication();

		// Saved so handleListSuccess can restore the position later.
		app.setCameraScrollPosition(getActivity().getGrid().getFirstVisiblePosition());

		// if the image load type is Always, or the image load type is WiFiOnly and the phone is on WiFi
		String imageLoad = app.getSettingsManager().getImageLoad();
		// Same rule as shouldLoadImages, read through the application's settings manager.
		if (imageLoad.equals("Always") ||
			(imageLoad.equals("WiFiOnly") && app.isWifi())) {
			updateImages(false);
		}
	}

	@Override
	public void scrollStarting() {
		// Scrolling cancels running loads and drops pending ones, so images for cells scrolled
		// past are not fetched.
		stopAllImageTasks();
		clearImageQueue();
	}

	private void stopAllImageTasks() {
		// Each task is removed and cancelled; the clear afterwards leaves the list empty either
		// way.
		while (!m_imageTasks.isEmpty()) {
			ImageTask<?> task = m_imageTasks.remove(0);
			task.cancel(true);
		}
		m_imageTasks.clear();
	}

	private void clearImageQueue() {
		if (m_imagesToLoad != null) {
			synchronized (m_imagesToLoad) {
				m_imagesToLoad.clear();
			}
		}
	}

	private void stopUpdateCamerasTimer() {
		if (m_updateCamerasTimer != null) {
			// A cancelled Timer cannot schedule again, so the field is nulled and a new Timer is
			// made every time.
			m_updateCamerasTimer.cancel();
			m_updateCamerasTimer.purge();
			m_updateCamerasTimer = null;
		}
	}

	private void stopRefreshTimer() {
		if (m_refreshImageTimer != null) {
			m_refreshImageTimer.cancel();
			m_refreshImageTimer.purge();
			m_refreshImageTimer = null;
		}
	}

	private boolean shouldLoadImages() {
		String imageLoad = getSettings().getImageLoad();
		// True for "Always", or for "WiFiOnly" while on Wi-Fi; any other setting value disables
		// loading.
		return imageLoad.equals("Always") ||
			   (imageLoad.equals("WiFiOnly") && getApplication().isWifi());
	}

	private boolean shouldRefreshImages() {
		// Same rule as shouldLoadImages, applied to the image refresh setting.
		String imageRefresh = getSettings().getImageRefresh();
		return imageRefresh.equals("Always") ||
			   (imageRefresh.equals("WiFiOnly") && getApplication().isWifi());
	}

	private boolean shouldUpdateCameras() {
		String camerasRefresh = getSettings().getCamerasRefresh();
		// Same rule again, applied to the camera list refresh setting.
		return camerasRefresh.equals("Always") ||
			   (getApplication().isWifi() && camerasRefresh.equals("WiFiOnly"));
	}
}
