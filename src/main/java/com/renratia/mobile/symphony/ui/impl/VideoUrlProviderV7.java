/*
 * Forms RTSP URLs for one camera that point at the video proxy port of the connected server and
 * carry the current connection's credentials URL-encoded in the query. The constructor captures
 * the current connection and server information once, so later changes in the connection manager
 * do not reach an existing instance. getServerIP chooses the host for both the URLs and the socket
 * address. Historical URLs add speed and seek to the same base URL.
 */
package com.renratia.mobile.symphony.ui.impl;

import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IHistoricalSource;
import com.renratia.mobile.symphony.model.IServerConnection;
import com.renratia.mobile.symphony.server.IServerInformation;
import com.renratia.mobile.symphony.server.IServerIpTypePicker;
import com.renratia.mobile.symphony.server.impl.TextUtils;
import com.renratia.mobile.symphony.ui.IVideoUrlProvider;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;

public class VideoUrlProviderV7 implements IVideoUrlProvider
{
    private ICamera m_device = null;
    private IServerInformation m_serverInfo = null;
    private IServerConnection m_serverConnection = null;
    private IConnectionManager m_connectionManager = null;

    /**
     * Throws IllegalArgumentException for a null argument and NullPointerException when the
     * manager has no current connection or no connected server information.
     */
    public VideoUrlProviderV7(IConnectionManager connectionManager, ICamera device)
    {
        if (connectionManager == null)
        {
            throw new IllegalArgumentException("serverConnection");
        }

        if (device == null)
        {
            throw new IllegalArgumentException("device");
        }

        m_device = device;
        m_connectionManager = connectionManager;

        m_serverConnection = m_connectionManager.getCurrentConnection();
        if (m_serverConnection == null)
        {
            throw new NullPointerException("ServerConnection is null");
        }

        m_serverInfo = m_connectionManager.getConnectedServerInformation();
        if (m_serverInfo == null)
        {
            throw new NullPointerException("serverInfo is null");
        }
    }

    /**
     * getByName may do a DNS lookup when the host is a name; on failure the stack trace is printed
     * and null is returned. The port comes from the server information.
     */
    public InetSocketAddress getVideoServerSocketAddress()
    {
        InetAddress ia;
        try
        {
            ia = InetAddress.getByName( getServerIP() );
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
            return null;
        }

        return new InetSocketAddress(ia, m_serverInfo.getVideoProxyListeningPort());
    }
    
    public String getLiveUrl(String deviceId, int maxWidth, int maxHeight, boolean noAudio)
    {
        return buildBaseRtspUrl( maxWidth, maxHeight, noAudio );
    }

    public String getHistoricalUrl(String deviceId, IHistoricalSource source, int maxWidth, int maxHeight,
            boolean noAudio, int speed)
    {
        // Amount of time to seek to in units of 1/10 of a microsecond
        long seek = source.getMillis() * 10000L;

        // Example: getMillis() 1500 gives seek 15,000,000. The base URL already holds a "?" query,
        // so the extra parameters are joined with "&".
        String baseUrl = buildBaseRtspUrl( maxWidth, maxHeight, noAudio );

        // Only the sign of speed counts: a negative value sends -20, and zero or positive sends
        // 20.
        int actualSpeed = 20;
        if (speed < 0)
        {
            actualSpeed = -20;
        }
        
        return String.format("%s&speed=%d&seek=%d", baseUrl, actualSpeed, seek);
    }

    /**
     *  Return a URL string of an RTSP URL with the arguments supplied by the current server connection and supplied
     *  video parameters.
     */
    private String buildBaseRtspUrl(int maxWidth, int maxHeight, boolean noAudio)
    {
        String userName;
        String password;
        try
        {
            // Both values are URL-encoded so characters such as "&" or spaces cannot break the
            // query, and the password passes through TextUtils.encodePassword first. Every Java
            // platform supports UTF-8, and an empty URL is returned if the encoding fails.
            userName = URLEncoder.encode(m_serverConnection.getUserName(), "UTF-8");
            password = URLEncoder.encode(TextUtils.encodePassword(m_serverConnection.getPassword()), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return "";
        }
        
        return String.format("rtsp://%s:%d/live?camera=%d&user=%s&pass=%s&Decorate=255&Transcode=MP4V&maxRes=%dx%d",
                getServerIP(),
                m_serverInfo.getVideoProxyListeningPort(),
                m_device.getDeviceId(),
                userName,
                password,
                maxWidth,
                maxHeight);
    }
    
    /**
     * Returns the IP address that the client should TCP connect to to get
     * video from the given device.
     *
     * If the server IP type picker picks the external IP type, this function
     * returns the address the client used to connect to the server.
     * Otherwise it returns the server IP of the device.
     */
    private String getServerIP()
    {
        // The device's own server IP is the default host.
        String serverIP = m_device.getServerIP();
        
        IServerIpTypePicker ipTypePicker = m_connectionManager.getServerIpTypePicker();
        
        // A null picker, or any type other than External, keeps the device's server IP. External
        // switches to the address this connection used to reach the server.
        if ((ipTypePicker != null)
                && (ipTypePicker.pickServerIpType() == IServerIpTypePicker.IpType.External))
        {
            serverIP = m_serverConnection.getServerAddress();
        }
        
        return serverIP;
    }
}
