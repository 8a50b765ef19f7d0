/*
 * Resolves an address string to a host name on a background thread and reports the name, or a
 * failure, to a lookup handler. An UnknownHostException leaves the result null, which becomes
 * onFailed.
 */
package com.renratia.mobile.symphony.tasks;

import android.os.AsyncTask;

import com.renratia.mobile.symphony.tasks.handlers.IIPLookupTaskHandler;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IPLookupTask extends AsyncTask<String, Void, String>
{
    IIPLookupTaskHandler m_handler = null;

    public IPLookupTask(IIPLookupTaskHandler handler)
    {
        super();
        m_handler = handler;
    }

    @Override
    protected String doInBackground(String... params)
    {
        String hostname = null;
        String ipAddress = params[0];
        InetAddress address;

        try
        {
            address = InetAddress.getByName(ipAddress);
            // If reverse lookup finds no name, getHostName returns the address text itself, so
            // that case still reaches onSuccess.
            hostname = address.getHostName();
        }
        catch (UnknownHostException ex)
        {
            // Lookup failed; a null result reports the failure.
        }

        return hostname;
    }

    @Override
    protected void onPostExecute(String result)
    {
        if (result == null)
            fireFail();
        else
            fireSuccess(result);
    }

    private synchronized void fireSuccess(String result)
    {
        if (m_handler != null)
        {
            m_handler.onSuccess(result);
        }
    }

    private synchronized void fireFail()
    {
        if (m_handler != null)
        {
            m_handler.onFailed();
        }
    }
}
