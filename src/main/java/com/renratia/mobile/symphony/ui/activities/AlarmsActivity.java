/*
 * Shows a grid of alarm thumbnails, or an error text with a refresh button in its place, and
 * passes every user action to an AlarmsController created in onCreate. The controller drives the
 * screen back through the public methods. setGridAdapter and setAlarmsError set m_showError and
 * re-run updateViewVisibility. The loading and date-picker dialogs are shown and hidden on
 * request. Grid image requests are cast to IAlarm and handed back to the controller. onPause
 * dismisses every dialog this activity tracks, so the next request builds a fresh one.
 */
package com.renratia.mobile.symphony.ui.activities;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.TextView;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.IAlarm;
import com.renratia.mobile.symphony.model.IHistoricalSource;
import com.renratia.mobile.symphony.model.ISymphonyItem;
import com.renratia.mobile.symphony.model.impl.HistoricalSource;
import com.renratia.mobile.symphony.server.IServerInformation;
import com.renratia.mobile.symphony.tasks.handlers.impl.HelpMenuItemClickHandler;
import com.renratia.mobile.symphony.tasks.handlers.impl.ImageScrollHandler;
import com.renratia.mobile.symphony.ui.controllers.impl.AlarmsController;
import com.renratia.mobile.symphony.ui.impl.GridAdapter;
import com.renratia.mobile.symphony.ui.impl.SymphonyActivityBase;

import org.joda.time.LocalDate;
import org.joda.time.ReadableInstant;
import org.joda.time.format.DateTimeFormat;

/**
 * Provides a thumbnail overview of alarms that have occured that meet the specified filter parameters.
 */
public class AlarmsActivity extends SymphonyActivityBase<AlarmsController> implements IGridActivity
{
	
	/**
	 * Null whenever no loading dialog is open; showLoadingAlarmsDialog relies on this to keep at
	 * most one, and hideLoadingAlarmsDialog resets it.
	 */
	private ProgressDialog m_loadingAlarmsBox = null;
	/**
	 * Null whenever no date picker is tracked; showDatePicker and hideDatePickerDialog keep it
	 * that way.
	 */
	private DatePickerDialog m_datePickerBox = null;
	/**
	 * True means the error text and refresh button replace the grid; setAlarmsError sets it and
	 * setGridAdapter clears it.
	 */
	private boolean m_showError = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("Symphony", "AlarmsActivity::onCreate().");
		setContentView(R.layout.alarms);		
		// The controller must exist before setupButtonHandlers, because the ImageScrollHandler is
		// constructed with getController() immediately rather than at click time.
		setController(new AlarmsController(this));
		
