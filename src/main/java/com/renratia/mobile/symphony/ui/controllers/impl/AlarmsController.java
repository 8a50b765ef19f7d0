/*
 * Shows the alarms of one chosen day in a grid. loadState either uses alarms that a background
 * service has cached in the application or fetches them with AlarmsListTask, and both paths end in
 * handleListSuccess, which builds or rebuilds the adapter, sets the title and schedules thumbnail
 * loading. Thumbnail requests queue in m_imagesToLoad, and each finished ImageTask starts the next
 * one through its callbacks. Two timers repeat work: one fetches alarms newer than those shown,
 * the other starts a pass of visible images. saveState undoes all of this, and a refresh or date
 * change drops the adapter and runs loadState again.
 */
package com.renratia.mobile.symphony.ui.controllers.impl;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.IAlarm;
import com.renratia.mobile.symphony.model.IHistoricalSource;
import com.renratia.mobile.symphony.model.IImageRequest;
import com.renratia.mobile.symphony.model.IServerConnection;
import com.renratia.mobile.symphony.model.impl.HistoricalSource;
import com.renratia.mobile.symphony.model.impl.ImageRequest;
import com.renratia.mobile.symphony.tasks.AlarmsListTask;
import com.renratia.mobile.symphony.tasks.ImageTask;
import com.renratia.mobile.symphony.tasks.ImageTaskArgs;
import com.renratia.mobile.symphony.tasks.UpdateImageTask;
import com.renratia.mobile.symphony.tasks.UpdateListTask;
import com.renratia.mobile.symphony.tasks.handlers.impl.ImageTaskHandler;
import com.renratia.mobile.symphony.tasks.handlers.impl.SymphonyItemListTaskHandler;
import com.renratia.mobile.symphony.ui.activities.AlarmDetailsActivity;
import com.renratia.mobile.symphony.ui.activities.AlarmsActivity;
import com.renratia.mobile.symphony.ui.activities.ConnectionsActivity;
import com.renratia.mobile.symphony.ui.controllers.IImageTaskController;
import com.renratia.mobile.symphony.ui.controllers.IListController;
import com.renratia.mobile.symphony.ui.controllers.IScrollController;
import com.renratia.mobile.symphony.ui.controllers.IServiceUpdateController;
import com.renratia.mobile.symphony.ui.controllers.IUpdateController;
import com.renratia.mobile.symphony.ui.controllers.IUpdateImageController;
import com.renratia.mobile.symphony.ui.impl.AlarmsGridAdapter;
import com.renratia.mobile.symphony.ui.impl.GridAdapter;
import com.renratia.mobile.symphony.ui.impl.ScreenStateReceiver;
import com.renratia.mobile.symphony.ui.impl.SymphonyControllerBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Interval;

public class AlarmsController extends SymphonyControllerBase<AlarmsActivity> implements IListController<IAlarm>, IImageTaskController<IAlarm>, IUpdateImageController, IScrollController, IServiceUpdateController, IUpdateController
{
	/**
	 * Repeating fetch timer, created only in handleNewAlarmList and only when refreshing is
	 * allowed and the service is off; it is null when nothing is scheduled, so stopNewAlarmsTimer
	 * can be called at any time.
	 */
	private Timer													 m_getNewAlarmsTimer	   = null;
	/**
	 * One-shot timer that handleListSuccess sets to fire 500 ms after a non-empty list is shown;
	 * it is replaced on each success so only one image pass is pending.
	 */
	private Timer													 m_loadImagesTimer		   = null;
	/**
	 * Image tasks in flight; their count limits how many loadNextAlarmImage starts, and a task is
	 * removed when its callback arrives or the tasks are stopped.
	 */
	private ArrayList<ImageTask<IAlarm>>							 m_imageTasks			   = new ArrayList<ImageTask<IAlarm>>();
	/**
	 * Thumbnail size in pixels, set by updateForRotation and sent with every thumbnail request.
	 */
	private int														 m_imageHeight			   = 0;
	private int														 m_imageWidth			   = 0;
	/**
	 * When null, the next list success builds a fresh adapter through handleNewAlarmList instead
	 * of merging new alarms; saveState, refresh and SetDate null it for that reason.
	 */
	private GridAdapter<IAlarm>							m_adapter				   = null;
	/**
	 * First-in, first-out queue of pending thumbnail requests; its mutations synchronize on the
	 * list itself.
	 */
	private ArrayList<IImageRequest<IAlarm>> m_imagesToLoad = new ArrayList<IImageRequest<IAlarm>>();

