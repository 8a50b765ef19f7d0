package com.renratia.mobile.symphony.server.impl;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * HTTPS socket factory for the mobile server connection. Servers are on-premises and commonly use
 * self-signed certificates, and MobileServerProxy hands in an empty trust store, so this factory
 * accepts any server certificate; the caller turns off host name checks as well. The TLS
 * connection is therefore encrypted but not authenticated.
 */
public class SymphonySSLSocketFactory extends SSLSocketFactory
{
	private SSLContext m_sslContext;

	/**
	 * @param truststore Passed on to the base factory; it does not limit which servers are
	 *            accepted, because the sockets come from a context that trusts every certificate.
	 */
	public SymphonySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException
	{
		super(truststore);

		TrustManager trustAll = new X509TrustManager()
		{
			public void checkClientTrusted(X509Certificate[] chain, String authType)
			{
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType)
			{
			}

			public X509Certificate[] getAcceptedIssuers()
			{
				return new X509Certificate[0];
			}
		};

		m_sslContext = SSLContext.getInstance("TLS");
		m_sslContext.init(null, new TrustManager[] { trustAll }, null);
	}

	/**
	 * Wraps an already connected socket (for example through a proxy) in TLS.
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException
	{
		return m_sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	/**
	 * Returns a new unconnected TLS socket; the base factory connects it and starts the handshake.
	 */
	@Override
	public Socket createSocket() throws IOException
	{
		return m_sslContext.getSocketFactory().createSocket();
	}
}
