/*
 * Lets the user pick a date and time, then passes "view historical" or "view live" clicks to a
 * HistoricalController. setDateTime fills the date and time pickers from an IHistoricalSource, or
 * from the current time, in the server's time zone. getDateTime reads the pickers back into a new
 * HistoricalSource. Both conversions handle the month offset between Joda-Time and DatePicker. The
 * options menu mirrors the other activities' navigation items and routes each pick to the
 * controller.
 */
package com.renratia.mobile.symphony.ui.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.IHistoricalSource;
import com.renratia.mobile.symphony.model.impl.HistoricalSource;
import com.renratia.mobile.symphony.server.IServerInformation;
import com.renratia.mobile.symphony.tasks.handlers.impl.HelpMenuItemClickHandler;
import com.renratia.mobile.symphony.ui.controllers.impl.HistoricalController;
import com.renratia.mobile.symphony.ui.impl.SymphonyActivityBase;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class HistoricalActivity extends SymphonyActivityBase<HistoricalController> 
{
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Log.d("Symphony", "HistoricalActivity::onCreate().");
        
        setContentView(R.layout.historical);
        // The controller must exist before setupButtonHandlers, because the click listeners call
        // getController().
        setController(new HistoricalController(this));

        setupButtonHandlers();
        
        // keep the pickers' inner fields from taking focus
        getTimePicker().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        getDatePicker().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }
	
	private Button getViewButton()
    {
        return (Button)findViewById(R.id.historicalGoButton);
    }
	
	private Button getLiveButton()
    {
        return (Button)findViewById(R.id.liveGoButton);
    }
	
	private DatePicker getDatePicker()
    {
        return (DatePicker)findViewById(R.id.datePicker);
    }
	
	private TimePicker getTimePicker()
    {
        return (TimePicker)findViewById(R.id.timePicker);
    }
	
	private void setupButtonHandlers()
    {        
		// Each button only forwards the click; the controller decides what to show, presumably
		// reading the chosen time through getDateTime.
		getViewButton().setOnClickListener(new View.OnClickListener()
        { 
            public void onClick(View v)
            {
                getController().onViewHistoricalVideo();
            }
        });
		
		getLiveButton().setOnClickListener(new View.OnClickListener()
        { 
            public void onClick(View v)
            {
                getController().onViewLiveVideo();
            }
        });
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Unlike in DioActivity, Search gets no showAsAction setting here.
        MenuItem item = menu.add(Menu.FIRST, Menu.FIRST, Menu.FIRST,
                getResources().getString(R.string.menuSearch));
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() 
        { 
            public boolean onMenuItemClick(MenuItem item) 
            {  
                getController().onSearchClicked();
                
                return true;
            }
         });
        
        item.setIcon(R.drawable.m_search);
        
        MenuItem item2 = menu.add(Menu.FIRST, Menu.FIRST + 1, Menu.FIRST + 1, 
                getResources().getString(R.string.menuCameras));
        item2.setIcon(R.drawable.m_cameras);
        item2.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        { 
            public boolean onMenuItemClick(MenuItem item) 
            {  
               getController().onCamerasClicked();
                
               return true;
            }

        });
        
        MenuItem item3 = menu.add(Menu.FIRST, Menu.FIRST + 1, Menu.FIRST + 2, 
                getResources().getString(R.string.menuAlarms));
        item3.setIcon(R.drawable.m_alarms);
        item3.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        { 
            public boolean onMenuItemClick(MenuItem item) 
            {  
                getController().onAlarmsClicked();
                
                return true;
            }
        });
   
        // The base-class helper adds the list-screen item at order FIRST+2, where the Alarms-style
        // items sit in DioActivity. The false and true flags passed to these helpers are
        // interpreted by the base class.
        addDioMenuItem(menu, Menu.FIRST + 2, false, new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				getController().onDioClicked();
				return true;
			}
        });
        
        addRulesMenuItem(menu, Menu.FIRST + 3, true, new MenuItem.OnMenuItemClickListener() {
                
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                        getController().onRulesClicked();
                        return true;
                }
        });        
        
        MenuItem item7 = menu.add(Menu.FIRST, Menu.FIRST + 4, Menu.FIRST + 5, 
                getResources().getString(R.string.menuServers));
        item7.setIcon(R.drawable.m_servers);
        item7.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        { 
            public boolean onMenuItemClick(MenuItem item) 
            {  
               getController().onServersClicked();
               return true;
            }
        });
        
        MenuItem item5 = menu.add(Menu.FIRST, Menu.FIRST + 5, Menu.FIRST + 6, 
                getResources().getString(R.string.menuTransmit));
        item5.setIcon(R.drawable.m_transmit);
        item5.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        { 
            public boolean onMenuItemClick(MenuItem item) 
            {  
                getController().onTransmitClicked();
                return true;
            }
        });
        
        MenuItem item6 = menu.add(Menu.FIRST, Menu.FIRST + 6, Menu.FIRST + 7, 
                getResources().getString(R.string.menuSettings));
        item6.setIcon(R.drawable.m_settings);
        item6.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        { 
            public boolean onMenuItemClick(MenuItem item) 
            {  
                getController().onSettingsClicked();
                return true;
            }
        });
        
        MenuItem item8 = menu.add(Menu.FIRST, Menu.FIRST + 7, Menu.FIRST + 8, 
                getResources().getString(R.string.menuHelp));
        item8.setIcon(R.drawable.m_help);
        item8.setOnMenuItemClickListener(new HelpMenuItemClickHandler(this));
        
        return true;
    }
	
	@Override
    public boolean onSearchRequested()
    {
        // The search key is routed to the same handler as the Search menu item.
        getController().onSearchClicked();
        return true;
    }
	
	public void setDateTime(IHistoricalSource historicalSource)
	{
	    DateTimeZone serverTimeZone = ((ISymphonyApplication)getApplication()).getServerTimeZone();
	    DateTime dateTime = null;
	    
	    // A null source means nothing has been chosen yet, so the pickers start at the current
	    // time in the server zone, not the device zone.
	    if (historicalSource == null)
	    {
	        // set to current time
	        dateTime = DateTime.now(serverTimeZone);
	    }
	    else
	    {
	        dateTime = historicalSource.toDateTime(serverTimeZone);
	    }
	    
	    // set the current date
	    DatePicker datePicker = getDatePicker();
	    
	    // Joda months run 1 to 12 and DatePicker months 0 to 11, so March (3) is passed as 2. The
	    // null listener means date changes are not reported back.
	    datePicker.init(dateTime.getYear(), 
	            dateTime.getMonthOfYear() - 1,
	            dateTime.getDayOfMonth(),
	            null);

	    // set the current time
	    TimePicker timePicker = getTimePicker();
	    // The picker shows a 12-hour clock but is given the 0-23 hour, so hour 15 appears as 3 PM.
	    timePicker.setIs24HourView(false);
	    timePicker.setCurrentHour(dateTime.getHourOfDay());
	    timePicker.setCurrentMinute(dateTime.getMinuteOfHour());
	}
	
	public IHistoricalSource getDateTime()
	{
	    DatePicker datePicker = getDatePicker();
	    TimePicker timePicker = getTimePicker();
	    // This zone comes from the connected server's information, while setDateTime uses the
	    // application's getServerTimeZone. A set-then-get round trip only returns the same instant
	    // when the two agree.
	    IServerInformation serverInfo = ((ISymphonyApplication)getApplication())
	            .getConnectionManager().getConnectedServerInformation();
	    
	    // Month 2 from the picker becomes Joda month 3; seconds and milliseconds are zero.
	    // Joda-Time throws IllegalFieldValueException if the chosen wall time falls in a
	    // daylight-saving gap of that zone.
	    DateTime dateTime = new DateTime(datePicker.getYear(), datePicker.getMonth() + 1,
	            datePicker.getDayOfMonth(), timePicker.getCurrentHour(), 
	            timePicker.getCurrentMinute(), serverInfo.getTimeZone());
	    
	    return new HistoricalSource(dateTime);
	}
}
