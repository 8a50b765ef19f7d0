/*
 * Activity for the rules screen: it loads the rules layout, gives control to a RulesController,
 * and forwards the refresh button, list scrolling, menu items, the search key and back presses to
 * that controller. Its public methods setListAdapter and setConnectionError flip one m_showError
 * flag and re-apply visibility, so either the list or the error text with the refresh button is
 * shown, never both at once. Back and activity results link it to ConnectionsActivity through
 * request code 2, and a Settings result (code 1) restarts the screen.
 */
package com.renratia.mobile.symphony.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.tasks.handlers.impl.HelpMenuItemClickHandler;
import com.renratia.mobile.symphony.tasks.handlers.impl.ImageScrollHandler;
import com.renratia.mobile.symphony.ui.controllers.impl.RulesController;
import com.renratia.mobile.symphony.ui.impl.RulesListAdapter;
import com.renratia.mobile.symphony.ui.impl.SymphonyActivityBase;

/**
 * Screen that shows the rules list, or an error text with a refresh button in its place when the
 * connection fails.
 */
public class RulesActivity extends SymphonyActivityBase<RulesController>
{
	/**
	 * Non-null only while a loading dialog is up; showLoadingRulesDialog checks it so dialogs
	 * don't stack, and hideLoadingRulesDialog sets it back to null.
	 */
	private ProgressDialog m_loadingRulesBox = null;
	/**
	 * True shows the error text and refresh button and hides the list; false does the reverse. It
	 * starts false, so the list is shown first.
	 */
	private boolean m_showError = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.d("Symphony", "RulesActivity::onCreate().");

		setContentView(R.layout.rules);

		// The controller must be set before setupButtonHandlers, because ImageScrollHandler is
		// built with getController() and the click listeners call it.
		setController(new RulesController(this));

		// Must follow setContentView because the view getters look up views in that layout.
		updateViewVisibility();

		setupButtonHandlers();
	}

	/**
	 * Views are looked up by id on every call rather than kept in fields, so these getters only
	 * work after setContentView.
	 */
	public ListView getList()
	{
		return (ListView)findViewById(R.id.rulesList);
	}

	private TextView getErrorText()
	{
		return (TextView)findViewById(R.id.rulesErrorText);
	}

	private Button getRefreshButton()
	{
		return (Button)findViewById(R.id.refreshButton);
	}

	private void updateViewVisibility()
	{
		getList().setVisibility(m_showError ? View.GONE : View.VISIBLE);
		getErrorText().setVisibility(m_showError ? View.VISIBLE : View.GONE);
		getRefreshButton().setVisibility(m_showError ? View.VISIBLE : View.GONE);
	}

	private void setupButtonHandlers()
	{
		getRefreshButton().setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The button passes false and the Refresh menu item passes true.
				getController().refresh(false);
			}
		});

		// scrollStop saves the position that the controller restores after a load.
		getList().setOnScrollListener(new ImageScrollHandler(getController()));
	}

	@Override
	public void onBackPressed()
	{
		// Dialogs are hidden before the controller is told and before the screen closes or is
		// covered, so the loading dialog does not outlive its window.
		hideDialogs();

		getController().onBackPressed();

		// As task root there is no screen below to go back to, so ConnectionsActivity opens with
		// request code 2 and onActivityResult decides whether this screen closes.
		if (isTaskRoot())
		{
			startActivityForResult(new Intent(this, ConnectionsActivity.class), 2);
		}
		else
		{
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Every item is in group Menu.FIRST and its listener returns true to mark the click
		// handled; the third argument of menu.add is the display order, which from the Servers
		// item on runs one ahead of the item id.
		MenuItem item = menu.add(Menu.FIRST, Menu.FIRST, Menu.FIRST,
				getResources().getString(R.string.menuSearch));
		item.setIcon(R.drawable.m_search);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
				getController().onSearchClicked();
				return true;
			}
		});
		// Search goes in the action bar only if there is room, while Alarms and Cameras are always
		// shown there.
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

		MenuItem item2 = menu.add(Menu.FIRST, Menu.FIRST + 1, Menu.FIRST + 1,
				getResources().getString(R.string.menuRefresh));
		item2.setIcon(R.drawable.m_refresh);
		item2.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
				getController().refresh(true);
				return true;
			}
		});

		MenuItem item3 = menu.add(Menu.FIRST, Menu.FIRST + 2, Menu.FIRST + 2,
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
		MenuItemCompat.setShowAsAction(item3, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

		MenuItem item4 = menu.add(Menu.FIRST, Menu.FIRST + 3, Menu.FIRST + 3,
				getResources().getString(R.string.menuCameras));
		item4.setIcon(R.drawable.m_cameras);
		item4.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
				getController().onCamerasClicked();
				return true;
			}
		});
		MenuItemCompat.setShowAsAction(item4, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

		addDioMenuItem(menu, Menu.FIRST + 3, true, new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem menuItem)
			{
				getController().onDioClicked();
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
		// Help uses a shared handler built with this activity instead of going through the
		// controller.
		item8.setOnMenuItemClickListener(new HelpMenuItemClickHandler(this));

		return true;
	}

	@Override
	public boolean onSearchRequested()
	{
		// The device search key triggers the same controller action as the Search menu item.
		getController().onSearchClicked();
		return true;
	}

	/**
	 * Hides the loading dialog and the search dialog.
	 */
	public void hideDialogs()
	{
		hideLoadingRulesDialog();
		hideSearchDialog();
	}

	public void showLoadingRulesDialog()
	{
		// Only one loading dialog at a time; the last argument makes the progress indeterminate.
		if (m_loadingRulesBox == null)
		{
			m_loadingRulesBox = ProgressDialog.show(this,
					getResources().getString(R.string.pleaseWait),
					getResources().getString(R.string.loadingRules),
					true);
		}
	}

	private void hideLoadingRulesDialog()
	{
		// Dismiss can throw IllegalArgumentException when the dialog's window is no longer
		// attached; the field is still cleared so the next show builds a new dialog.
		if (m_loadingRulesBox != null)
		{
			try
			{
				m_loadingRulesBox.dismiss();
			}
			catch (IllegalArgumentException e)
			{
				Log.e("Symphony", "RulesActivity::hideLoadingRulesDialog() - Exception closing loading rules progress box: " +
						e.toString());
			}

			m_loadingRulesBox = null;
		}
	}

	public void setListAdapter(RulesListAdapter adapter)
	{
		// Clearing the flag before updateViewVisibility brings the list back after an earlier
		// connection error.
		m_showError = false;
		getList().setAdapter(adapter);

		updateViewVisibility();
	}

	public void setConnectionError(String message)
	{
		m_showError = true;
		// The text is set before the views switch, so the error appears with its message already
		// in place.
		getErrorText().setText(message);

		updateViewVisibility();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1)
		{
			// Request code 1 (Settings) restarts this screen with the same intent.
			Intent intent = getIntent();
			// getIntent keeps the original intent with its extras; finishing and then starting it
			// runs onCreate again from scratch.
			finish();
			startActivity(intent);
		}
		else if (requestCode == 2)
		{
			// Request code 2 comes from ConnectionsActivity; any result other than RESULT_OK is
			// passed up and this screen closes.
			if (resultCode != RESULT_OK)
			{
				setResult(resultCode);
				finish();
			}
		}
	}
}
