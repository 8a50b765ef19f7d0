package com.renratia.mobile.symphony.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.ui.controllers.impl.ServerDetailsController;
import com.renratia.mobile.symphony.ui.impl.SymphonyActivityBase;

/**
 * The add/edit form of a server connection. The controller fills the form on resume; Back hands
 * the form to the controller, which checks it, looks the server up, saves it and closes this screen,
 * or keeps the screen open with an error text. A "find servers" button picks the address and the
 * name from the servers detected on the network.
 */
public class ServerDetailsActivity extends SymphonyActivityBase<ServerDetailsController>
{
	/** Request code of DetectedServersActivity. */
	private static final int FIND_SERVERS_REQUEST = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.d("Symphony", "ServerDetailsActivity::onCreate().");

		setContentView(R.layout.server_details);

		// The controller reads the connection id from the intent and sets the title.
		setController(new ServerDetailsController(this));

		setupButtonHandlers();
	}

	private EditText getDescriptionText()
	{
		return (EditText)findViewById(R.id.serverDescription);
	}

	private EditText getAddressText()
	{
		return (EditText)findViewById(R.id.serverAddress);
	}

	private EditText getPortText()
	{
		return (EditText)findViewById(R.id.serverPort);
	}

	private EditText getUserNameText()
	{
		return (EditText)findViewById(R.id.serverUserName);
	}

	private EditText getPasswordText()
	{
		return (EditText)findViewById(R.id.serverPassword);
	}

	private CheckBox getDefaultCheckBox()
	{
		return (CheckBox)findViewById(R.id.serverDefault);
	}

	private TextView getErrorText()
	{
		return (TextView)findViewById(R.id.serverErrorText);
	}

	private Button getFindServersButton()
	{
		return (Button)findViewById(R.id.findServersButton);
	}

	private void setupButtonHandlers()
	{
		getFindServersButton().setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The form goes to the controller first: on return, the controller's loadState
				// refills the form from the connection, and the user's entries must not be lost.
				if (pushStateToController())
				{
					startActivityForResult(new Intent(ServerDetailsActivity.this, DetectedServersActivity.class), FIND_SERVERS_REQUEST);
				}
			}
		});
	}

	public void setServerDescription(String value)
	{
		getDescriptionText().setText(value);
	}

	public void setServerAddress(String value)
	{
		getAddressText().setText(value);
	}

	public void setServerPort(int value)
	{
		getPortText().setText(Integer.toString(value));
	}

	public void setUserName(String value)
	{
		getUserNameText().setText(value);
	}

	public void setPassword(String value)
	{
		getPasswordText().setText(value);
	}

	public void setDefault(boolean value)
	{
		getDefaultCheckBox().setChecked(value);
	}

	/**
	 * Shows an error text; an empty text clears it.
	 */
	public void setErrorText(String value)
	{
		getErrorText().setText(value);
	}

	/**
	 * Copies the form into the controller.
	 * 
	 * @return false, with an error text shown, when the port is not a number; nothing is copied then.
	 */
	public boolean pushStateToController()
	{
		int port;

		try
		{
			port = Integer.parseInt(getPortText().getText().toString().trim());
		}
		catch (NumberFormatException e)
		{
			setErrorText(getResources().getString(R.string.serverErrorBadPort));
			return false;
		}

		ServerDetailsController controller = getController();

		controller.setServerDescription(getDescriptionText().getText().toString());
		controller.setServerAddress(getAddressText().getText().toString().trim());
		controller.setServerPort(port);
		controller.setUserName(getUserNameText().getText().toString());
		controller.setPassword(getPasswordText().getText().toString());
		controller.setDefault(getDefaultCheckBox().isChecked());

		return true;
	}

	@Override
	public void onBackPressed()
	{
		// The controller saves and finishes this screen itself when the form is valid; it returns
		// false so that a failed save keeps the screen open with its error text.
		if (getController().onBackButton())
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// The chosen server goes to the controller; the form shows it when loadState runs on
		// resume.
		if (requestCode == FIND_SERVERS_REQUEST && resultCode == RESULT_OK && data != null)
		{
			getController().setServerAddress(data.getStringExtra(DetectedServersActivity.ServerIpKey));
			getController().setServerDescription(data.getStringExtra(DetectedServersActivity.MobileServerNameKey));
		}
	}
}
