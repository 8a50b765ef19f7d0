package com.renratia.mobile.symphony.ui.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import com.renratia.mobile.symphony.R;

// This class provides navigation upwards using the home/up arrow
// at the top left of the action bar.
public class HomeAtActionBarActivity extends Activity 
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_info);

		// Request navigation up function on action bar
		displayHomeAsUpIfSupported();
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
            // The home id is the up arrow shown by displayHomeAsUpIfSupported.
            case android.R.id.home:
                return onNavigateUpSelected();
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
	/**
	 * getActionBar exists only from API 11, so older devices skip the call; the annotation lets
	 * the guarded call pass lint.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void displayHomeAsUpIfSupported() 
	{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
        {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
	
	private boolean onNavigateUpSelected()
	{
		// Treat up navigation like the back button
		onBackPressed();
		return true;
	}
}
