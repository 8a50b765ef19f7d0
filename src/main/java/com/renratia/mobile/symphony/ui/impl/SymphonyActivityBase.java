package com.renratia.mobile.symphony.ui.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.server.IServerInformation;
import com.renratia.mobile.symphony.ui.ISymphonyControllerBase;

/**
 * The base activity for all activities in Symphony.
 */
public abstract class SymphonyActivityBase<ControllerType extends ISymphonyControllerBase> extends Activity {

	/** The controller object for this activity. */
	private ControllerType m_controller = null;
	

    // The search box we use for collecting a search, share state for all subclasses.
	private AlertDialog m_searchBox = null;
	
	/** The monitor for the screen state */
	private BroadcastReceiver m_screenStateReceiver = null;

	
	/**
	 * Get the activity's controller object.
	 * 
	 * @return The activity's controller object.
	 */
	public ControllerType getController() {
		if (m_controller == null) {
			// This only logs and still returns null. setController must run before onPause and
			// onResume, which call straight into the controller.
			Log.wtf("Symphony", "SymphonyActivityBase::getController() - The controller has not been initialized.");
		}
		
		return m_controller;
	}


	/**
	 * Set the controller object for this activity.
	 * 
	 * @param value
	 *            The value to assign.
	 */
	public void setController(ControllerType value) {
		if (value == null) {
			// Null is rejected so that getController only returns null before the first
			// assignment.
			throw new IllegalArgumentException("controller");
		}
	
		m_controller = value;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Screen on/off broadcasts are only delivered to receivers registered at runtime. The
		// onDestroy unregister must stay paired with this call, or the receiver leaks.
		final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		m_screenStateReceiver = new ScreenStateReceiver();
		registerReceiver(m_screenStateReceiver, intentFilter);
	}
	

	@Override
	protected void onDestroy() {
		this.unregisterReceiver(m_screenStateReceiver);
		super.onDestroy();
	}


	/**
	 * Of the OS interface, call saveState() on the controller
	 */
	@Override
	protected void onPause() {
		Log.d("Symphony", "SymphonyActivityBase::onPause() - Saving state.");
		// Only logs. The controller is saved whatever the screen state.
		if (ScreenStateReceiver.IsScreenOn()) {
			Log.d("Symphony", "SymphonyActivityBase::onPause() - Screen turning off.");
		} 			
		
		// The controller saves before the dialog is hidden. A controller that hides it itself
		// leaves m_searchBox null, so the second hide does nothing.
		getController().saveState();
		hideSearchDialog();
		
		super.onPause();
	}


