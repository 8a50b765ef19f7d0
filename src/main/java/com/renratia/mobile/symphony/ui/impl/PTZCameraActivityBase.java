/*
 * Runs a full-screen, screen-on camera view whose buttons and menu items forward every user action
 * to the controller returned by getController(). The controller drives the screen back through the
 * public commands (setError, clearError, updatePTZMode, showPTZPresets, showPlaying, showPaused),
 * which mostly switch view visibility. The playback controls fade out five seconds after a Timer
 * is started; onResume and each playback tap restart it, and onPause cancels it. The subclass's
 * isLive() decides which PTZ, live and historical buttons updatePTZMode shows. The preset dialog
 * is built once and reused until onPause dismisses it and clears the reference.
 */
package com.renratia.mobile.symphony.ui.impl;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.IHistoricalSource;
import com.renratia.mobile.symphony.model.IPTZPreset;
import com.renratia.mobile.symphony.model.impl.HistoricalSource;
import com.renratia.mobile.symphony.tasks.handlers.impl.HelpMenuItemClickHandler;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base for camera screens backed by a PTZCameraControllerBase of any type argument; subclasses
 * supply only isLive() and may override the scale-factor hooks.
 */
public abstract class PTZCameraActivityBase extends SymphonyActivityBase<PTZCameraControllerBase<?>> {
	
	// protected fields.
	protected boolean m_showError = false;
	
	// private fields.
	private AlertDialog m_ptzPresetBox = null;
	
	/**
	 * Holds the single pending hide of the playback controls; it is null when nothing is
	 * scheduled, and startControlsTimer replaces it rather than adding a second one.
	 */
	private Timer m_controlsHideTimer = null;    
	
	/**
	 * Every view getter below calls findViewById, so the layout must be in place once
	 * super.onCreate returns.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("Symphony", "PTZCameraActivityBase::onCreate().");
		
		// make it full screen and keep the screen on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// m_showError starts false, so this hides the error layout, its text and the refresh
		// button.
		updateViewVisibility();
		setupButtonHandlers();
		// The pan, tilt and zoom buttons start hidden and only appear when updatePTZMode finds PTZ
		// supported and PTZ mode on.
		updatePTZButtons(false);
		
		// hide the mode buttons.
		getHistoricalButton().setVisibility(View.GONE);
		// The mode buttons stay hidden until the controller calls updatePTZMode.
		getLiveButton().setVisibility(View.GONE);
		getPTZModeButton().setVisibility(View.GONE);
		getPTZPresetButton().setVisibility(View.GONE);
	}
	
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 6 is the request code of the historical view.
		if (requestCode == 6) {
			// Only a result for request code 6 is passed on; any other request code is ignored
			// here.
			getController().handleHistoricalComplete();
		}
	}
	
	protected void onResume() {
		// Restarting the hide timer means visible playback controls fade five seconds after the
		// activity returns.
		startControlsTimer();
		super.onResume();
	}
	
	protected void onPause() {
		if (m_ptzPresetBox != null) {
			try {
				// Dismiss can throw IllegalArgumentException when the dialog's window is no longer
				// attached; it is logged and the pause carries on.
				m_ptzPresetBox.dismiss();
			}
			catch (IllegalArgumentException e) {
	            Log.e("Symphony", "PTZCameraActivityBase::onPause() - Exception closing ptz preset box: " + e.toString());
			}
			// Clearing the reference makes the next showPTZPresets build a new dialog from the
			// list it is given.
			m_ptzPresetBox = null;
		}
		
		// shutdown the hider
		stopControlsTimer();
		super.onPause();
	}
	
	/**
	 * None of these getters cache their view; each call repeats the lookup.
	 */
	protected LinearLayout getErrorLayout() {
		return (LinearLayout)findViewById(R.id.errorLayout);
	}
	
	protected TextView getErrorText() {
		return (TextView)findViewById(R.id.cameraErrorText);
	}
	
	protected Button getRefreshButton() {
		return (Button)findViewById(R.id.refreshButton);
	}
	
	private ImageButton getPTZUpButton() {
		return (ImageButton)findViewById(R.id.ptzUpButton);
	}
	
	private ImageButton getPTZDownButton() {
		return (ImageButton)findViewById(R.id.ptzDownButton);
	}
	
	private ImageButton getPTZLeftButton() {
		return (ImageButton)findViewById(R.id.ptzLeftButton);
	}
	
	private ImageButton getPTZRightButton() {
		return (ImageButton)findViewById(R.id.ptzRightButton);
	}
	
	private ImageButton getPTZPlusButton() {
		return (ImageButton)findViewById(R.id.ptzPlusButton);
	}
	
	private ImageButton getPTZMinusButton() {
		return (ImageButton)findViewById(R.id.ptzMinusButton);
	}
	
