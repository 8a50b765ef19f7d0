/*
 * Shows the grid of cameras and forwards user actions to a CamerasController. Either the grid or
 * an error text with a refresh button is visible, chosen by m_showError, which setGridAdapter
 * clears and setConnectionError sets. The options menu, the refresh button, grid scrolling and two
 * cancelable progress dialogs all call back into the controller. onActivityResult routes child
 * screen results by request code: 1 restarts this screen, 2 comes from the connections screen and
 * 3 ends a go-live. The grid interface methods forward image sizes and image requests to the
 * controller, casting each item to ICamera.
 */
package com.renratia.mobile.symphony.ui.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.ISymphonyItem;
import com.renratia.mobile.symphony.server.IServerInformation;
import com.renratia.mobile.symphony.tasks.handlers.impl.HelpMenuItemClickHandler;
import com.renratia.mobile.symphony.tasks.handlers.impl.ImageScrollHandler;
import com.renratia.mobile.symphony.ui.controllers.impl.CamerasController;
import com.renratia.mobile.symphony.ui.impl.GridAdapter;
import com.renratia.mobile.symphony.ui.impl.SymphonyActivityBase;

public class CamerasActivity extends SymphonyActivityBase<CamerasController> implements IGridActivity
{
	/**
	 * Each dialog field is null while its dialog is not shown. The show methods only create a
	 * dialog while the field is null, so repeated calls never stack dialogs, and the hide methods
	 * set the field back to null.
	 */
	private ProgressDialog	m_progressBox		= null;
	private ProgressDialog	m_loadingCamerasBox	= null;
	private boolean			m_showError			= false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.d("Symphony", "MainActivity::onCreate().");

		this.setContentView(R.layout.main);
		
		this.setController(new CamerasController(this));

		// m_showError starts false, so the first pass shows the grid and hides the error text and
		// refresh button.
		this.updateViewVisibility();
		