	/**
	 * Of the OS interface, call loadState() on the controller
	 */
	@Override
	protected void onResume() {
		Log.d("Symphony", "SymphonyActivityBase::onResume() - Loading state.");
		if (!ScreenStateReceiver.IsScreenOn()) {
			Log.d("Symphony", "SymphonyActivityBase::onResume() - Screen turning on.");
		} 			
		
		// super.onResume runs first so the activity is resumed before the controller touches its
		// views.
		super.onResume();
		getController().loadState();
	}

	
	/**
	 * Get the faceplate height for the phone.
	 * 
	 * @return the height
	 */
	public int getHeight() {
		return getWindowManager().getDefaultDisplay().getHeight();
	}
	
	
	/**
	 * Get the faceplate width for the phone.
	 * 
	 * @return the width
	 */
	public int getWidth() {
		return getWindowManager().getDefaultDisplay().getWidth();
	}
	
	
	/**
	 * Check if the orientation is landscape.
	 * 
	 * @return 
	 *     true is orientation is landscape.
	 */
	public boolean isLandscape() {
		// A square display counts as portrait.
		return getWidth() > getHeight();
	}
		
	    
    /**
     * Hide the search input dialog.
     */
    public void hideSearchDialog() {
        if (m_searchBox != null) {
            try {
                // dismiss throws IllegalArgumentException when the dialog's window is no longer
                // attached. That is logged and otherwise ignored.
                m_searchBox.dismiss();
            } catch (IllegalArgumentException ex) {
                Log.e("Symphony", "MainActivity::hideSearchgDialog() - Exception closing search box: " + ex.toString());
            }
            
            // Cleared even when dismiss failed, so the next request builds a new dialog.
            m_searchBox = null;
        }
    }
    
    
    /**
     * Pop-up the search dialog to collect user input for a camera search.
     */
    public void getCameraSearchCriteria(String currentCriteria) {
        getSearchCriteria(currentCriteria, getResources().getString(R.string.searchCamera));
    }

    
    /**
     * Pop-up the search dialog to collect user input for an alarm search.
     */
    public void getAlarmSearchCriteria(String currentCriteria) {
        getSearchCriteria(currentCriteria, getResources().getString(R.string.searchAlarm));
    }

    
    /**
     * Pop-up the search dialog to collect user input for a DIO search.
     */
    public void getDioSearchCriteria(String currentCriteria) {
        getSearchCriteria(currentCriteria, getResources().getString(R.string.searchDio));
    }
    
    
    /**
     * Pop-up the search dialog to collect user input for a rules search.
     */
    public void getRulesSearchCriteria(String currentCriteria) {
        getSearchCriteria(currentCriteria, getResources().getString(R.string.searchRules));
    }
    
    
    /**
     * Display the search input box.
     * 
     * @param currentCriteria
     *          The current criteria the user has searched for.
     * @param message
     *          The message to display to the user.
     */
    private void getSearchCriteria(String currentCriteria, String message) {
        // Only one dialog at a time. While one is open, further requests are ignored, including
        // their message and criteria.
        if (m_searchBox == null) {
            // Create the text entry, pre-load the input with the known search value
            final EditText input = new EditText(this);
            if (currentCriteria != null) {
                input.setText(currentCriteria);
            }
            
            // Build and display the dialog
            m_searchBox = new AlertDialog.Builder(this).create();
            m_searchBox.setTitle(getResources().getString(R.string.menuSearch));
            m_searchBox.setMessage(message);
            // Adds 10 pixels of left and right padding around the input.
            m_searchBox.setView(input, 10, 0, 10, 0);
            m_searchBox.setIcon(android.R.drawable.ic_menu_search);
            m_searchBox.setButton(AlertDialog.BUTTON_POSITIVE, 
                                  getResources().getString(R.string.menuSearch), 
                                  new DialogInterface.OnClickListener() {
                // The positive button also dismisses the dialog, which clears m_searchBox through
                // the dismiss listener.
                public void onClick(DialogInterface dialog, int which) {
                    // Collect the data the user input and process it
                    getController().doSearch(input.getText().toString());
                }
            });
    
            // Clear the dialog when it is dismissed            
            m_searchBox.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Also covers back-button and outside-touch dismissal, so the next request
                    // starts from a fresh dialog.
                    m_searchBox = null;
                }
            });
    
            try {
                // show throws when the activity's window token is no longer valid. The exception
                // is logged and no dialog appears.
                m_searchBox.show();            
            } catch (WindowManager.BadTokenException ex) {
                Log.e("Symphony", "SymphonyActivityBase::getSearchCriteria() - Bad window handle to show dialog -->" + ex.getMessage());
                m_searchBox = null;
            }
        }
    }
	
    
    /**
     * Adds the DIO item to the menu if the connected server supports it.
     * 
     * @param menu
     *            The menu to add the item to.
     * @param menuItemId
     *                         The id used for adding the menu option, also used for its order.
     * @param showAsIcon
     *                         Set to true to show as an icon instead of inside the menu.
     * @param menuItemClickListener
     *                         The listener for when the option is selected.  
     */
    protected void addDioMenuItem(Menu menu, int menuItemId, boolean showAsIcon, MenuItem.OnMenuItemClickListener menuItemClickListener) {
        // The cast requires the Application object to implement ISymphonyApplication.
        IConnectionManager connectionManager = ((ISymphonyApplication)getApplication()).getConnectionManager();
        if (connectionManager != null) {
            IServerInformation serverInformation = connectionManager.getConnectedServerInformation();
            // With no connection, no server information, or no DIO support, the menu is left
            // unchanged.
            if (serverInformation != null && serverInformation.supportsDio()) {
            	// Add the item
            	MenuItem item = menu.add(1, menuItemId, Menu.FIRST + menuItemId, getResources().getString(R.string.menuDio));
            	item.setIcon(R.drawable.m_dio);

                // Add the listener to perform the action
                item.setOnMenuItemClickListener(menuItemClickListener);
                
                // If set to show as icon, do so
                if (showAsIcon) {
                	// Goes through the support library's MenuItemCompat to set the show-as-action
                	// flag.
                	MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
                }
            }
        }
    }
        
    
    /**
     * Adds the rules item to the menu if the connected server supports it.
     * 
     * @param menu
     *            The menu to add the item to.
     * @param menuItemId
     *                         The id used for adding the menu option, also used for its order.
     * @param showAsIcon
     *                         Set to true to show as an icon instead of inside the menu.
     * @param menuItemClickListener
     *                         The listener for when the option is selected.  
     */
    protected void addRulesMenuItem(Menu menu, int menuItemId, boolean showAsIcon, MenuItem.OnMenuItemClickListener menuItemClickListener) {
        IConnectionManager connectionManager = ((ISymphonyApplication)getApplication()).getConnectionManager();
        if (connectionManager != null) {
            IServerInformation serverInformation = connectionManager.getConnectedServerInformation();
            // Same rules as addDioMenuItem, but gated on rule support.
            if (serverInformation != null && serverInformation.supportsRules()) {
            	// Add the item
            	MenuItem item = menu.add(1, menuItemId, Menu.FIRST + menuItemId, getResources().getString(R.string.menuRules));
            	item.setIcon(R.drawable.m_rules);

                // Add the listener to perform the action
                item.setOnMenuItemClickListener(menuItemClickListener);
                
                // If set to show as icon, do so
                if (showAsIcon) {
                	MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
                }
            }
        }
    }        
}