	protected ImageButton getHistoricalButton() {
		return (ImageButton)findViewById(R.id.historyButton);
	}
	
	protected ImageButton getLiveButton() {
		return (ImageButton)findViewById(R.id.liveButton);
	}
	
	protected ImageButton getPTZModeButton() {
		return (ImageButton)findViewById(R.id.ptzModeButton);
	}
	
	protected ImageButton getPTZPresetButton() {
		return (ImageButton)findViewById(R.id.ptzPresetButton);
	}
	
	protected LinearLayout getPlaybackControlsLayout(){
		return (LinearLayout)findViewById(R.id.playbackControls);
	}	
	
	protected ImageButton getPlayPauseButton() {
		return (ImageButton)findViewById(R.id.playPauseButton);
	}
	
	protected ImageButton getNextButton() {
		return (ImageButton)findViewById(R.id.nextButton);
	}
	
	protected ImageButton getPrevButton() {
		return (ImageButton)findViewById(R.id.prevButton);
	}
	
	/**
	 * Showing an error also hides the playback controls, but clearing it does not bring them back;
	 * only togglePlaybackControls makes them visible again.
	 */
	protected void updateViewVisibility() {
		getErrorLayout().setVisibility(m_showError ? View.VISIBLE : View.GONE);
		getErrorText().setVisibility(m_showError ? View.VISIBLE : View.GONE);
		getRefreshButton().setVisibility(m_showError ? View.VISIBLE : View.GONE);
		if (m_showError) {
		    getPlaybackControlsLayout().setVisibility(View.GONE);
		}
	}
	
	/**
	 * Applies one visibility to all six pan, tilt and zoom buttons, so they are always shown or
	 * hidden together.
	 */
	protected void updatePTZButtons(boolean showButtons) {
		int visibility = showButtons ? View.VISIBLE : View.GONE;
		
		getPTZUpButton().setVisibility(visibility);
		getPTZDownButton().setVisibility(visibility);
		getPTZLeftButton().setVisibility(visibility);
		getPTZRightButton().setVisibility(visibility);
		getPTZPlusButton().setVisibility(visibility);
		getPTZMinusButton().setVisibility(visibility);
	}
	