	public AlarmsController(AlarmsActivity activity)
	{
		super(activity);

		// Cancels every notification this app has posted once the alarms screen is built.
		NotificationManager manager = (NotificationManager)getActivity().getApplicationContext().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();

		Log.d("Symphony", "AlarmsController::AlarmsController() - Initialization complete.");
	}

	@Override
	public void saveState()
	{
		// Detaches from the application before tearing down, so service updates are no longer
		// handed to this controller.
		getApplication().setServiceUpdateController(null);
		stopNewAlarmsTimer();
		stopLoadImagesTimer();
		stopAllImageTasks();
		clearImagesQueue();
		m_adapter = null;
		super.saveState();
	}

	@Override
	public void loadState()
	{
		super.loadState();

		// Runs first because the thumbnail width and height it sets are read by every image
		// request made later in this load.
		updateForRotation();
		AlarmsActivity activity = getActivity();
		IServerConnection currentConnection = getCurrentConnection();
		ISymphonyApplication application = getApplication();
		DateTimeZone serverTimeZone = application.getServerTimeZone();

		// Without a connected server, this screen is closed and the connections screen opened; the
		// return skips all loading.
		if (currentConnection == null || !getConnectionManager().isConnected())
		{
			activity.finish();
			Intent intent = new Intent(activity, ConnectionsActivity.class);
			activity.startActivityForResult(intent, -1);
			return;
		}

		// The application keeps alarm times pushed and popped like a stack; when none is set, the
		// server's current time is pushed so getDate and getCurrentInterval see the same day.
		IHistoricalSource alarmTime = application.getAlarmTime();

		if (alarmTime == null)
		{
			alarmTime = HistoricalSource.now(serverTimeZone);
			application.pushAlarmTime(alarmTime);
		}

		List<IAlarm> alarmList = application.getAlarmsOnDay(alarmTime.toDateTime(serverTimeZone));

		// With no cached alarms, the last alarm time is cleared, which sends the service branch
		// below to the loading dialog instead of an empty grid.
		if (alarmList.isEmpty())
		{
			application.setLastAlarmTime(null);
		}

		// If service running and is today, then setup the handler and get items from application
		if (isServiceRunning() && isSameDateAsServerNow(alarmTime))
		{
			// A known last alarm time means the service has already filled the cache, so it is
			// shown at once; otherwise the service is asked to notify and the dialog stays until
			// onAlarmServiceUpdate hides it.
			if (application.getLastAlarmTime() != null)
			{
				activity.setTitleText(application.getLastAlarmTime());
				handleListSuccess(alarmList);
			}
			else
			{
				application.updateAlarmsNotify();
				activity.showLoadingAlarmsDialog();
			}

			// Registering here makes this controller the receiver of onAlarmServiceUpdate.
			application.setServiceUpdateController(this);
		}
		else
		{
			application.setServiceUpdateController(null);
			loadAlarms();
		}
	}

	/**
	 * Both sides are judged in the server's zone, so a device in another zone still treats the
	 * server's today as live.
	 */
	private boolean isSameDateAsServerNow(IHistoricalSource alarmTime)
	{
		DateTime serverNow = DateTime.now(getApplication().getServerTimeZone());
		return alarmTime.isSameDate(serverNow);
	}

