package com.renratia.mobile.symphony.ui.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.AlarmRepository;
import com.renratia.mobile.symphony.model.IAlarm;
import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IDetailedAlarm;
import com.renratia.mobile.symphony.model.impl.HistoricalSource;
import com.renratia.mobile.symphony.model.impl.ImageRequest;
import com.renratia.mobile.symphony.tasks.IImageTaskArgs;
import com.renratia.mobile.symphony.tasks.ImageTask;
import com.renratia.mobile.symphony.tasks.ImageTaskArgs;
import com.renratia.mobile.symphony.tasks.handlers.IImageTaskHandler;
import com.renratia.mobile.symphony.tasks.handlers.impl.HelpMenuItemClickHandler;
import com.renratia.mobile.symphony.tasks.handlers.impl.TouchHandler;
import com.renratia.mobile.symphony.ui.controllers.IGestureController;

/**
 * An activity class, which shows the image, description, and acknowledgement of an alarm.
 */
public class AlarmDetailsActivity 
	extends Activity
	implements IGestureController
{
	// Used to pass information requesting to see alarm footage
	private static final int REQUEST_PLAY_ALARM_FOOTAGE = 1;
	
	/**
	 * Ids start at Menu.FIRST and stay distinct from android.R.id.home, which
	 * onOptionsItemSelected also handles.
	 */
	private static final int MENU_SAVE = Menu.FIRST;
	private static final int MENU_EMAIL = Menu.FIRST + 1;
	private static final int MENU_DISMISS = Menu.FIRST + 2;
	private static final int MENU_SETTINGS = Menu.FIRST + 3;
	private static final int MENU_HELP = Menu.FIRST + 4;

	private View mTopLevelView;
	private ImageButton mImageView;
	private TextView mIdView;
	private TextView mNameView;
	private TextView mTimestampView;
	private TextView mCameraName;
	private RadioGroup mAckRadioGroup;
	private RadioButton mAckRealRadio;
	private RadioButton mAckFalseRadio;
	private TextView mAckTimestampView;
	private TextView mAckByView;
	private TextView mCommentView;

	private IAlarm mAlarm;
	private IDetailedAlarm mDetailedAlarm;
	private AlarmRepository mAlarmRepository;
	
	/**
	 * This is a transient flag used to let the activity know if the user
	 * asked to email the alarm image so the activity can finish the job
	 * after they choose the permission to save the alarm
	 */
	private boolean mEmailAfter;

	/**
	 * A function that is called when a new intent request is being made to create this activity.
	 * @param intent An Intent, which contains details about the request to create this activity.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Without this, getIntent in onResume would keep returning the first intent, and a reused
		// activity would show the old alarm instead of the newly requested one.
		setIntent(intent);
	}
	
	/**
	 * A function that is called when an activity is being first created.
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mAlarmRepository = ((ISymphonyApplication)getApplication()).getAlarmRepository();
		setContentView(R.layout.alarm_details);
		displayHomeAsUpIfSupported();
		findAndCacheViews();
		subscribeToImageClick();
		subscribeToSwipe();

		// Leaving the screen triggers onPause, and onPause is where changed acknowledgement
		// details are sent; the button does not save by itself.
		Button saveButton = (Button)findViewById(R.id.saveButton);
		saveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
            public void onClick(View v)
            {
	            onBackPressed();
            }
		});

		Button cancelButton = (Button)findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
            public void onClick(View v)
            {
	            cancelChanges();
            }
		});
	}
	
	/**
	 * A function to cancel and reset all the changes made.
	 * 
	 * @return boolean, which should be true for indicating the function has completed.
	 */
	boolean cancelChanges()
	{
	    // Clearing the details first makes saveAlarmAsync in onPause return early, so edits made
	    // on this screen are dropped.
	    mDetailedAlarm = null;
	    return onNavigateUpSelected();
	}

	/**
	 * Turns on the home "up" affordance if the current platform supports it.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void displayHomeAsUpIfSupported()
	{
		// getActionBar is only available from Honeycomb on; older platforms get no up affordance.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
	/**
	 * A function to initialize the different fields in the UI.
	 */
	private void findAndCacheViews()
	{
		mTopLevelView = findViewById(R.id.topLevelView);
		mImageView = (ImageButton)findViewById(R.id.image);
		mIdView = findTextViewById(R.id.id);
		mNameView = findTextViewById(R.id.name);
		mTimestampView = findTextViewById(R.id.timestamp);
		mCameraName = findTextViewById(R.id.cameraName);
		mAckRadioGroup = (RadioGroup)findViewById(R.id.ackRadioGroup);
		mAckRealRadio = (RadioButton) findViewById(R.id.ackRealRadio);
		mAckFalseRadio = (RadioButton) findViewById(R.id.ackFalseRadio);
		mAckTimestampView = findTextViewById(R.id.ackTimestamp);
		mAckByView = findTextViewById(R.id.ackBy);
		mCommentView = findTextViewById(R.id.comments);
	}
	
	/**
	 * A function to get the view object with the provided resource id.
	 * @param id An int, which should uniquely identify the view object.
	 * @return A TextView, which is identified by the resource id.
	 */
	private TextView findTextViewById(int id)
	{
		return (TextView)findViewById(id);
	}
	
	/**
	 * A function to subscribe to the image view OnClickListener event.
	 */
	private void subscribeToImageClick()
	{
		mImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onImageClicked();
			}
		});
	}

	/**
	 * A function to subscribe to the swipe event.
	 */
	private void subscribeToSwipe()
	{
		mTopLevelView.setOnTouchListener(new TouchHandler(this));
	}

	/**
	 * A function that is called when creating the menu options.
	 * @param menu A Menu, which contains the menu options.
	 * @return A boolean, which should be true if the creation is successful. 
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    boolean result = super.onCreateOptionsMenu(menu);
	    MenuItemCompat.setShowAsAction(menu.add(0, MENU_SAVE, 0, R.string.menuSaveImage).setIcon(android.R.drawable.ic_menu_save), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
	    MenuItemCompat.setShowAsAction(menu.add(0, MENU_EMAIL, 0, R.string.menuEmailImage).setIcon(android.R.drawable.ic_menu_send), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
	    MenuItemCompat.setShowAsAction(menu.add(0, MENU_DISMISS, 0, R.string.menuDismiss).setIcon(android.R.drawable.ic_menu_revert), MenuItemCompat.SHOW_AS_ACTION_NEVER);
	    MenuItemCompat.setShowAsAction(menu.add(0, MENU_SETTINGS, 0, R.string.menuSettings).setIcon(R.drawable.m_settings), MenuItemCompat.SHOW_AS_ACTION_NEVER);
	    MenuItemCompat.setShowAsAction(
			menu.add(0, MENU_HELP, 0, R.string.menuHelp)
				.setIcon(R.drawable.m_help)
				.setOnMenuItemClickListener(new HelpMenuItemClickHandler(this)), 
			MenuItemCompat.SHOW_AS_ACTION_NEVER);
	
	    return result;
	}

	/**
	 * A function that is called when a menu option item is being selected.
	 * @param item A MenuItem, which represents the menu option item that has been selected.
	 * @return A boolean, which should be true if the creation was successful. 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        int itemId = item.getItemId();

		switch (itemId)
		{
			case MENU_SAVE:
				// Read in the save callback to decide whether to show a toast or open an email
				// chooser after the image is stored.
				mEmailAfter = false;
				RequestPermissionForSaveAlarmImage();
				return true;
			case MENU_EMAIL:
				mEmailAfter = true;
				RequestPermissionForSaveAlarmImage();
				return true;
			case android.R.id.home:
				return onNavigateUpSelected();
			case MENU_DISMISS:
				return cancelChanges();
			case MENU_SETTINGS:
			{
				Intent intent = new Intent(this, SettingsActivity.class);
				startActivity(intent);
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * A function that requests write permissions from the user.
	 */
	private void RequestPermissionForSaveAlarmImage()
	{
		// Request code 0 must match the case handled in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
		else
			onSaveAlarmImage();
	}
	
	/**
	 * A function that gets called when the permission check is completed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
	    switch (requestCode)
	    {
	        case 0:
	        {
	            // An empty result (request cancelled) or a denial silently skips the save, with no
	            // message to the user.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	                onSaveAlarmImage();
	        }
	    }
	}
	
	/**
	 * A function to save the alarm image onto the extarnal storage. 
	 */
	private void onSaveAlarmImage()
	{
        IConnectionManager connectionManager = getConnectionManager();
        // The image is fetched again from the server rather than taken from the view.
        ImageRequest imageRequest = new ImageRequest<IAlarm>(mAlarm, true);

        ImageTask<IAlarm> task = new ImageTask<IAlarm>(new IImageTaskHandler<IAlarm>()
		{
			@Override
            public void onFailed(ImageTask<IAlarm> task, IAlarm target, int errorCode)
            {
				Toast.makeText(AlarmDetailsActivity.this, R.string.alarmImageFetchError, Toast.LENGTH_SHORT).show();
            }

			@Override
            public void onNotModified(ImageTask<IAlarm> task, IAlarm target)
            {
            }

			@Override
            public void onSuccess(ImageTask<IAlarm> task, final Bitmap image, String responseETag, IAlarm target)
            {
				// The store and the following toast or chooser run on the UI thread.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						String saved = MediaStore.Images.Media.insertImage(getContentResolver(), image, mAlarm.getName(), "");

						// The media store returns null when it could not store the image.
						if (saved == null)
							Toast.makeText(AlarmDetailsActivity.this, R.string.alarmImageSaveError, Toast.LENGTH_SHORT).show();
						else if (mEmailAfter)
							createEmailForImage(saved);
						else
							Toast.makeText(AlarmDetailsActivity.this, R.string.alarmImageSaved, Toast.LENGTH_SHORT).show();
					}
				});
            }
        });

		WindowManager wm = getWindowManager();
	    Display display = wm.getDefaultDisplay();
	    // The display size bounds the requested thumbnail.
	    int width = display.getWidth();
	    int height = display.getHeight();
	    IImageTaskArgs args = ImageTaskArgs.createArgsForThumbnail(connectionManager, imageRequest, width, height);
	    task.execute(args);
	}

	/**
	 * A function to create an email Intent with the provided alarm image path.
	 */
	private void createEmailForImage(String imagePath)
	{
		Uri uri = Uri.parse(imagePath);
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		email.putExtra(Intent.EXTRA_STREAM, uri);
		email.setType("image/png");
		email.putExtra(Intent.EXTRA_SUBJECT, String.format(getResources().getString(R.string.emailSubject), mAlarm.getName()));
		email.putExtra(Intent.EXTRA_TEXT, String.format(getResources().getString(R.string.emailBody), mAlarm.getId(), mAlarm.getName(), mAlarm.getDateString()));
		startActivity(Intent.createChooser(email, getResources().getString(R.string.emailPrompt)));
	}

	/**
	 * A function that navigate back to the previous UI state.
	 * @return A boolean, which should be true of indicating the action was successful.
	 */
	private boolean onNavigateUpSelected()
	{
		// AlarmsActivity is the fixed parent. When this screen runs in another app's task, a new
		// back stack is built with that parent and this activity finishes.
		Intent upIntent = new Intent(this, AlarmsActivity.class);

		if (NavUtils.shouldUpRecreateTask(this, upIntent))
		{
			TaskStackBuilder.from(this).addNextIntent(upIntent).startActivities();
			finish();
		}
		else
		{
			NavUtils.navigateUpTo(this, upIntent);
		}
		return true;
	}
	
	/**
	 * A function to start the video player activity when the user hits one of the alarm.
	 */
	private void onImageClicked()
	{
		ISymphonyApplication app = (ISymphonyApplication)getApplication();
		ICamera cam = app.getCameraById(mAlarm.getCameraId());

		if (cam == null)
			return;

		HistoricalSource videoSource = new HistoricalSource(mAlarm.getDate());
		cam.setPTZMode(false); // reset ptz when switching from live to
								// recording mode
		app.pushCamera(cam);
		app.pushVideoTime(videoSource);

		// Launch the player activity - we'll find out when it finishes
		// (onActivityResult)
		IConnectionManager connectionManager = getConnectionManager();
		Intent intent = connectionManager.useJpeg() ? new Intent(this, CameraActivityJPEG.class) : new Intent(this, CameraActivityH264.class);
		startActivityForResult(intent, REQUEST_PLAY_ALARM_FOOTAGE);
	}
	
	 /**
     * Called when the video player activity is finished, allowing us to
     * reset the front-end state (camera histories, selected/PTZ cameras, etc.)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PLAY_ALARM_FOOTAGE)
        {
        	ISymphonyApplication app = (ISymphonyApplication)getApplication();
        	// Pops in reverse order of the pushes in onImageClicked. Skipping them would leave the
        	// alarm's camera and time on the application stacks.
        	app.popVideoTime();
        	app.popCamera();
        }
    }
	    
	/**
	 * A function to remove the notifications related to the alarms when the activity is being resumed.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		// Cancels every notification this app posted, not only the one for this alarm.
		clearNotifications();
		updateAlarm();

		// An id that is missing or not in the repository leaves the screen through the same path
		// as dismiss.
		if (mAlarm != null)
		{
			updateViews();
			updateAckDetailsAsync();
			updateImageAsync();
		}
		else
		{
			cancelChanges();
		}
	}
	
	/**
	 * A function to remove all notifications.
	 */
	private void clearNotifications()
	{
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}
	
	/**
	 * A function to detect whether the detected alarm has changed.
	 */
	private void updateAlarm()
	{
		String alarmId = getIdFromIntent();
		mAlarm = mAlarmRepository.getAlarm(alarmId);

		// Details that belong to a different alarm are dropped, so they are neither shown nor
		// saved under the new one.
		if (mDetailedAlarm != null && !mDetailedAlarm.getId().equals(alarmId))
		{
			mDetailedAlarm = null;
		}
	}

	/**
	 * A function to get the alarm id from the calling intent parameter.
	 * @return A String, which should uniquely identify the alarm that was passed in the calling intent. 
	 */
	private String getIdFromIntent()
	{
		Intent intent = getIntent();
		return intent.getStringExtra("SymphonyAlarmId");
	}

	/**
	 * A function to update all the relevant views of the activity.
	 */
	private void updateViews()
	{
		String name = mAlarm.getName();
		String id = mAlarm.getId();
		setTitle(String.format("%s (%s)", name, id));

		mIdView.setText(id);
		mNameView.setText(name);
		mTimestampView.setText(mAlarm.getDateString());
		
		ISymphonyApplication app = (ISymphonyApplication)getApplication();
		ICamera cam = app.getCameraById(mAlarm.getCameraId());
		
		mCameraName.setText(cam != null ? cam.getName() : "");
		
		// Placeholder image until updateImageAsync delivers the real one.
		mImageView.setImageResource(R.drawable.alarm);

		if (mDetailedAlarm == null)
		{
			mAckRadioGroup.clearCheck();
			mAckTimestampView.setText("");
			mAckByView.setText("");
			mCommentView.setText("");
			setAckFieldsState(false);
		}
		else
		{
			int state = mDetailedAlarm.getState();

			// State codes: 1 is a real alarm, 2 is a false alarm, and any other value leaves both
			// unchecked. saveAlarmAsync maps the radios back the same way, with 0 for none.
			mAckRealRadio.setChecked(state == IDetailedAlarm.Real);
			mAckFalseRadio.setChecked(state == IDetailedAlarm.FalsePositive);
			mAckTimestampView.setText(mDetailedAlarm.getAckDateString());
			mAckByView.setText(mDetailedAlarm.getAckUserName());
			mCommentView.setText(mDetailedAlarm.getComment());
			// Fields are editable only when the loaded details allow a change.
			setAckFieldsState(mDetailedAlarm.canChange());
		}
	}
	
	/**
	 * A function to set the enable or disable states of the acknowledgement fields.
	 */
	private void setAckFieldsState(boolean enabled)
	{
		mCommentView.setEnabled(enabled);
		mAckFalseRadio.setEnabled(enabled);
		mAckRealRadio.setEnabled(enabled);
	}

	/**
	 * A function to update the footage image to the display size, asynchronously.
	 */
	private void updateImageAsync()
	{
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		IConnectionManager connectionManager = getConnectionManager();
		ImageRequest request = new ImageRequest<IAlarm>(mAlarm, true);
		ImageTask<IAlarm> task = new ImageTask<IAlarm>(new IImageTaskHandler<IAlarm>()
		{
			@Override
			public void onFailed(ImageTask<IAlarm> task, IAlarm target, int errorCode)
			{
				Toast.makeText(AlarmDetailsActivity.this, R.string.alarmImageFetchError, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onNotModified(ImageTask<IAlarm> task, IAlarm target)
			{
			}

			@Override
			public void onSuccess(ImageTask<IAlarm> task, Bitmap image, String responseETag, IAlarm target)
			{
				mImageView.setImageBitmap(image);
			}
		});

		IImageTaskArgs args = ImageTaskArgs.createArgsForThumbnail(connectionManager, request, width, height);
		task.execute(args);
	}

	/**
	 * A function that gets the connection manager to request a connection from the server.
	 * @return An IConnectionManager object, which is requested from the server. 
	 */
	private IConnectionManager getConnectionManager()
	{
		return ((ISymphonyApplication)getApplication()).getConnectionManager();
	}
	
	/**
	 * A function to asynchronously update the acknowledgement details of the alarm.
	 */
	private void updateAckDetailsAsync()
	{
		new AsyncTask<IAlarm, Void, IDetailedAlarm>()
		{
			@Override
			protected IDetailedAlarm doInBackground(IAlarm... params)
			{
				return mAlarmRepository.getDetailedAlarm(params[0]);
			}

			@Override
			protected void onPostExecute(IDetailedAlarm result)
			{
				// A failed fetch still stores null. That empties and disables the acknowledgement
				// fields and makes the next pause skip saving.
				if (result == null)
					Toast.makeText(AlarmDetailsActivity.this, R.string.alarmDetailsFetchError, Toast.LENGTH_SHORT).show();

				mDetailedAlarm = result;
				updateViews();
			}
		}.execute(mAlarm);
	}

	/**
	 * A function called when the activity is being paused.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		saveAlarmAsync();
	}
	
	/**
	 * A function to asynchronously save the details of the alarm to the server.
	 */
	private void saveAlarmAsync()
	{
		// Local copy, so a concurrent reassignment of the field does not change which object is
		// compared and sent.
		IDetailedAlarm detailedAlarm = mDetailedAlarm;
		
		// Nothing is sent until details have loaded.
		if (detailedAlarm == null)
			return;

		String newComment = mCommentView.getText().toString();
		int newAckState;
		
		if (mAckRealRadio.isChecked())
			newAckState = IDetailedAlarm.Real;
		else if (mAckFalseRadio.isChecked())
			newAckState = IDetailedAlarm.FalsePositive;
		else
			newAckState = IDetailedAlarm.None;

		// The server is contacted only when the comment or state differs. Reopening and leaving an
		// alarm without edits sends nothing.
		boolean dirty = !newComment.equals(detailedAlarm.getComment()) || newAckState != detailedAlarm.getState();

		if (!dirty)
			return;

		// The local details object is updated before the request, so it keeps the new values even
		// if the save fails.
		detailedAlarm.setComment(newComment);
		detailedAlarm.setState(newAckState);
		saveAlarmAsync(detailedAlarm);
	}

	/**
	 * Asynchronously sends alarm details to the server
	 * @param alarm (IDetailedAlarm) The alarm to send.
	 */
	private void saveAlarmAsync(final IDetailedAlarm alarm)
	{
		new AsyncTask<IDetailedAlarm, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(IDetailedAlarm... params)
			{
				return mAlarmRepository.save(params[0]);
			}

			@Override
			protected void onPostExecute(Boolean result)
			{
				String msg;
				
				if (result)
					msg = getResources().getString(R.string.alarmSaved) + " " + alarm.getId();
				else
					msg = getResources().getString(R.string.alarmSaveError) + " " + alarm.getId();

				Toast.makeText(AlarmDetailsActivity.this, msg, Toast.LENGTH_LONG).show();
			}
		}.execute(alarm);
	}

	/**
	 * A function that handles the left swipe gesture event.
	 */
	@Override
	public void handleLeftSwipe()
	{
		ISymphonyApplication app = (ISymphonyApplication)getApplication();
		IAlarm nextAlarm = app.getNextAlarm(mAlarm);
		switchToAlarm(nextAlarm);
	}

	/**
	 * A function that handles the right swipe gesture event.
	 */
	@Override
	public void handleRightSwipe()
	{
		ISymphonyApplication app = (ISymphonyApplication)getApplication();
		IAlarm prevAlarm = app.getPreviousAlarm(mAlarm);
		switchToAlarm(prevAlarm);
	}

	/**
	 * A function that calls the AlarmDetailsActivity to switch to the provided alarm UI view.
	 * @param alarm An IAlarm, which should uniquely identify the alarm to be shown.
	 */
	private void switchToAlarm(IAlarm alarm)
	{
		Intent intent = new Intent(this, AlarmDetailsActivity.class);
		// The extra key must match the one read in getIdFromIntent.
		intent.putExtra("SymphonyAlarmId", alarm.getId());
		startActivity(intent);
	}

	/**
	 * Single taps have no action on this screen; only swipes navigate.
	 */
	@Override
    public void onSingleTap()
    {
    }
}