	/**
	 * Each listener only forwards to the controller; the playback buttons also restart the hide
	 * timer so the controls stay up while in use.
	 */
	protected void setupButtonHandlers() {
		
		getRefreshButton().setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				getController().refresh();
			}
		});
		
		getPTZModeButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getController().handlePTZModeChange();
			}
		});
		
		getPTZPresetButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getController().handlePTZPresetClicked();
			}
		});
		
		getPTZUpButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getController().handleTiltUp();
			}
		});
		
		getPTZDownButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getController().handleTiltDown();
			}
		});
		
		getPTZLeftButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getController().handlePanLeft();
			}
		});
		
		getPTZRightButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getController().handlePanRight();
			}
		});
		
		getPTZPlusButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getController().handleZoomIn();
			}
		});
		
		getPTZMinusButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getController().handleZoomOut();
			}
		});
		
		getHistoricalButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getController().handleHistorical();				
			}
		});
		
		getLiveButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getController().handleLive();
			}
		});
				
		getPlayPauseButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getController().handlePlayPause();
				// Pushes the fade-out back by another five seconds after each play or pause tap.
				startControlsTimer();
			}
		});

		
		getNextButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The speed is read before the change so notifyControllerAboutSpeedChange can tell
                // whether its sign flipped.
                int prevPlaybackSpeed = getController().getPlaybackSpeed();
                getController().speedup();
                showText(getController().getPlaybackSpeedAsString());
                startControlsTimer();
                ISymphonyApplication app = (ISymphonyApplication)getApplication();
                // With no video time set, the current server time is pushed so playback has a
                // starting position, and updatePTZMode brings the buttons in line with the new
                // state.
                if (app.getVideoTime() == null) {
                    IHistoricalSource now = HistoricalSource.now(app.getServerTimeZone());
                    app.popVideoTime();
                    app.pushVideoTime(now);
                    updatePTZMode();
                }
                // The speed is read again after speedup, so the new value goes first and the old
                // one second.
                notifyControllerAboutSpeedChange(getController().getPlaybackSpeed(), prevPlaybackSpeed);
            }
        });
		
		getPrevButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same steps as the next button, but slowdown changes the speed in the other
                // direction.
                int prevPlaybackSpeed = getController().getPlaybackSpeed();
                getController().slowdown();
                showText(getController().getPlaybackSpeedAsString());
                startControlsTimer();
                ISymphonyApplication app = (ISymphonyApplication)getApplication();
                if (app.getVideoTime() == null) {
                    IHistoricalSource now = HistoricalSource.now(app.getServerTimeZone());
                    app.popVideoTime();
                    app.pushVideoTime(now);
                    updatePTZMode();
                }
                notifyControllerAboutSpeedChange(getController().getPlaybackSpeed(), prevPlaybackSpeed);
            }
        });
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Click handling is done by a listener attached to each item, and each listener returns
		// true to consume the click.
		MenuItem searchMenuItem = menu.add(1, 1, 1, getResources().getString(R.string.menuSearch));
		searchMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			public boolean onMenuItemClick(MenuItem item) {
				getController().onSearchClicked();
				return true;
			}
		});
		searchMenuItem.setIcon(R.drawable.m_search);
		
		MenuItem camerasMenuItem = menu.add(1, 2, 2, getResources().getString(R.string.menuCameras));
		camerasMenuItem.setIcon(R.drawable.m_cameras);
		camerasMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {

				getController().onCamerasClicked();
				return true;
			}
		});
		
		MenuItem alarmsMenuItem = menu.add(1, 2, 3, getResources().getString(R.string.menuAlarms));
		alarmsMenuItem.setIcon(R.drawable.m_alarms);
		alarmsMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				getController().onAlarmsClicked();
				return true;
			}
		});
		
		MenuItem serversMenuItem = menu.add(1, 3, 4, getResources().getString(R.string.menuServers));
		serversMenuItem.setIcon(R.drawable.m_servers);
		serversMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				getController().onServersClicked();
				return true;
			}
		});
		
		MenuItem transmitMenuItem = menu.add(1, 4, 5, getResources().getString(R.string.menuTransmit));
		transmitMenuItem.setIcon(R.drawable.m_transmit);
		transmitMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				getController().onTransmitClicked();
				return true;
			}
		});
		
		MenuItem settingsMenuItem = menu.add(1, 5, 6, getResources().getString(R.string.menuSettings));
		settingsMenuItem.setIcon(R.drawable.m_settings);
		settingsMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				getController().onSettingsClicked();
				return true;
			}
		});
		
		MenuItem helpMenuItem = menu.add(1, 6, 7, getResources().getString(R.string.menuHelp));
		helpMenuItem.setIcon(R.drawable.m_help);
		// The help item is the only one handled outside the controller, by a handler given this
		// activity.
		helpMenuItem.setOnMenuItemClickListener(new HelpMenuItemClickHandler(this));
		
		return true;
	}
	
	public boolean onSearchRequested() {
		// Sends the device search key to the same controller action as the Search menu item;
		// returning true consumes the request.
		getController().onSearchClicked();
		return true;
	}
	
	// COMMANDS
	public void setError(String text) {
		m_showError = true;
		getErrorText().setText(text);
		updateViewVisibility();
		// Raises the error layout above its siblings so the message is not covered by other views.
		getErrorLayout().bringToFront();
	}
	
	public void clearError() {
		m_showError = false;
		updateViewVisibility();
	}
	
	public void showCameraName(String cameraName) {
		// The camera name appears only as a short toast and is not kept in any view.
		showText(cameraName);		
	}
	
	public void showPaused() {
		showText(getResources().getString(R.string.paused));
        // The button shows the action a tap will perform: play while paused, pause while playing.
        getPlayPauseButton().setImageResource(R.drawable.play);
	}
	
	public void showPlaying() {
		showText(getResources().getString(R.string.playing));
        getPlayPauseButton().setImageResource(R.drawable.pause);
	}
	
	private void showText(String text) {
		Toast msg = Toast.makeText(this, text, Toast.LENGTH_SHORT);
    	// The toast is centred at the top of the screen and moved 50 pixels down from it.
    	msg.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);
    	msg.show();
	}
	
	public void updatePTZMode() {
				
		// Live with PTZ gives the mode button, the preset button (if presets exist) and the arrows
		// (if PTZ mode is on). Live without PTZ hides all of them. In every live case the
		// historical button shows and the live button is hidden.
		if (isLive()) {
			boolean supportsPTZ = getController().isPTZSupported();
			boolean supportsPTZPresets = getController().hasPTZPresets();
			
			if (supportsPTZ) {
				getPTZModeButton().setVisibility(View.VISIBLE);
				
				// make the preset button visible if it is supported.
				if (supportsPTZPresets) {
					// The preset button is only ever made visible here and is never hidden in this
					// branch, so it stays in whatever state it was in when there are no presets.
					getPTZPresetButton().setVisibility(View.VISIBLE);
				}
				
				if (getController().getPTZMode()) {
					// The image shows whether PTZ mode is on; the arrows are shown only while it
					// is.
					getPTZModeButton().setImageResource(R.drawable.c_ptz_p);
					updatePTZButtons(true);
				}
				else {
					getPTZModeButton().setImageResource(R.drawable.c_ptz);
					updatePTZButtons(false);
				}
			}
			else {
				updatePTZButtons(false);
				getPTZModeButton().setVisibility(View.GONE);
				getPTZPresetButton().setVisibility(View.GONE);
			}
			
			getHistoricalButton().setVisibility(View.VISIBLE);
			getLiveButton().setVisibility(View.GONE);
		}
		else {
			// In the non-live case all PTZ controls are hidden and both the historical and live
			// buttons are shown.
			updatePTZButtons(false);
			getPTZModeButton().setVisibility(View.GONE);
			getPTZPresetButton().setVisibility(View.GONE);
			getHistoricalButton().setVisibility(View.VISIBLE);
			getLiveButton().setVisibility(View.VISIBLE);
		}
	}
	
	public void showPTZPresets(final List<IPTZPreset> presets) {
		// if we already have the box built, just re-show it.
		if (m_ptzPresetBox != null) {
			try {
				m_ptzPresetBox.show();
			}
			catch (WindowManager.BadTokenException e) {
				// BadTokenException means the activity's window is gone; it is logged and the call
				// returns without showing anything.
				Log.e("Symphony", "PTZCameraActivity::showPTZPresets() - Bad window handle to show dialog -->" + e.getMessage());
			}
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.ptzPresetTitle));
		builder.setIcon(R.drawable.icon);
		builder.setAdapter(new PTZPresetListAdapter(this, presets),
				new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped row's position in the same list the adapter was
						// built from, so the preset is looked up at that index.
						getController().handlePTZPreset(presets.get(which));
					}
				}
				);
		
		m_ptzPresetBox = builder.create();
		
		try {
			m_ptzPresetBox.show();
		}
		catch (WindowManager.BadTokenException e) {
			Log.e("Symphony", "PTZCameraActivity::showPTZPresets() - Bad window handle to show dialog -->" + e.getMessage());
		}
	}
	
	public void togglePlaybackControls() {
		// Any pending hide is cancelled first, so an old timer cannot fade out controls that were
		// just shown; showPlaybackControls starts a new one.
		stopControlsTimer();
		
		// The check is for GONE only, so a tap during the fade-out, while the layout is still
		// visible, starts a second fade-out instead of showing the controls.
		if (getPlaybackControlsLayout().getVisibility() == View.GONE) {
			showPlaybackControls();
		}
		else {
			hidePlaybackControls();
		}
	}
	
	private void notifyControllerAboutSpeedChange(int playbackSpeed, int prevPlaybackSpeed) {
        // A new speed with the same sign as the old one, such as 2 to 4 or -2 to -1, is a speed
        // change. A sign flip such as 1 to -1, or any speed of zero, is reported as a change of
        // direction.
        if ((playbackSpeed < 0 && prevPlaybackSpeed < 0) || 
                (playbackSpeed > 0 && prevPlaybackSpeed > 0)) {
            getController().handleSpeedChange();
        } else {
            getController().handleDirectionChange();
        }
    }
	
	private void hidePlaybackControls() {
		Animation slowlyFade = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		
		slowlyFade.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}
			
			public void onAnimationRepeat(Animation animation) {
			}
			
			public void onAnimationEnd(Animation animation) {
				// GONE is set only when the fade ends, so the layout stays visible while it
				// animates out.
				getPlaybackControlsLayout().setVisibility(View.GONE);
			}
		});
		
		getPlaybackControlsLayout().startAnimation(slowlyFade);
	}
	
	private void showPlaybackControls() {
		Animation slowlyAppear = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		// The layout must be visible before the fade-in starts, or the animation would not be
		// seen.
		getPlaybackControlsLayout().setVisibility(View.VISIBLE);
		getPlaybackControlsLayout().startAnimation(slowlyAppear);
		
		startControlsTimer();
	}
	
	private void startControlsTimer() {
		// Cancelling the old timer first keeps at most one pending hide at a time.
		stopControlsTimer();
		
		m_controlsHideTimer = new Timer();
		m_controlsHideTimer.schedule(
				new TimerTask() {
					public void run() {
						// TimerTask runs on the Timer's own background thread, so the hide is
						// posted to the UI thread where views may be changed.
						runOnUiThread(
								new Runnable() {
									public void run() {
										hidePlaybackControls();
									}
								}
						);
					}
				}, 5000);
	}
	
	private void stopControlsTimer() {
		if (m_controlsHideTimer != null) {
			m_controlsHideTimer.cancel();
			// cancel stops the timer and its thread; purge drops any cancelled tasks still queued
			// before the reference is cleared.
			m_controlsHideTimer.purge();
			m_controlsHideTimer = null;
		}
	}
	
	/**
	 * Chooses between the live button layout and the historical one in updatePTZMode.
	 */
	protected abstract boolean isLive();

	public float getScaleFactor() {
		// Fixed at 1.0 here; resetScaleFactor below does nothing, so a subclass that scales must
		// override both.
		return 1.0f;
	}
	
	public void resetScaleFactor() {
	}
}
