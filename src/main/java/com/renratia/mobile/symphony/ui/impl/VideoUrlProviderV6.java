/*
 * Forms video URLs by appending size and audio query parameters to the camera's own live or
 * historical link, then hands the result to the connection manager to turn into a video proxy URL.
 * The camera and connection manager are fixed at construction, and no socket address is offered.
 */
package com.renratia.mobile.symphony.ui.impl;

import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IHistoricalSource;
import com.renratia.mobile.symphony.ui.IVideoUrlProvider;

import java.net.InetSocketAddress;

public class VideoUrlProviderV6 implements IVideoUrlProvider
{
    private ICamera m_device = null;
    private IConnectionManager m_connectionManager = null;
    
    /**
     * Both arguments must be non-null; IllegalArgumentException names the one that is missing.
     */
    public VideoUrlProviderV6(IConnectionManager connectionManager, ICamera device)
    {
        if (device == null)
        {
            throw new IllegalArgumentException("device");
        }
        
        if (connectionManager == null)
        {
            throw new IllegalArgumentException("connectionManager");
        }
        
        m_connectionManager = connectionManager;
        
        m_device = device;
    }

    public InetSocketAddress getVideoServerSocketAddress()
    {
        // Returns null, so callers get no direct video server address from this provider.
        return null;
    }
    
    public String getLiveUrl(String deviceId, int maxWidth, int maxHeight, boolean noAudio)
    {
        String baseUrl = m_device.getLiveLink();
        
        // Example: with a link L, 640, 480 and noAudio false the result is
        // "L?width=640&height=480&audio=false", because %s prints a boolean as true or false.
        String url = String.format("%s?width=%d&height=%d&audio=%s", baseUrl, maxWidth, maxHeight, noAudio);
        
        // The connection manager turns the camera URL into the final proxy URL.
        return m_connectionManager.getVideoProxyUrl(url);
    }

    public String getHistoricalUrl(String deviceId, IHistoricalSource source, int maxWidth, int maxHeight,
            boolean noAudio, int speed)
    {
        // Same query as the live URL, built on the camera's link for the given historical source.
        String baseUrl = m_device.getHistLink(source);
        
        String url = String.format("%s?width=%d&height=%d&audio=%s", baseUrl, maxWidth, maxHeight, noAudio);
        
        return m_connectionManager.getVideoProxyUrl(url);
    }

}