		this.setupButtonHandlers();
	}
	
	@Override
	public GridView getGrid()
	{
		return (GridView)findViewById(R.id.cameraGridView);
	}
	
	private TextView getErrorText()
	{
		return (TextView)findViewById(R.id.mainErrorText);	
	}

	private Button getRefreshButton()
	{
		return (Button)findViewById(R.id.refreshButton);	
	}

	private void updateViewVisibility()
	{
		this.getGrid().setVisibility(m_showError ? View.GONE : View.VISIBLE);
		this.getErrorText().setVisibility(m_showError ? View.VISIBLE : View.GONE);
		this.getRefreshButton().setVisibility(m_showError ? View.VISIBLE : View.GONE);
	}
	
	private void setupButtonHandlers()
	{		
		this.getRefreshButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The refresh button passes false, while the Refresh menu item passes true; what
				// the flag selects is up to the controller.
				getController().refresh(false);
			}
		});
		
		this.getGrid().setOnScrollListener(new ImageScrollHandler(this.getController()));
	}

	@Override
	public void onBackPressed()
	{
		// Open dialogs are dismissed before the controller handles back, so none is left showing
		// over a screen that is closing.
		this.hideDialogs();
		this.getController().onBackPressed();
		
		if (isTaskRoot())
		{
			// Launch the connections activity instead of closing the last one.
			Intent home = new Intent(this, ConnectionsActivity.class);
			// Request code 2 brings the connections screen's result back to onActivityResult,
			// which may then close this screen.
			startActivityForResult(home, 2);
		}
		else
		{
			finish();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Each click listener returns true to mark the click handled. Search is shown as an action
		// when there is room, and Alarms always is.
		MenuItem search = menu.add(Menu.FIRST, 1, 1, getResources().getString(R.string.menuSearch));
		search.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
				getController().onSearchClicked();
				return true;
			}
		});
		search.setIcon(R.drawable.m_search);
		MenuItemCompat.setShowAsAction(search, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		
		MenuItem refresh = menu.add(Menu.FIRST, 2, 2, getResources().getString(R.string.menuRefresh));
		refresh.setIcon(R.drawable.m_refresh);
		refresh.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
				getController().refresh(true);
				return true;
			}
		});

		MenuItem alarms = menu.add(Menu.FIRST, 2, 3, getResources().getString(R.string.menuAlarms));
		alarms.setIcon(R.drawable.m_alarms);
		alarms.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
				getController().onAlarmsClicked();
				return true;
			}
		});
		MenuItemCompat.setShowAsAction(alarms, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

		// The DIO and Rules items are added through base class helpers, each with a listener that
		// forwards to the controller.
		addDioMenuItem(menu, 3, true, new MenuItem.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
				getController().onDioClicked();
				return true;
			}
		});

		addRulesMenuItem(menu, 4, true, new MenuItem.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
				getController().onRulesClicked();
				return true;
			}
		});
		
		MenuItem servers = menu.add(Menu.FIRST, 5, 6, getResources().getString(R.string.menuServers));
		servers.setIcon(R.drawable.m_servers);
		servers.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
				getController().onServersClicked();
				return true;
			}
		});

		MenuItem transmit = menu.add(Menu.FIRST, 6, 7, getResources().getString(R.string.menuTransmit));
		transmit.setIcon(R.drawable.m_transmit);
		transmit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
				getController().onTransmitClicked();
				return true;
			}
		});

		MenuItem settings = menu.add(Menu.FIRST, 7, 8, getResources().getString(R.string.menuSettings));
		settings.setIcon(R.drawable.m_settings);
		settings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
				getController().onSettingsClicked();
				return true;
			}
		});
		
		MenuItem help = menu.add(Menu.FIRST, 8, 9, getResources().getString(R.string.menuHelp));
		help.setIcon(R.drawable.m_help);
		help.setOnMenuItemClickListener(new HelpMenuItemClickHandler(this));
		
		// Returning true lets the menu be displayed.
		return true;
	}
	
	@Override
	public boolean onSearchRequested()
	{
		// The device search key leads to the same controller call as the Search menu item.
		this.getController().onSearchClicked();

		return true;
	}

	public void showConnectingDialog(String serverName)
	{
		if (m_progressBox == null)
		{
			m_progressBox = new ProgressDialog(this);
			m_progressBox.setTitle(R.string.pleaseWait);
			m_progressBox.setMessage(getResources().getString(R.string.connectingTo) + " " + serverName);
			// The dialog cannot be closed by back or by an outside touch, so Cancel is the only
			// exit; it dismisses the dialog and cancels the connection in the controller.
			m_progressBox.setCancelable(false);
			m_progressBox.setCanceledOnTouchOutside(false);
			m_progressBox.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					getController().cancelConnection();
				}
			});
			// If the window can no longer show dialogs, the error is only logged. m_progressBox
			// stays non-null, so later show calls do nothing until hideConnectingDialog clears it.
			try
			{
				m_progressBox.show();
			}
			catch (WindowManager.BadTokenException e)
			{
				Log.e("Symphony", "CamerasActivity::showConnectingDialog() - Bad window handle to show dialog -->" + e.getMessage());
			}
		}
	}

	private void hideConnectingDialog()
	{
		if (m_progressBox != null)
		{
			try
			{
				// If dismiss throws, the field is still reset, so the next show call builds a
				// fresh dialog.
				m_progressBox.dismiss();
			}
			catch (IllegalArgumentException e)
			{
				Log.e("Symphony", "MainActivity::hideConnectingDialog() - Exception closing connecting progress box: " + e.toString());
			}
			m_progressBox = null;
		}
	}

	public void hideDialogs()
	{
		this.hideConnectingDialog();
		this.hideLoadingCamerasDialog();
		this.hideSearchDialog();
		this.invalidateOptionsMenuIfPossible();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void invalidateOptionsMenuIfPossible()
	{
		// invalidateOptionsMenu only exists from Honeycomb on; on older versions the menu is not
		// rebuilt here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			this.invalidateOptionsMenu();
		}
	}

	public void showLoadingCamerasDialog()
	{
		if (m_loadingCamerasBox == null)
		{
			m_loadingCamerasBox = new ProgressDialog(this);
			m_loadingCamerasBox.setTitle(R.string.pleaseWait);
			m_loadingCamerasBox.setMessage(getResources().getString(R.string.loadingCameras));
			// As with the connecting dialog, Cancel is the only way out; it tells the controller
			// to stop loading cameras.
			m_loadingCamerasBox.setCancelable(false);
			m_loadingCamerasBox.setCanceledOnTouchOutside(false);
			m_loadingCamerasBox.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					getController().cancelLoadingCameras();
				}
			});
			try
			{
				m_loadingCamerasBox.show();
			}
			catch (WindowManager.BadTokenException e)
			{
				Log.e("Symphony", "CamerasActivity::showLoadingCamerasDialog() - Bad window handle to show dialog -->" + e.getMessage());
			}
		}
	}

	private void hideLoadingCamerasDialog()
	{
		if (m_loadingCamerasBox != null)
		{
			try
			{
				m_loadingCamerasBox.dismiss();
			}
			catch (IllegalArgumentException e)
			{
				Log.e("Symphony", "MainActivity::hideLoadingCamerasDialog() - Exception closing loading cameras progress box: " + e.toString());
			}
			// The field is cleared whether or not dismiss succeeded.
			m_loadingCamerasBox = null;
		}
	}

	public void setGridAdapter(GridAdapter<ICamera> adapter)
	{
		// A new adapter always clears the error state, so the grid comes back into view.
		this.m_showError = false;
		this.getGrid().setAdapter(adapter);
		this.updateViewVisibility();
	}

	public void setConnectionError(String error)
	{
		// The message is set before visibility is updated, so the text is already filled in when
		// it appears.
		this.m_showError = true;
		this.getErrorText().setText(error);
		this.updateViewVisibility();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		
		if (requestCode == 1)
		{
			Intent refresh = this.getIntent();
			// Request code 1 comes from the About path of the server error box. The screen
			// restarts by finishing and relaunching its own intent.
			finish();
			startActivity(refresh);
		}
		else if (requestCode == 2 && resultCode != Activity.RESULT_OK)
		{
			// Pass the connections activity's result on to the caller.
			this.setResult(resultCode);
			// With RESULT_OK the connections screen leaves this one open; any other result closes
			// it.
			finish();
		}
		else if (requestCode == 3)
		{
			// goLiveComplete is called for every result of request code 3. Only a resultCode of 1
			// goes live again, on the camera the application holds.
			this.getController().goLiveComplete();
			
			if (resultCode == 1)
			{
				// Go back to the camera the application still holds as selected.
				this.getController().goLive(((ISymphonyApplication)getApplication()).getCamera());
			}
		}
	}

	public void showServerErrorBox(IServerInformation server)
	{
		final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		// Both buttons dismiss the dialog and go back. About also opens SettingsActivity with the
		// "About" extra under request code 1, whose result restarts this screen.
		alertBuilder.setCancelable(true);
		alertBuilder.setTitle(R.string.bridgeErrorBoxTitle);
		alertBuilder.setMessage(R.string.bridgeErrorBoxMessage);
		alertBuilder.setInverseBackgroundForced(true);
		alertBuilder.setPositiveButton(R.string.bridgeErrorDismiss, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
				onBackPressed();
			}
		});
		alertBuilder.setNegativeButton(R.string.bridgeErrorAbout, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
				onBackPressed();
				Intent aboutIntent = new Intent();
				aboutIntent.putExtra("About", true);
				aboutIntent.setClass(CamerasActivity.this, SettingsActivity.class);
				startActivityForResult(aboutIntent, 1);
			}
		});
		alertBuilder.create().show();
	}
	
	@Override
	public int getImageWidth()
	{
		return this.getController().getImageWidth();
	}

	@Override
	public int getImageHeight()
	{
		return this.getController().getImageHeight();
	}

	@Override
	public void cancelImage(ISymphonyItem item)
	{
		// The item must be an ICamera; any other ISymphonyItem throws ClassCastException here and
		// in requestImage.
		this.getController().cancelImage((ICamera)item);
	}

	@Override
	public void requestImage(ISymphonyItem item, boolean useCache)
	{
		this.getController().requestImage((ICamera)item, useCache);
	}

	@Override
	public Context getContext()
	{
		// The activity itself serves as the grid's Context.
		return this;
	}
}