	// Update layout for different orientation
	private void updateForRotation()
	{
		AlarmsActivity activity = getActivity();
		int numColumns;

		if (activity.isLandscape())
			numColumns = getSettings().getNumColumnsLandscape();
		else
			numColumns = getSettings().getNumColumnsPortrait();

		activity.getGrid().setNumColumns(numColumns);
		// Tile width is the screen width split evenly; for example 1080 pixels over 3 columns
		// gives 360, and the height is that width times a scale constant.
		m_imageWidth = activity.getWidth() / numColumns;
	
		// A single landscape column uses its own height scale, because the one tile spans the
		// whole wide screen.
		if (activity.isLandscape() && numColumns == 1)
			m_imageHeight = (int) (IMAGE_HEIGHT_SCALE_SINGLE * m_imageWidth);
		else
			m_imageHeight = (int) (IMAGE_HEIGHT_SCALE_MULTIPLE * m_imageWidth);
	}

	public void refresh(boolean criteriaChanged)
	{
		Log.d("Symphony", "AlarmsController::refresh() - Refreshing alarm data.");
		ISymphonyApplication application = getApplication();
		application.setAlarmScrollPosition(0);
		String searchCriteria = application.getAlarmSearchCriteria();

		// With an active search and unchanged criteria, the search prompt is reopened instead of
		// reloading; otherwise the day's cache is cleared and everything reloads.
		if (searchCriteria != null && searchCriteria.length() != 0 && !criteriaChanged)
		{
			onSearchClicked();
			return;
		}
		application.clearAlarms(getCurrentInterval());
		m_adapter = null;
		loadState();
	}
	
	private Interval getCurrentInterval()
	{
		// The interval runs from midnight of the chosen day for 24 standard hours; an alarm time
		// of 14:30 gives 00:00 to the next 00:00.
		DateMidnight day = getApplication().getAlarmTime().toDateTime().toDateMidnight();		
		return new Interval(day, Duration.standardDays(1));
	}

	private void loadAlarms()
	{
		Log.d("Symphony", "AlarmsController::loadAlarms() - Loading alarms data");
		getActivity().showLoadingAlarmsDialog();
		// Pending requests belong to the grid being replaced, so they are dropped before the new
		// fetch.
		clearImagesQueue();
		// The handler wraps this controller, which implements the list failure and success
		// callbacks.
		AlarmsListTask task = new AlarmsListTask(new SymphonyItemListTaskHandler<IAlarm>(this), getApplication().getAlarmTime());
		task.execute(getConnectionManager());
	}

	@Override
	public void handleListFailure()
	{
		String errorString = getApplication().getLastError();
		AlarmsActivity activity = getActivity();
		activity.hideLoadingAlarmsDialog();

		// The error text replaces the grid only when nothing is cached for the day, so a failed
		// periodic update leaves the shown alarms in place.
		if (isCurrentDayEmpty())
		{
			activity.setAlarmsError(errorString);
		}

		Log.d("Symphony", "AlarmsController::handleAlarmListFailure() - Load alarm data failed: " + errorString);
	}

	public void handleListSuccess(List<IAlarm> result)
	{
		// Copies into an ArrayList to reach the overload; the later sort then works on the copy,
		// not the caller's list.
		handleListSuccess(new ArrayList<IAlarm>(result));
	}

	// Store the latest alarm date time if live, create adapter if needed, if not update
	// adapter, reset title
	@Override
	public void handleListSuccess(ArrayList<IAlarm> result)
	{
		ISymphonyApplication application = getApplication();
		AlarmsActivity activity = getActivity();
		IHistoricalSource alarmTime = application.getAlarmTime();

		// Without the service, the date of the first returned alarm is stored as the last alarm
		// time, but only for today and only when something came back.
		if (!isServiceRunning() && isSameDateAsServerNow(alarmTime) && result.size() > 0)
			application.setLastAlarmTime(result.get(0).getDate().toInstant());

		boolean resetTitle = true;
		
		// A null adapter means a first load; otherwise the results are an increment merged into
		// the existing grid.
		if (m_adapter == null)
			resetTitle = handleNewAlarmList(result);
		else
			handleAddToAlarmList(result);

		if (isCurrentDayEmpty())
		{
			activity.setAlarmsError(getResources().getString(R.string.alarmsNone));
			// The title is reset only when handleNewAlarmList allowed it; a search keeps its own
			// title.
			if (resetTitle)
				activity.resetTitleText();
		}
		else
		{
			if (resetTitle)
				activity.setTitleText(getLastAlarmDate());

			stopLoadImagesTimer();

			if (shouldLoadImages())
			{
				m_loadImagesTimer = new Timer();
				m_loadImagesTimer.schedule(new UpdateImageTask(this), 500);
			}
		}
	}

