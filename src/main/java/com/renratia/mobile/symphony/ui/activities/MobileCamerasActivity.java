/*
 * Shows cameras in a list whose adapter the MobileCamerasController supplies through
 * setArrayAdapter. It also shows a blocking progress dialog while the controller loads. The dialog
 * can only be closed with its Cancel button, which tells the controller to stop loading, or by
 * hideLoadingCamerasDialog.
 */
package com.renratia.mobile.symphony.ui.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.ui.controllers.impl.MobileCamerasController;
import com.renratia.mobile.symphony.ui.impl.SymphonyActivityBase;

public class MobileCamerasActivity extends SymphonyActivityBase<MobileCamerasController> 
{
	private ProgressDialog m_loadingCamerasBox = null;
	/**
	 * Cached in onCreate; setArrayAdapter relies on it, so that method must not run before
	 * onCreate.
	 */
	private ListView m_listView;

	/**
	 * Performs a new lookup each call rather than returning the cached m_listView.
	 */
	public ListView getListView()
    {
        return (ListView)findViewById(R.id.mobile_camera_list);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobile_camera_listview);
		
		setController(new MobileCamerasController(this));
		
		m_listView = (ListView) findViewById(R.id.mobile_camera_list);

		// Item clicks are ignored
		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
	}
	
    public void showLoadingCamerasDialog()
    {
        if (m_loadingCamerasBox == null)
        {
        	m_loadingCamerasBox = new ProgressDialog(this);
  	      	m_loadingCamerasBox.setTitle(R.string.pleaseWait);
  	      	m_loadingCamerasBox.setMessage(getResources().getString(R.string.loadingCameras));
  	      	// Back press and touches outside cannot close the dialog, so the Cancel button below
  	      	// is the only way out for the user.
  	      	m_loadingCamerasBox.setCancelable(false);
  	      	m_loadingCamerasBox.setCanceledOnTouchOutside(false);

  		    m_loadingCamerasBox.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		        @Override  
		        public void onClick(DialogInterface dialog, int which) { 
		            dialog.dismiss();
		            // The dialog is dismissed first and then the controller is told to cancel;
		            // m_loadingCamerasBox stays set until hideLoadingCamerasDialog clears it.
		            getController().cancelLoadingCameras();
		        }  
		    });
            
            try
            {
            	m_loadingCamerasBox.show();
            }
            catch (WindowManager.BadTokenException e)
            {
            	Log.e("Symphony", "MobileCamerasActivity::showLoadingCamerasDialog() - Bad window handle to show dialog -->" + e.getMessage());
            }
        }
    }
    
    public void hideLoadingCamerasDialog()
    {
        if (m_loadingCamerasBox != null)
        {
            try
            {
                m_loadingCamerasBox.dismiss();
            }
            catch (IllegalArgumentException e)
            {
                Log.e("Symphony", "MobileCamerasActivity::hideLoadingCamerasDialog() - Exception closing loading cameras progress box: " +
                        e.toString());
            }

            // Cleared even if dismiss failed, so the next show builds a new dialog.
            m_loadingCamerasBox = null;
        }
    }
    
    public void setArrayAdapter(ArrayAdapter<ICamera> arrayAdapter) {
    	m_listView.setAdapter(arrayAdapter);
    }
}