		// m_showError starts false, so the first layout shows the grid and hides the error text
		// and refresh button.
		updateViewVisibility();
		setupButtonHandlers();
	}	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    // Only request code 6 is acted on, and it is reported to the controller as goLiveComplete;
	    // any other code is left to the base class.
	    if (requestCode == 6)
	    {
	    	getController().goLiveComplete();
	    }
	}
	
	/**
	 * Each call looks the view up again with findViewById; no reference is cached.
	 */
	public GridView getGrid()
	{
		return (GridView)findViewById(R.id.alarmsGrid);
	}
	
	private TextView getErrorText()
	{
		return (TextView) findViewById(R.id.alarmsErrorText);
	}
	
	private Button getRefreshButton()
	{
		return (Button)findViewById(R.id.refreshButton);
	}
	
	private void updateViewVisibility()
	{
		// The grid is visible exactly when the error text and refresh button are not.
		getGrid().setVisibility(m_showError ? View.GONE : View.VISIBLE);
		getErrorText().setVisibility(m_showError? View.VISIBLE : View.GONE);
		getRefreshButton().setVisibility(m_showError ? View.VISIBLE : View.GONE);
	}
	
	private void setupButtonHandlers()
	{		
		getRefreshButton().setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The refresh button passes false, whereas the Refresh menu item passes true.
				getController().refresh(false);
			}
		});	
		
		getGrid().setOnScrollListener(new ImageScrollHandler(getController()));
	}

	@Override
	protected void onPause()
	{
		// Each dismissal also nulls its field, so after a resume showLoadingAlarmsDialog and
		// showDatePicker create new dialogs instead of reusing dismissed ones.
		hideLoadingAlarmsDialog();
		hideDatePickerDialog();
		hideSearchDialog();
		super.onPause();
	}
	
	/*
	 * Builds the options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Every item is in group 1. Each listener forwards to the controller and returns true so
		// the click counts as consumed.
		MenuItem item = menu.add(1, 1, 1, getResources().getString(R.string.menuSearch));
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem i)
			{	
				getController().onSearchClicked();
				return true;
			}
		});
		item.setIcon(R.drawable.m_search);
		
		MenuItem refreshItem = menu.add(1, 2, 2, getResources().getString(R.string.menuRefresh));
		refreshItem.setIcon(R.drawable.m_refresh);
		refreshItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem i)
			{	
				getController().refresh(true);
				return true;
			}
		});
		
		MenuItem changeDate = menu.add(1, 3, 3, getResources().getString(R.string.menuChangeDate));
		changeDate.setIcon(R.drawable.go_to_date);
		// Goes on the action bar only when there is space; otherwise it stays in the overflow
		// menu.
		MenuItemCompat.setShowAsAction(changeDate, MenuItem.SHOW_AS_ACTION_IF_ROOM);
						
		changeDate.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item)
			{
				getController().doChangeDate();
				return true;
			}
		});
		
		MenuItem cameras = menu.add(1, 2, 3, getResources().getString(R.string.menuCameras));
		cameras.setIcon(R.drawable.m_cameras);
		cameras.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item)
			{
				getController().onCamerasClicked();
				return true;
			}
		});
		// Unlike the other items, Cameras is always placed on the action bar.
		MenuItemCompat.setShowAsAction(cameras, MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		addDioMenuItem(menu, 3, true, new MenuItem.OnMenuItemClickListener() 
		{
			public boolean onMenuItemClick(MenuItem item)
			{
				getController().onDioClicked();
				return true;
			}
		});
		
		MenuItem servers = menu.add(1, 4, 5, getResources().getString(R.string.menuServers));
		servers.setIcon(R.drawable.m_servers);
		servers.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item)
			{
				getController().onServersClicked();
				return true;
			}
		});
		
		MenuItem transmit = menu.add(1, 5, 6, getResources().getString(R.string.menuTransmit));
		transmit.setIcon(R.drawable.m_transmit);
		transmit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item)
			{
				getController().onTransmitClicked();
				return true;
			}
		});
		
		MenuItem settings = menu.add(1, 6, 7, getResources().getString(R.string.menuSettings));
		settings.setIcon(R.drawable.m_settings);
		settings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item)
			{
				getController().onSettingsClicked();
				return true;
			}
		});
		
		MenuItem help = menu.add(1, 7, 8, getResources().getString(R.string.menuHelp));
		
		help.setIcon(R.drawable.m_help);
		help.setOnMenuItemClickListener(new HelpMenuItemClickHandler(this));	
						
		return true;
	}	
	/**
	 * The platform search key follows the same controller path as the Search menu item. Returning
	 * true reports the request as handled.
	 */
	@Override
	public boolean onSearchRequested()
	{
		getController().onSearchClicked();
		return true;
	}

	public void resetTitleText()
	{
		setTitle(R.string.alarmsTitle);
	}
	
	public void setTitleText(ReadableInstant time)
	{
		// Appends the instant in Joda's locale-dependent short date style after a space, so the
		// title reads as the alarms title followed by the date.
		setTitle(getText(R.string.alarmsTitle) + " " + DateTimeFormat.shortDate().print(time));
	}
	
	public void showLoadingAlarmsDialog()
	{
		// Repeated calls while a dialog is open do nothing. The dialog is indeterminate, the last
		// argument being true.
		if (m_loadingAlarmsBox == null)
		{
			m_loadingAlarmsBox = ProgressDialog.show(this, getResources().getString(R.string.pleaseWait), getResources().getString(R.string.loadingAlarms), true);
		}
	}
	
	public void hideLoadingAlarmsDialog()
	{
		if (m_loadingAlarmsBox != null)
		{
			// dismiss can throw IllegalArgumentException if the dialog's window is already gone.
			// The exception is logged, and the field is nulled either way.
			try
			{
				m_loadingAlarmsBox.dismiss();	
			}
			catch (IllegalArgumentException exc)
			{
				Log.e("Symphony", "AlarmsActivity::hideLoadingAlarmsDialog() - Exception closing loading alarms progress box: " + exc.toString());
			}
			m_loadingAlarmsBox = null;
		}
	}
	
	public void hideDatePickerDialog()
	{
		if (m_datePickerBox != null)
		{
			try
			{
				m_datePickerBox.dismiss();
			}
			catch (IllegalArgumentException exc)
			{
				Log.e("Symphony", "AlarmsActivity::hideDatePickerDialog() - Exception closing the date picker box: " + exc.toString());
			}
			m_datePickerBox = null;
		}
	}

	public void setGridAdapter(GridAdapter<IAlarm> adapter)
	{
		// The flag is cleared before the adapter is set, so a successful load always hides a
		// previous error.
		m_showError = false;
		getGrid().setAdapter(adapter);
		updateViewVisibility();
	}

	public void setAlarmsError(String error)
	{
		m_showError = true;
		getErrorText().setText(error);
		updateViewVisibility();
	}
	
	/**
	 * The stored source supplies the picker's initial date, its 1-based month turned into the
	 * picker's 0-based month.
	 */
	public void showDatePicker(IHistoricalSource historicalSource) {
        // Display the date-picker dialog box.  Only want one at a time, so check for & close if exists
        if (m_datePickerBox != null)
        {
        	hideDatePickerDialog();
        }
        
        // Create the date picker w/ the current date.
        m_datePickerBox = new DatePickerDialog(
                this,
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year,
                            int monthOfYear, int dayOfMonth) {
                    	IServerInformation info = ((ISymphonyApplication)getApplication()).getConnectionManager().getConnectedServerInformation();
                    	// DatePicker months run 0 to 11 and LocalDate months 1 to 12, so a picked
                    	// month of 0 becomes 1.
                    	LocalDate date = new LocalDate(year, monthOfYear + 1, dayOfMonth); // month is 0 based
                    	// The chosen day starts at midnight in the connected server's time zone,
                    	// not the device's.
                    	getController().SetDate(new HistoricalSource(date.toDateTimeAtStartOfDay(info.getTimeZone())));
                    }
                }, historicalSource.getYear(), historicalSource.getMonth()-1, historicalSource.getDay()); // month is 0 based
        try
        {
            // BadTokenException is thrown when the activity's window can't host a dialog. It is
            // only logged, and m_datePickerBox stays set, so the next hideDatePickerDialog still
            // tries to dismiss it.
            m_datePickerBox.show();
        } catch (WindowManager.BadTokenException exc)
        {
            Log.e("Symphony", "AlarmsActivity::showDatePicker() - Bad window handle to show dialog -->" + exc.getMessage() );
        }
	}

	public int getImageWidth()
	{	
		return getController().getImageWidth();
	}

	public int getImageHeight()
	{
		return getController().getImageHeight();
	}

	public void cancelImage(ISymphonyItem item)
	{
		// The cast assumes every item comes from the GridAdapter<IAlarm> installed in
		// setGridAdapter.
		getController().cancelImage((IAlarm)item);
	}

	public void requestImage(ISymphonyItem item, boolean useCache)
	{
		getController().requestImage((IAlarm) item, useCache);
	}


	public Context getContext()
	{
		return this;
	}

}
