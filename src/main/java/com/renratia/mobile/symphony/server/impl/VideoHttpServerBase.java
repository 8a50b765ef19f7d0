package com.renratia.mobile.symphony.server.impl;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.http.conn.ConnectionReleaseTrigger;

/**
 * A small HTTP server on the loopback interface that hands each request to serve() and sends back
 * the response; it lets a player on the device read video through the app's own server
 * connection.
 *
 * The server starts listening in the constructor, on a free port chosen by the system (see
 * getLocalPort), and runs until stop(). Every connection carries one request, is served on its
 * own thread (video responses stream for as long as the player reads) and is closed afterwards.
 * Subclasses must not declare non-private members named like the helpers here; everything but
 * the constructor, getLocalPort, stop and serve is private.
 */
public abstract class VideoHttpServerBase
{
	private static final int BUFFER_SIZE = 16 * 1024;

	private ServerSocket m_serverSocket = null;
	/**
	 * Sockets of requests being served, closed by stop().
	 */
	private final List<Socket> m_clientSockets = new ArrayList<Socket>();

	/**
	 * Binds to 127.0.0.1 on a free port and starts accepting connections. If binding fails the
	 * error is logged, getLocalPort returns -1 and no request is served.
	 */
	public VideoHttpServerBase()
	{
		try
		{
			m_serverSocket = new ServerSocket(0, 0, InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }));
		}
		catch (IOException e)
		{
			Log.e("Symphony", "VideoHttpServerBase::VideoHttpServerBase() - Cannot open local video server - " + e.toString());
			return;
		}

		final ServerSocket serverSocket = m_serverSocket;
		Thread listenThread = new Thread(new Runnable()
		{
			public void run()
			{
				listen(serverSocket);
			}
		}, "VideoHttpServer");
		listenThread.setDaemon(true);
		listenThread.start();
	}

	/**
	 * The port the server listens on at 127.0.0.1, or -1 if it could not be opened.
	 */
	public int getLocalPort()
	{
		return (m_serverSocket != null) ? m_serverSocket.getLocalPort() : -1;
	}

	/**
	 * Stops accepting connections and closes the ones being served, which ends their streams.
	 * Calling it again does nothing more.
	 */
	public void stop()
	{
		if (m_serverSocket != null)
		{
			try
			{
				m_serverSocket.close();
			}
			catch (IOException e)
			{
				Log.e("Symphony", "VideoHttpServerBase::stop() - Error closing server socket - " + e.toString());
			}
		}

		synchronized (m_clientSockets)
		{
			for (Socket socket : m_clientSockets)
				closeSocket(socket);

			m_clientSockets.clear();
		}
	}

	/**
	 * Answers one request. Runs on the connection's own thread.
	 *
	 * @param uri The percent-decoded path of the request, e.g. "/".
	 * @param method The request method, e.g. "GET".
	 * @param header The request headers, names in lower case.
	 * @param params The query arguments, each name and value percent-decoded once.
	 * @param files Always empty; request bodies are not read.
	 */
	public abstract VideoHttpResponse serve(String uri, String method, Properties header, Properties params, Properties files);

	private void listen(ServerSocket serverSocket)
	{
		while (!serverSocket.isClosed())
		{
			final Socket socket;
			try
			{
				socket = serverSocket.accept();
			}
			catch (IOException e)
			{
				// Closed by stop(), or the socket failed; either way no more connections.
				Log.d("Symphony", "VideoHttpServerBase::listen() - Local video server stopped - " + e.toString());
				return;
			}

			synchronized (m_clientSockets)
			{
				m_clientSockets.add(socket);
			}

			Thread connectionThread = new Thread(new Runnable()
			{
				public void run()
				{
					handleConnection(socket);
				}
			}, "VideoHttpConnection");
			connectionThread.setDaemon(true);
			connectionThread.start();
		}
	}

	/**
	 * Reads the request line and headers, calls serve, writes the response and closes the
	 * connection. An error ends the connection without an answer.
	 */
	private void handleConnection(Socket socket)
	{
		InputStream data = null;
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));

			// Request line: METHOD SP TARGET SP HTTP/1.x
			String requestLine = reader.readLine();
			if (requestLine == null)
				return;

			StringTokenizer tokens = new StringTokenizer(requestLine);
			if (tokens.countTokens() < 2)
				return;

			String method = tokens.nextToken();
			String target = tokens.nextToken();

			// The query is split before decoding: a value may itself be an encoded URL with its
			// own '?', '&' and '='.
			Properties params = new Properties();
			String uri = target;
			int queryStart = target.indexOf('?');
			if (queryStart >= 0)
			{
				uri = target.substring(0, queryStart);
				for (String pair : target.substring(queryStart + 1).split("&"))
				{
					if (pair.length() == 0)
						continue;

					int equals = pair.indexOf('=');
					if (equals >= 0)
						params.setProperty(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
					else
						params.setProperty(decode(pair), "");
				}
			}
			uri = decode(uri);

			Properties header = new Properties();
			String line;
			while ((line = reader.readLine()) != null && line.length() > 0)
			{
				int colon = line.indexOf(':');
				if (colon > 0)
					header.setProperty(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
			}

			VideoHttpResponse response = serve(uri, method, header, params, new Properties());
			data = response.getData();

			OutputStream out = socket.getOutputStream();
			StringBuilder head = new StringBuilder();
			head.append("HTTP/1.1 ").append(response.getStatus()).append("\r\n");
			if (response.getMimeType() != null)
				head.append("Content-Type: ").append(response.getMimeType()).append("\r\n");
			if (response.getLength() >= 0)
				head.append("Content-Length: ").append(response.getLength()).append("\r\n");
			head.append("Connection: close\r\n\r\n");
			out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));

			if (data != null && !method.equalsIgnoreCase("HEAD"))
			{
				byte[] buffer = new byte[BUFFER_SIZE];
				int count;
				while ((count = data.read(buffer)) != -1)
					out.write(buffer, 0, count);
			}
			out.flush();
		}
		catch (Exception e)
		{
			// Includes the player closing the connection while a stream is copied.
			Log.d("Symphony", "VideoHttpServerBase::handleConnection() - Connection ended - " + e.toString());
		}
		finally
		{
			releaseData(data);

			synchronized (m_clientSockets)
			{
				m_clientSockets.remove(socket);
			}
			closeSocket(socket);
		}
	}

	private String decode(String text)
	{
		try
		{
			return URLDecoder.decode(text, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// Every Java platform supports UTF-8.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Lets go of a response body. An HTTP client stream is aborted rather than closed, because
	 * closing reads the rest of the body first, which never ends for live video.
	 */
	private void releaseData(InputStream data)
	{
		if (data == null)
			return;

		try
		{
			if (data instanceof ConnectionReleaseTrigger)
				((ConnectionReleaseTrigger) data).abortConnection();
			else
				data.close();
		}
		catch (IOException e)
		{
			Log.d("Symphony", "VideoHttpServerBase::releaseData() - Error releasing response data - " + e.toString());
		}
	}

	private void closeSocket(Socket socket)
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			Log.d("Symphony", "VideoHttpServerBase::closeSocket() - " + e.toString());
		}
	}
}