	private boolean isCurrentDayEmpty()
	{
		return getAlarmsOnCurrentDay().isEmpty();
	}

	@Override
	public void onAlarmServiceUpdate()
	{
		Log.d("Symphony", "AlarmsController::onAlarmServiceUpdate() - Updating alarms from service.");

		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				ISymphonyApplication application = getApplication();
				IHistoricalSource alarmTime = application.getAlarmTime();

				// Service updates are ignored while the user views another day, since the service
				// covers only today.
				if (isSameDateAsServerNow(alarmTime))
				{
					getActivity().hideLoadingAlarmsDialog();
					List<IAlarm> alarmList = application.getAlarmsOnDay(alarmTime.toDateTime());

					if (alarmList == null)
						alarmList = new ArrayList<IAlarm>();

					handleListSuccess(alarmList);
				}
			}
		});
	}

	// Update the adapter with the new items, save the items in application
	private void handleAddToAlarmList(ArrayList<IAlarm> result)
	{
		// An empty increment means nothing new, so the grid is not rebuilt and the scroll position
		// is kept.
		if (result.size() == 0)
			return;
		
		getApplication().addOrUpdateAlarms(result);
		// The grid is rebuilt from the whole cached day, not just the new items, so merged and
		// updated alarms all appear.
		recreateAdapter();
		Log.d("Symphony", "AlarmsController::handleAddToAlarmList() - Updated alarm data.");
	}

	public void recreateAdapter()
	{
		List<IAlarm> alarmList = getAlarmsOnCurrentDay();
		AlarmsGridAdapter adapter = createGridAdapter(alarmList);
		setGridAdapter(adapter);
	}

	private List<IAlarm> getAlarmsOnCurrentDay()
	{		
		return getApplication().getAlarms(getCurrentInterval());
	}

	// Set up the adapter and start timer to get new alarms
	private Boolean handleNewAlarmList(ArrayList<IAlarm> alarms)
	{
		// Returns true when the caller may set the normal title, and false once a search-results
		// title has been set.
		Boolean resetTitle = true;
		ISymphonyApplication application = getApplication();
		AlarmsActivity activity = getActivity();

		activity.hideLoadingAlarmsDialog();
		// The full result is cached before any filtering, so the day's cache holds every alarm and
		// not just the matches.
		application.addOrUpdateAlarms(alarms);
		AlarmsGridAdapter adapter;
		clearImagesQueue();

		String searchCriteria = application.getAlarmSearchCriteria();

		if (searchCriteria != null && searchCriteria.length() != 0)
		{
			ArrayList<IAlarm> matchingAlarms = new ArrayList<IAlarm>();

			for (IAlarm alarm : alarms)
			{
				// Case-insensitive substring match on the name; the criteria "door" matches "Front
				// Door".
				if (alarm.getName().toLowerCase().contains(searchCriteria.toLowerCase()))
					matchingAlarms.add(alarm);
			}

			if (matchingAlarms.size() == 0)
			{
				// "@1" in the string resource is replaced by the criteria; no adapter is set, so
				// m_adapter stays null.
				activity.setAlarmsError(getResources().getString(R.string.searchResultsNone).replace("@1", searchCriteria));
				return true;
			}

			if (matchingAlarms.size() == 1)
			{
				// Only one result found, go live and finish
				activity.finish();
				// A single match skips the grid: this screen closes, the details screen opens and
				// the criteria are cleared.
				goLive(matchingAlarms.get(0));
				application.setAlarmSearchCriteria("");
				return true;
			}

			// Sorted by the alarms' natural order before display.
			Collections.sort(matchingAlarms);
			adapter = new AlarmsGridAdapter(activity, matchingAlarms);
			activity.setTitle(getResources().getString(R.string.searchResults) + " (" + searchCriteria + ")");
			resetTitle = false;
		}
		else
		{
			Collections.sort(alarms);
			adapter = new AlarmsGridAdapter(activity, alarms);
		}

		setGridAdapter(adapter);
		stopNewAlarmsTimer();

		// Polling is set up only when refreshing is allowed and the service is not delivering
		// updates; a setting of 30 seconds gives a 30000 ms first delay and period, and 0
		// schedules nothing.
		if (shouldUpdateAlarms() && !isServiceRunning())
		{
			Integer refreshTimeMs = getSettings().getAlarmsRefreshTime() * 1000;

			if (refreshTimeMs != 0)
			{
				m_getNewAlarmsTimer = new Timer();
				m_getNewAlarmsTimer.scheduleAtFixedRate(new UpdateListTask(this), refreshTimeMs, refreshTimeMs);
			}
		}

		Log.d("Symphony", "AlarmsController::handleNewAlarmList() - Loaded alarm data.");
		return resetTitle;
	}

	private AlarmsGridAdapter createGridAdapter(List<IAlarm> alarms)
	{
		AlarmsActivity activity = getActivity();
		return new AlarmsGridAdapter(activity, alarms);
	}

	private void setGridAdapter(AlarmsGridAdapter adapter)
	{
		m_adapter = adapter;
		ISymphonyApplication application = getApplication();
		AlarmsActivity activity = getActivity();

		activity.setGridAdapter(m_adapter);
		GridView gridView = activity.getGrid();

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// This reads the grid's own adapter when the click happens, so clicks follow the
				// tiles shown, also while m_adapter is null after a date change, refresh or pause.
				IAlarm alarm = (IAlarm)parent.getItemAtPosition(position);
				goLive(alarm);
			}
		});

		// Restores the saved scroll position, which refresh and onSearchClicked reset to 0.
		gridView.setSelection(application.getAlarmScrollPosition());
	}

	public void requestImage(IAlarm item, boolean useCache)
	{
		// While the screen is off, no request is queued or started.
		if (!ScreenStateReceiver.IsScreenOn())
			return;

		Log.d("Symphony", "AlarmsController::requestImageForAlarm() - Requesting Image for Alarm: " + item.getName());
		synchronized (m_imagesToLoad)
		{
			ImageRequest<IAlarm> imageRequest = new ImageRequest<IAlarm>(item);

			// Duplicates are caught by ImageRequest equality, so the same alarm is not queued
			// twice.
			if (!m_imagesToLoad.contains(imageRequest))
				m_imagesToLoad.add(imageRequest);
		}

		loadNextAlarmImage();
	}

	public void cancelImage(IAlarm item)
	{
		synchronized (m_imagesToLoad)
		{
			ImageRequest<IAlarm> imageRequest = new ImageRequest<IAlarm>(item);

			// Only queued requests are removed; a task already running for the alarm keeps going.
			if (m_imagesToLoad.contains(imageRequest))
				m_imagesToLoad.remove(imageRequest);
		}
	}

	private void loadNextAlarmImage()
	{
		// No task starts when the in-flight list is over MAX_IMAGE_REQUEST_TASKS or the screen is
		// off; queued requests then wait for the next completion or request.
		if (m_imageTasks.size() > MAX_IMAGE_REQUEST_TASKS || !ScreenStateReceiver.IsScreenOn())
			return;

		IImageRequest<IAlarm> request;

		synchronized (m_imagesToLoad)
		{
			if (m_imagesToLoad.isEmpty())
			{
				Log.d("Symphony", "AlarmsController::loadNextAlarmImage() - Finished loading alarm images."); //$NON-NLS-1$
				return;
			}

			request = m_imagesToLoad.remove(0);
			Log.d("Symphony", "AlarmsController::loadNextAlarmImage() - Loading image for alarm: " + request.getItem().getName()); //$NON-NLS-1$
		}

		ImageTask<IAlarm> task = new ImageTask<IAlarm>(new ImageTaskHandler<IAlarm>(this));
		ImageTaskArgs args = ImageTaskArgs.createArgsForThumbnail(getConnectionManager(), request, m_imageWidth, m_imageHeight);
		// The task is recorded before it runs so its callback can remove it and free a slot.
		m_imageTasks.add(task);
		task.execute(args);
	}

	// Unable to load an image for the specified alarm, load the next image
	@Override
	public void handleImageFailure(ImageTask<IAlarm> imageTask, IAlarm alarm, int statusCode)
	{
		Log.d("Symphony", "AlarmsController::handleAlarmImageFailure() - Error loading image for alarm: " + alarm.getName());
		// Every outcome, success, failure or not modified, ends in cancelTaskAndLoadNextImage,
		// which keeps the queue draining one task at a time.
		cancelTaskAndLoadNextImage(imageTask);
	}

	@Override
	public void handleImageNotModified(ImageTask<IAlarm> task, IAlarm item)
	{
		Log.d("Symphony", "AlarmsController::handleAlarmImageFailure() - Image not modified for alarm " + item.getName());
		cancelTaskAndLoadNextImage(task);
	}

	@Override
	public void handleImageSuccess(ImageTask<IAlarm> imageTask, IAlarm alarm, Bitmap image, String imageKey)
	{
		Log.d("Symphony", "AlarmsController::handleAlarmImageSuccess() - Loaded image for alarm: " + alarm.getName());

		// The adapter can be null after saveState, a refresh or a date change; the image is then
		// dropped.
		if (m_adapter != null)
			m_adapter.setImage(alarm, image, false);

		cancelTaskAndLoadNextImage(imageTask);
	}

	private void cancelTask(ImageTask<IAlarm> imageTask)
	{
		imageTask.cancel(true);
		// Removing the task frees a slot under the limit checked in loadNextAlarmImage.
		m_imageTasks.remove(imageTask);
	}

	private void cancelTaskAndLoadNextImage(ImageTask<IAlarm> imageTask)
	{
		cancelTask(imageTask);
		loadNextAlarmImage();
	}

	// Update alarms timer
	@Override
	public void update()
	{
		Log.d("Symphony", "AlarmsController::updateAlarms() - Updating alarms data");
		SymphonyItemListTaskHandler<IAlarm> listTaskHandler = new SymphonyItemListTaskHandler<IAlarm>(this);
		AlarmsListTask listTask = new AlarmsListTask(listTaskHandler, getApplication().getAlarmTime());
		
		// With alarms already shown, only those newer than the latest shown date are asked for; an
		// empty day fetches the full list.
		if (!isCurrentDayEmpty())
			listTask.setLastUpdateTime(getLastAlarmDate().toInstant());

		listTask.execute(getConnectionManager());
	}

	// Load images timer
	@Override
	public void updateImages()
	{
		// Skips the pass when enough requests, ALARM_IMAGE_QUEUE_LOAD_FACTOR or more, are already
		// waiting.
		if (m_adapter == null || m_imagesToLoad.size() >= ALARM_IMAGE_QUEUE_LOAD_FACTOR)
			return;

		Log.d("Symphony", "AlarmsController:loadImages() - Loading images.");
		m_adapter.loadVisibleImages(true, false);
	}

	public void goLive(IAlarm alarm)
	{
		Log.d("Symphony", "AlarmsController::goLive() - Switching to details view for alarm " + alarm.getName());

		Activity activity = getActivity();
		Intent alarmDetailsIntent = new Intent(activity, AlarmDetailsActivity.class);
		// The details screen reads the alarm by its id under the extra key "SymphonyAlarmId".
		alarmDetailsIntent.putExtra("SymphonyAlarmId", alarm.getId());
		activity.startActivity(alarmDetailsIntent);
	}

	public void goLiveComplete()
	{
	}

	public int getImageWidth()
	{
		return m_imageWidth;
	}

	public int getImageHeight()
	{
		return m_imageHeight;
	}

	public void onSearchClicked()
	{
		ISymphonyApplication application = getApplication();
		application.setAlarmScrollPosition(0);
		// The search prompt is opened pre-filled with the current criteria.
		getActivity().getAlarmSearchCriteria(application.getAlarmSearchCriteria());
	}

	@Override
	public void doSearch(String newSearchCriteria)
	{
		AlarmsActivity activity = getActivity();
		ISymphonyApplication application = getApplication();
		activity.hideSearchDialog();

		// Empty input ends an active search by clearing it and closing this results screen; with
		// no active search it does nothing.
		if (newSearchCriteria == null || newSearchCriteria.length() == 0)
		{
			String oldSearchCriteria = application.getAlarmSearchCriteria();

			if (oldSearchCriteria != null && oldSearchCriteria.length() != 0)
			{
				application.setAlarmSearchCriteria("");
				activity.finish();
			}

			return;
		}

		// A new AlarmsActivity opens with the stored criteria, and its handleNewAlarmList does the
		// filtering.
		application.setAlarmSearchCriteria(newSearchCriteria);
		Intent intent = new Intent();
		intent.setClass(activity, AlarmsActivity.class);
		activity.startActivity(intent);
	}

	@Override
	public void scrollStop()
	{
		ISymphonyApplication application = getApplication();
		// The first visible position is saved so setGridAdapter can restore it later.
		application.setAlarmScrollPosition(getActivity().getGrid().getFirstVisiblePosition());

		boolean loadImages = false;

		if (getSettings().getAlarmsLoad().equals("Always") || (application.isWifi() && getSettings().getAlarmsLoad().equals("WiFiOnly")))
			loadImages = true;

		if (loadImages)
			updateImages();
	}

	@Override
	public void scrollStarting()
	{
		// Running and queued image work is dropped while scrolling; scrollStop starts a fresh pass
		// for what is then visible.
		stopAllImageTasks();
		clearImagesQueue();
	}

	public void doChangeDate()
	{
		getActivity().showDatePicker(getDate());
	}

	public IHistoricalSource getDate()
	{
		return getApplication().getAlarmTime();
	}

	public void SetDate(IHistoricalSource date)
	{
		getApplication().setServiceUpdateController(null);
		// Replaces the top of the alarm-time stack with the chosen date rather than stacking
		// another.
		getApplication().popAlarmTime();
		getApplication().pushAlarmTime(date);
		m_adapter = null;
		loadState();
	}

	private void stopAllImageTasks()
	{
		while (!m_imageTasks.isEmpty())
		{
			ImageTask<IAlarm> imageTask = m_imageTasks.remove(0);
			imageTask.cancel(true);
		}

		m_imageTasks.clear();
	}

	private void stopNewAlarmsTimer()
	{
		if (m_getNewAlarmsTimer != null)
		{
			// cancel stops future runs and purge removes the cancelled tasks from the timer's
			// queue.
			m_getNewAlarmsTimer.cancel();
			m_getNewAlarmsTimer.purge();
			m_getNewAlarmsTimer = null;
		}
	}

	private void stopLoadImagesTimer()
	{
		if (m_loadImagesTimer != null)
		{
			m_loadImagesTimer.cancel();
			m_loadImagesTimer.purge();
			m_loadImagesTimer = null;
		}
	}

	private void clearImagesQueue()
	{
		synchronized (m_imagesToLoad)
		{
			m_imagesToLoad.clear();
		}
	}

	private boolean isServiceRunning()
	{
		String alarmsNotifySettings = getSettings().getAlarmsNotify();
		// Judged from settings and Wi-Fi state, not from the service itself: "Always", or
		// "WiFiOnly" while on Wi-Fi.
		return ((alarmsNotifySettings.equals("Always") || (alarmsNotifySettings.equals("WiFiOnly") && getApplication().isWifi())));
	}
	
	private boolean shouldLoadImages()
	{
		String alarmsLoad = getSettings().getAlarmsLoad();
		return (alarmsLoad.equals("Always") || (getApplication().isWifi() && alarmsLoad.equals("WiFiOnly")));
	}
	
	private boolean shouldUpdateAlarms()
	{
		String alarmsRefresh = getSettings().getAlarmsRefresh();
		return (alarmsRefresh.equals("Always") || (getApplication().isWifi() && alarmsRefresh.equals("WiFiOnly")));
	}
	
	private DateTime getLastAlarmDate()
	{
		// Uses the first alarm in the day's cache; callers reach this only when the day is not
		// empty, because get(0) on an empty list throws.
		return getAlarmsOnCurrentDay().get(0).getDate();
	}
}
