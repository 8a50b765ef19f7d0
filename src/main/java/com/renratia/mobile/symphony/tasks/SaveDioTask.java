/*
 * Saves one IDIO item through a connection manager in the background and reports the result to a
 * handler on the UI thread. The same item is passed back in both callbacks so the handler can tell
 * which save finished.
 */
package com.renratia.mobile.symphony.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IDIO;
import com.renratia.mobile.symphony.tasks.handlers.ISaveDioTaskHandler;

public class SaveDioTask extends AsyncTask<IConnectionManager, Void, Boolean>
{
	private ISaveDioTaskHandler m_handler = null;
	private IDIO m_item = null;

	/**
	 * Both arguments are required; a null handler is rejected here rather than silently ignored.
	 */
	public SaveDioTask(ISaveDioTaskHandler handler, IDIO item)
	{
		if (handler == null)
		{
			throw new IllegalArgumentException("handler");
		}
		if (item == null)
		{
			throw new IllegalArgumentException("item");
		}

		m_handler = handler;
		m_item = item;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		if (!success)
		{
			fireFail();
		}
		else
		{
			fireSuccess();
		}
	}

	private synchronized void fireSuccess()
	{
		if (m_handler != null)
		{
			m_handler.onSaveSuccess(m_item);
		}
	}

	private synchronized void fireFail()
	{
		if (m_handler != null)
		{
			m_handler.onSaveFailed(m_item);
		}
	}

	@Override
	protected Boolean doInBackground(IConnectionManager... params)
	{
		IConnectionManager manager = params[0];
		Log.d("Symphony", "SaveDioTask::doInBackground() - Saving dio state.");
		// The Boolean from saveDio becomes the success flag that onPostExecute branches on.
		return manager.saveDio(m_item);
	}
}
