/*
 * Checks on a background thread whether a TCP connection to a host and port can be opened within a
 * timeout, then passes the answer as the string "true" or "false" to a handler on the UI thread.
 * Callers run execute with a selector first; only IsReachable selects a check, and it must be
 * followed by host, port and timeout strings.
 */
package com.renratia.mobile.symphony.tasks;

import android.os.AsyncTask;

import com.renratia.mobile.symphony.tasks.handlers.INetworkTaskHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class NetworkTask extends AsyncTask<String, Void, String>
{
	public static String IsReachable = "isReachable";
	private INetworkTaskHandler _taskHandler;

	public NetworkTask(INetworkTaskHandler taskHandler)
	{
		_taskHandler = taskHandler;
	}

	@Override
	protected void onPostExecute(String result)
	{
		// Result is "false" on failure, "true" on success.
		if (_taskHandler != null)
		{
			_taskHandler.onNetworkTaskComplete(result);
		}
	}

	/**
	 * params[0] picks the operation; any value other than IsReachable returns "false" without
	 * touching the network.
	 */
	@Override
	protected String doInBackground(String... params)
	{
		// First parameter is a case selector
		if (params[0].equals(IsReachable))
			return isReachable(params[1], params[2], params[3]);
		else
			return Boolean.toString(false);
	}

	/**
	 * The timeout is in milliseconds; an unresolvable host, a refused connection or a timeout ends
	 * in a caught exception and "false".
	 */
	private String isReachable(String host, String port, String timeout)
	{
		try
		{
			InetAddress addr = InetAddress.getByName(host);
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(addr, Integer.parseInt(port)), Integer.parseInt(timeout));
			boolean status = socket.isConnected();

			socket.close();

			return Boolean.toString(status);
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return Boolean.toString(false);
	}
}
