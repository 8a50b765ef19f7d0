/*
 * Manages the app's connections to a server that exposes cameras, alarms, DIO points, rules and
 * PTZ controls, and is the one place where the app talks to that server. The saved connection list
 * and default come from DataManager. A caller picks a connection with setCurrentConnection and
 * then calls connect, which builds a MobileServerProxy, authenticates and loads capabilities.
 * Until disconnect, every data method goes through that proxy, parses replies with JSONConverter
 * and adds the byte sizes to the usage manager. Each data method reports failure by returning null
 * or false and storing a localized message with the application's setLastError, and stores an
 * empty string on success.
 */
package com.renratia.mobile.symphony.model.impl;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.SymphonyConstants;
import com.renratia.mobile.symphony.data.impl.DataManager;
import com.renratia.mobile.symphony.data.impl.ImageCache;
import com.renratia.mobile.symphony.model.BitmapAndTimestamp;
import com.renratia.mobile.symphony.model.IAlarm;
import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.IConnectionChangedHandler;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IDIO;
import com.renratia.mobile.symphony.model.IDetailedAlarm;
import com.renratia.mobile.symphony.model.IHistoricalSource;
import com.renratia.mobile.symphony.model.IPTZPreset;
import com.renratia.mobile.symphony.model.IRule;
import com.renratia.mobile.symphony.model.IServerConnection;
import com.renratia.mobile.symphony.model.IUsageManager;
import com.renratia.mobile.symphony.model.ImageNotModifiedException;
import com.renratia.mobile.symphony.model.ImageRetrievalException;
import com.renratia.mobile.symphony.model.SymphonyIllegalArgumentException;
import com.renratia.mobile.symphony.server.IMobileServerProxy;
import com.renratia.mobile.symphony.server.IServerInformation;
import com.renratia.mobile.symphony.server.IServerIpTypePicker;
import com.renratia.mobile.symphony.server.impl.JSONConverter;
import com.renratia.mobile.symphony.server.impl.MobileServerProxy;
import com.renratia.mobile.symphony.server.impl.WiFiFirstServerIpTypePicker;
import com.renratia.mobile.symphony.services.NetworkChangeReceiver;
import com.renratia.mobile.symphony.tasks.handlers.ICancelledTaskHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpStatus;
import org.joda.time.Instant;

/**
 * Process-wide singleton shared through getConnectionManager. The proxy in m_server, the connected
 * flag and the current connection are mutable state shared by all callers of this one instance.
 */
public class ConnectionManager extends SymphonyConstants implements IConnectionManager 
{
    /**
     * True only after one of connect's authentication attempts succeeds and the attempt was not
     * aborted; disconnect clears it.
     */
    private boolean m_connected = false;
    /**
     * The connection that connect will use. LoadData keeps it in m_connections even when storage
     * does not hold it yet.
     */
    private IServerConnection m_currentConnection = null;
    /**
     * Replaced with a new list from DataManager each time LoadData runs, so references taken
     * earlier go stale after save or delete.
     */
    private ArrayList<IServerConnection> m_connections = null;
    private IServerConnection m_defaultConnection = null;
    /**
     * Set by abort and cleared at the start of each connect; connect checks it only after
     * authentication has finished.
     */
    private boolean m_close = false;
    private Context m_context = null;
    private ISymphonyApplication m_application = null;
    /**
     * Built by connect and released by disconnect. While it is null, every data method stores
     * connectError000 and returns its failure value.
     */
    private IMobileServerProxy m_server = null;
    private IUsageManager m_usage = null;
    private IServerIpTypePicker m_serverIpTypePicker = null;
    private NetworkChangeReceiver m_networkChangeReceiver = null;
    /**
     * The single instance handed out by getConnectionManager.
     */
    private static IConnectionManager m_manager = null;
    
    /**
     * Optional listener that save and delete notify. It is called before LoadData reloads the
     * list.
     */
    private IConnectionChangedHandler m_connectionsChangedHandler;

    
    /**
     * Only the first call uses the application and context to build the instance. Later calls
     * return that same instance and ignore their arguments.
     */
    public static IConnectionManager getConnectionManager(ISymphonyApplication application, Context context)
    {
        if (m_manager == null)
            m_manager = new ConnectionManager(application, context);
        return m_manager;
    }
    
    private ConnectionManager(ISymphonyApplication application, Context context)
    {
        // Both arguments are needed: the context registers the receiver and looks up strings, and
        // the application holds errors, usage and the app's state.
        if (application == null)
            throw new IllegalArgumentException("application");
        if (context == null)
            throw new IllegalArgumentException("context");
        
        m_application = application;
        m_context = context;

        // This receiver watches Wi-Fi state, network state and connectivity changes. It is handed
        // to the IP type picker below, so the picker can base its choice on the current network.
        m_networkChangeReceiver = new NetworkChangeReceiver();
        
        // Setup the IntentFilter
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        
        // Registered on the given context and not unregistered anywhere here, so it lives as long
        // as that context keeps it.
        m_context.registerReceiver(m_networkChangeReceiver, intentFilter);
        
        m_serverIpTypePicker = new WiFiFirstServerIpTypePicker(m_networkChangeReceiver);
        
        // The usage manager is fetched once, and every byte count below goes to that same object.
        m_usage = m_application.getUsageManager();
        
        // Runs last, because it needs m_context to reach DataManager.
        LoadData();
    }
    
    /**
     * Reloads the connection list and the default from storage. If the current connection is not
     * in the loaded list, it is appended, so a connection that was never saved (or was just
     * deleted) still shows in getExistingConnections. The membership test uses equals. During
     * construction the current connection is still null, so nothing is appended.
     */
    private void LoadData()
    {
        DataManager dm = DataManager.getDataManager(m_context);
        m_connections = dm.getServerConnections();
        m_defaultConnection = dm.getDefaultServerConnection();
        if (m_currentConnection != null && !m_connections.contains(m_currentConnection))
            m_connections.add(m_currentConnection);
    }

    @Override
    public boolean hasExistingConnections()
    {
        // Also true when the only entry is the unsaved current connection that LoadData appended.
        return !m_connections.isEmpty();
    }

    @Override
    public boolean hasDefaultConnection()
    {
        return m_defaultConnection != null;
    }
    
    @Override
    public boolean isConnected()
    {
        return m_connected;
    }
    
    @Override
    public IServerConnection getCurrentConnection()
    {
        return m_currentConnection;
    }

    @Override
    public ArrayList<IServerConnection> getExistingConnections()
    {
        // Returns the field itself, not a copy. Changes a caller makes to it last only until the
        // next LoadData replaces the list.
        return m_connections;
    }
    
    @Override
    public IServerConnection getDefaultConnection()
    {
        return m_defaultConnection;
    }
    
    @Override
    public void setCurrentConnection(IServerConnection currentConnection)
    {
        // Only records the choice. Nothing connects until connect is called, and that method reads
        // this value.
        m_currentConnection = currentConnection;
    }
    
    @Override
    public IServerConnection getConnection(int serverID)
    {
        // Linear scan that returns the first connection with a matching server ID. If there is no
        // match, it logs and returns null.
        for (IServerConnection connection : m_connections)
        {
            // Server IDs match.
            if (connection.getServerId() == serverID)
            {
                return connection;
            }
        }
        Log.d("Symphony", "ConnectionManager::getConnection(" + serverID + ") - Cannot find connection matching id.");
        return null;
    }
    
    @Override
    public int getLastStatusCode() 
    {
        if (m_server == null)
        {
            // -1 means there is no proxy, so there is no HTTP status to report.
            return -1;
        }
        else
        {
            return m_server.getLastStatus();
        }
    }
    
    @Override
    public int getApiVersion()
    {
        if (m_server == null)
        {
            return -1;
        }
        else
        {
            return m_server.getApiVersion();
        }
    }
    
    @Override
    public boolean useRtsp()
    {
        // Needs both an API version above 6 and RTSP support reported by the proxy. For example,
        // version 6 gives false whatever the proxy says. With no proxy, getApiVersion gives -1, so
        // the result is false.
        return (getApiVersion() > 6) && isRtspSupported();
    }
    
    @Override
    public boolean useJpeg()
    {
        // Always the opposite of useRtsp, so exactly one of the two streaming modes is chosen. It
        // is also true when not connected.
        return !useRtsp();
    }
    
    @Override
    public IServerInformation getConnectedServerInformation()
    {
        if(m_server == null)
        {
            return null;
        }
        else
        {
            return m_server.getServerInformation(); 
        }
    }
    
    @Override
    public IServerIpTypePicker getServerIpTypePicker() 
    {
    	return m_serverIpTypePicker;
    }
    
    
    private boolean isRtspSupported()
    {
        if (m_server == null)
        {
            return false;
        }
        else
        {
            return m_server.isRtspSupported();
        }
    }
    
    /**
     * Stores the message for the proxy's last status as the application error. This handler never
     * throws ImageRetrievalException, so the catch below cannot normally run, and the
     * AssertionError marks it as unreachable.
     */
    private void processResponseCode()
    {
        try
        {
        getAndProcessResponseCode(new HttpReponseStatusHandler()
	        {	@Override
	        	public void handleStatus(int rtnStatus, String message) {m_application.setLastError(message);}
	        });
        }
        catch (ImageRetrievalException e)
        {
            throw new AssertionError(e);
        }
    }
    
    /**
     * When a proxy exists, this always ends by throwing: 304 Not Modified becomes
     * ImageNotModifiedException and every other status becomes ImageRetrievalException, after the
     * message has been stored. With no proxy it returns quietly, and getImage then returns null.
     */
    private void processImageResponseCode() throws ImageNotModifiedException, ImageRetrievalException
    {
        getAndProcessResponseCode(new HttpReponseStatusHandler()
        	{	@Override
	        	public void handleStatus(int status, String message) throws ImageRetrievalException
        		{
        			m_application.setLastError(message);
		            if (status != HttpStatus.SC_NOT_MODIFIED)
		            {
		                throw new ImageRetrievalException(message);
		            }
		            else
		            {
		                throw new ImageNotModifiedException(message);
		            }
        		}
        	});
    }
        
    /**
     * Shared by both status processors. It reads the proxy's last status, turns it into a
     * localized message, and lets the handler decide whether to only record it or to throw as
     * well. It does nothing when there is no proxy.
     */
    private void getAndProcessResponseCode(HttpReponseStatusHandler handler) throws ImageRetrievalException
    {
        if (handler == null)
        {
            throw new NullPointerException("handler");
        }
        
        if (m_server == null)
        {
            return;
        }

        int rtnStatus = m_server.getLastStatus();
        String message = getErrorMessageForHttpStatus(rtnStatus);
        handler.handleStatus(rtnStatus, message);
    }

    /**
     * A status with no mapping of its own falls back to connectError000 through
     * getStringResIdForHttpStatus.
     */
    private String getErrorMessageForHttpStatus(int statusCode)
    {
        int resourceId = getStringResIdForHttpStatus(statusCode);
        return m_context.getResources().getString(resourceId);
    }

    /**
     * Lets the plain and image status processors share one lookup path while differing only in
     * what they do with the status.
     */
    private interface HttpReponseStatusHandler
    {
        void handleStatus(int statusCode, String message) throws ImageRetrievalException;
    }
    
    @Override
    public IMobileServerProxy getServer()
    {
        return m_server;
    }

    /**
     * Fetch pattern used by most list getters. No proxy gives connectError000. A null stream means
     * the request failed, and the error comes from the HTTP status. A failed parse gives
     * connectError001. Every failure returns null, and the caller reads the reason from the
     * application's last error.
     */
    @Override
    public ArrayList<ICamera> getCameraList()
    {
        if (m_server == null)
        {
            Log.e("Symphony", "ConnectionManager::getCameraList() - m_server was null");
            m_application.setLastError(m_context.getResources().getString(R.string.connectError000));
            return null;
        }
        
        InputStream stream = m_server.getCameraList();
        if (stream == null)
        {
            processResponseCode();
            return null;
        }
        else
        {
            ArrayList<ICamera> cameras = JSONConverter.streamToCameras(stream);
            if (cameras == null)
            {
                m_application.setLastError(m_context.getResources().getString(R.string.connectError001));
                return null;
            }
            else
            {
                for (int i = 0; i < cameras.size(); i++)
                {
                    ICamera camera = cameras.get(i);
                    // Usage is counted per parsed camera from its own size, not from the raw
                    // stream length.
                    m_usage.addCamerasUsage(camera.getSize());
                }
                m_application.setLastError(""); //clear errors
                // Sorted by the cameras' natural ordering before being returned, so callers get a
                // stable order whatever the order on the server.
                Collections.sort(cameras);
                return cameras;
            }
        }
    }
    
    @Override
    public ArrayList<IDIO> getDioList()
    {
        if (m_server == null)
        {
            Log.e("Symphony", "ConnectionManager::getDioList() - m_server was null");
            m_application.setLastError(m_context.getResources().getString(R.string.connectError000));
            return null;
        }
        
        // Unlike the other failures, missing DIO support throws UnsupportedOperationException
        // instead of returning null. Callers should check supportsDio first.
        if (!m_server.getServerInformation().supportsDio())
        {
            throw new UnsupportedOperationException();
        }
        
        InputStream stream = m_server.getDioList();
        if (stream == null)
        {
            processResponseCode();
            return null;
        }
        else
        {
            // A parse failure here stores connectError004, a different message from the camera
            // list.
            ArrayList<IDIO> dios = JSONConverter.streamToDios(stream);
            if (dios == null)
            {
                m_application.setLastError(m_context.getResources().getString(R.string.connectError004));
                return null;
            }
            else
            {
                for (int i = 0; i < dios.size(); i++)
                {
                    IDIO dio = dios.get(i);
                    m_usage.addDIOUsage(dio.getSize());
                }
                m_application.setLastError(""); //clear errors
                Collections.sort(dios);
                return dios;
            }
        }
    }
    
    @Override
    public ArrayList<IRule> getRuleList()
    {
        if (m_server == null)
        {
            Log.e("Symphony", "ConnectionManager::getRuleList() - m_server was null");
            m_application.setLastError(m_context.getResources().getString(R.string.connectError000));
            return null;
        }
        
        // Same capability guard as getDioList: a server without rule support throws instead of
        // returning null.
        if (!m_server.getServerInformation().supportsRules())
        {
            throw new UnsupportedOperationException();
        }
        
        InputStream stream = m_server.getRuleList();
        if (stream == null)
        {
            processResponseCode();
            return null;
        }
        else
        {
            ArrayList<IRule> rules = JSONConverter.streamToRules(stream);
            if (rules == null)
            {
                m_application.setLastError(m_context.getResources().getString(R.string.connectError010));
                return null;
            }
            else
            {
                for (int i = 0; i < rules.size(); i++)
                {
                    IRule rule = rules.get(i);
                    m_usage.addRuleUsage(rule.getSize());
                }
                m_application.setLastError(""); //clear errors
                Collections.sort(rules);
                return rules;
            }
        }
    }
    
    /**
     * Passes a null time. getAlarmListFromTime passes its instant. Both are handed to the proxy
     * unchanged.
     */
    @Override
    public ArrayList<IAlarm> getAlarmList(IHistoricalSource source)
    {
        return getAlarmListInternal(source, null);
    }
    
    @Override
    public ArrayList<IAlarm> getAlarmListFromTime(IHistoricalSource source, Instant time)
    {
        return getAlarmListInternal(source, time);
    }
    
    /**
     * Same fetch pattern as the camera list, with connectError003 for a failed parse. Alarms are
     * not sorted, so they keep the order the server returned.
     */
    private ArrayList<IAlarm> getAlarmListInternal(IHistoricalSource source, Instant time)
    {
        if (m_server == null)
        {
            Log.e("Symphony", "ConnectionManager::getAlarmListInternal() - m_server was null");
            m_application.setLastError(m_context.getResources().getString(R.string.connectError000));
            return null;
        }

        InputStream stream = m_server.getAlarmList(source, time);
        if (stream == null)
        {
            processResponseCode();
            return null;
        }
        else
        {
            ArrayList<IAlarm> alarms = JSONConverter.streamToAlarms(stream);
            if (alarms == null)
            {
                m_application.setLastError(m_context.getResources().getString(R.string.connectError003));
                return null;
            }
            else
            {
                for (int i = 0; i < alarms.size(); i++){
                    IAlarm alarm = alarms.get(i);
                    m_usage.addAlarmsUsage(alarm.getSize());
                }
                m_application.setLastError(""); //clear errors
                return alarms;
            }
        }
    }

    /**
     * Needs two requests: the comment link first, then the acknowledgement link. If the comment
     * request fails, the acknowledgement is never requested.
     */
    @Override
    public IDetailedAlarm getAlarmDetails(IAlarm alarm)
    {
        if (m_server == null)
        {
            Log.e("Symphony", "ConnectionManager::getAlarmDetails() - m_server was null");
            m_application.setLastError(m_context.getResources().getString(R.string.connectError000));
            return null;
        }

        String comment = m_server.getAlarmDetails(alarm.getCommentLink());
        if (comment == null)
        {
            processResponseCode();
            return null;
        }
        else
        {
            String alarmAck = m_server.getAlarmDetails(alarm.getAckLink());
            if (alarmAck == null)
            {
                // A 404 on the acknowledgement link counts as "no acknowledgement yet", not as an
                // error. The result is built with state "None", empty strings for the other
                // acknowledgement fields, and the comment already fetched.
                if (m_server.getLastStatus() == HttpStatus.SC_NOT_FOUND)
                {
                    m_application.setLastError(""); //clear errors
                    return new DetailedAlarm(alarm, "None", "", "", comment);
                }
                else
                {
                    processResponseCode();
                    return null;
                }
            }
            else
            {
                m_application.setLastError(""); //clear errors
                // Only this path records usage. The 404 path returns without counting bytes.
                IDetailedAlarm dAlarm = JSONConverter.stringToAlarmDetails(alarm, alarmAck);
                dAlarm.setComment(comment);
                m_usage.addAlarmsUsage(dAlarm.getSize());
                return dAlarm;
            }
        }
    }
    
    @Override
    public boolean doPTZAction(ICamera camera, int action)
    {
        if (m_server == null)
        {
            Log.e("Symphony", "ConnectionManager::doPTZAction() - m_server was null");
            m_application.setLastError(m_context.getResources().getString(R.string.connectError000));
            return false;
        }

        // If the action cannot be turned into a JSON command, this returns false without sending a
        // request or setting an error. Otherwise the result is whatever the proxy reports, and the
        // last error is not touched.
        String data = JSONConverter.ptzCommandToString(action);
        if (data != null) 
            return m_server.doPTZAction(camera.getPTZLink(), data);
        else
            return false;		        
    }
    
    @Override
    public boolean doPTZPreset(IPTZPreset preset)
    {
        if (m_server == null)
        {
            Log.e("Symphony", "ConnectionManager::doPTZPreset() - m_server was null");
            m_application.setLastError(m_context.getResources().getString(R.string.connectError000));
            return false;
        }

        // Same shape as doPTZAction, but it uses the preset's own link and converts the preset
        // object itself.
        String data = JSONConverter.ptzPresetToString(preset);
        if (data != null)
            return m_server.doPTZPresetAction(preset.getLink(), data);
        else
            return false;
    }

    @Override
    public List<IPTZPreset> getPTZPresets(ICamera camera)
    {
        // The presets come from the camera's presets link. A parse failure stores connectError007,
        // and the presets are sorted by their natural ordering.
        InputStream stream = m_server.getPTZPresets(camera.getPTZPresetsLink());
        if (stream == null)
        {
            processResponseCode();
            return null;
        }
        else
        {
            ArrayList<IPTZPreset> presets = JSONConverter.streamToPTZPresets(stream);
            if (presets == null)
            {
                m_application.setLastError(m_context.getResources().getString(R.string.connectError007));
                return null;
            }
            else
            {
                m_application.setLastError(""); //clear errors
                Collections.sort(presets);
                return presets;
            }
        }
    }
    
    @Override
    public boolean saveDio(IDIO dio)
    {
        if (m_server == null)
        {
            Log.e("Symphony", "ConnectionManager::saveDio() - m_server was null");
            m_application.setLastError(m_context.getResources().getString(R.string.connectError000));
            return false;
        }
        
        // Sends only the enabled flag to the DIO's link. The proxy's last status is logged on both
        // paths to help diagnose failures.
        if (!m_server.saveDio(dio.getLink(), dio.isEnabled()))
        {
            Log.e("Symphony", "ConnectionManager::saveDio() - error saving dio - status code:" + m_server.getLastStatus());
            m_application.setLastError(m_context.getResources().getString(R.string.connectError008));
            return false;
        }
        else
        {
            Log.d("Symphony", "ConnectionManager::saveDio() - Saved dio state - status code: " + m_server.getLastStatus());
            m_application.setLastError(""); //clear errors
            return true;
        }
    }
    
    @Override
    public boolean saveRule(IRule rule)
    {
        if (m_server == null)
        {
            Log.e("Symphony", "ConnectionManager::saveRule() - m_server was null");
            m_application.setLastError(m_context.getResources().getString(R.string.connectError000));
            return false;
        }
        
        // Mirrors saveDio for rules, with connectError011 on failure.
        if (!m_server.saveRule(rule.getLink(), rule.isEnabled()))
        {
            Log.e("Symphony", "ConnectionManager::saveRule() - error saving rule - status code:" + m_server.getLastStatus());
            m_application.setLastError(m_context.getResources().getString(R.string.connectError011));
            return false;
        }
        else
        {
            Log.d("Symphony", "ConnectionManager::saveRule() - Saved rule state - status code: " + m_server.getLastStatus());
            m_application.setLastError(""); //clear errors
            return true;
        }
    }
    
    /**
     * Saves in two steps: the comment first, then the acknowledgement only when the state is not
     * None. A failed comment save stops before the acknowledgement. A failed acknowledgement
     * leaves the comment already saved on the server and returns false with connectError006.
     */
    @Override
    public boolean saveDetailedAlarm(IDetailedAlarm detailedAlarm)
    {
        if (m_server == null)
        {
            Log.e("Symphony", "ConnectionManager::getDetailedAlarm() - m_server was null");
            m_application.setLastError(m_context.getResources().getString(R.string.connectError000));
            return false;
        }
        
        if (!m_server.saveAlarmComment(detailedAlarm.getCommentLink(), detailedAlarm.getComment()))
        {
            Log.e("Symphony", "ConnectionManager::saveDetailedAlarm() - error saving comment - status code:" + m_server.getLastStatus());
            m_application.setLastError(m_context.getResources().getString(R.string.connectError005));
            return false;
        }
        else
        {
            Log.d("Symphony", "ConnectionManager::saveDetailedAlarm() - Saved comment " + detailedAlarm.getComment() + " - status code:" + m_server.getLastStatus());
            if (detailedAlarm.getState() != IDetailedAlarm.None)
            {
                if (!m_server.saveAlarmAck(detailedAlarm.getAckLink(), JSONConverter.alarmDetailsToString(detailedAlarm)))
                {
                    Log.e("Symphony", "ConnectionManager::saveDetailedAlarm() - error saving ack data - status code:" + m_server.getLastStatus());
                    m_application.setLastError(m_context.getResources().getString(R.string.connectError006));
                    return false;
                }
                else
                {
                    Log.d("Symphony", "ConnectionManager::saveDetailedAlarm() - Saved ack state " + detailedAlarm.getState() + " - status code:" + m_server.getLastStatus());
                }
            }
            m_application.setLastError(""); //clear errors
            return true;
        }
    }
    
    /**
     * Loads an image at the requested size. clearCache skips the image cache both for reading and
     * for writing. Otherwise a cached image is returned when useCache allows it, and a freshly
     * fetched image is stored. previousTimestamp goes to the proxy, and a 304 reply comes back as
     * ImageNotModifiedException.
     */
    @Override
    public BitmapAndTimestamp getImage(String link, int width, int height, boolean useCache, boolean clearCache, String previousTimestamp) throws ImageNotModifiedException, ImageRetrievalException
    {
        if (m_server == null)
        {
            Log.e("Symphony", "ConnectionManager::getImage() - m_server was null");
            String error = m_context.getResources().getString(R.string.connectError000);
            m_application.setLastError(error);
            throw new ImageRetrievalException(error);
        }
        
        // The size query is part of the cache key. For example, link "x", 320 and 240 give
        // "x?width=320&height=240", so each size of the same image is cached separately.
        String requestLink = link + "?width=" + width + "&height=" + height;
        
        // Live views cannot be cached, nor can clearable cache requests.
        if (clearCache) 
        {
            ImageResponse imageResponse = m_server.getImage(requestLink, previousTimestamp);
            if (imageResponse == null)
            {
                processImageResponseCode();
                return null;                
            }
            else
            {
                try
                {
                    ByteArrayOutputStream byteBuilder = new ByteArrayOutputStream();
	                // Reads the body in 16 KB chunks until read returns -1, building the full byte
	                // array before decoding.
	                byte[] buffer = new byte[16384];
	                int bytesRead;
	
	                InputStream inputStream = imageResponse.getStream();
	                while (true)
	                {
	                    try
	                    {
	                        bytesRead = inputStream.read(buffer, 0, buffer.length);       
	                    }
	                    catch(Exception e)
	                    {
	                        // Stream errors are rethrown as ImageRetrievalException, so callers
	                        // handle a single exception type.
	                        throw new ImageRetrievalException(e.getLocalizedMessage());
	                    }
	
	                    if (bytesRead == -1)
	                    {
	                        break;
	                    }
	
	                    byteBuilder.write(buffer, 0, bytesRead);
	                }
	
	                byte[] data = byteBuilder.toByteArray();
	                
	                // determine which proxy type so we know which usage counter to use to count usage
	                if ((requestLink.contains("thumbnail")) && (requestLink.contains("cameras")))
	                {
	                	m_usage.addCamerasUsage(data.length);
	                }
	                else if ((requestLink.contains("thumbnail")) && (requestLink.contains("alarms")))
	                {
	                	m_usage.addAlarmsUsage(data.length);
	                }
	                else
	                {
	                	m_usage.addVideoJPEGUsage(data.length);
	                }

	                // decodeByteArray returns null for bytes it cannot decode, and that null goes
	                // into the result unchecked on this path.
	                Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
                    return new BitmapAndTimestamp(image,imageResponse.getETag());
                }
                catch (OutOfMemoryError e)
                {
                    Log.e("Symphony", "ConnectionManager::getImage() - out of memory attempting to decode bitmap.");
                    throw new ImageRetrievalException(e.getLocalizedMessage());
                }
            }
        }
        // only use cache if it is requested and if the item exists in the local cache
        else
        {
            // Get the cache
            ImageCache cache = ImageCache.getInstance();
            
            // A cache hit needs useCache and a stored image for this exact request link. With
            // useCache false the image is still fetched, and the result is then written to the
            // cache.
            if (useCache && (cache.hasImage(requestLink)))
            {
                // There is no server reply here, so the timestamp is empty.
                return new BitmapAndTimestamp(ImageCache.getInstance().getImage(requestLink), "");
            }
            else
            {
                ImageResponse imageResponse = m_server.getImage(requestLink, previousTimestamp);
                if (imageResponse == null)
                {
                    processImageResponseCode();
                    return null;                
                }
                else
                {
                    try
                    {
                        ByteArrayOutputStream byteBuilder = new ByteArrayOutputStream();
        	            byte[] buffer = new byte[16384];
        	            int bytesRead;
        	
        	            InputStream inputStream = imageResponse.getStream();
        	            while (true)
        	            {
        	                try
        	                {
        	                    bytesRead = inputStream.read(buffer, 0, buffer.length);       
        	                }
        	                catch(Exception e)
        	                {
        	                    throw new ImageRetrievalException(e.getLocalizedMessage());
        	                }
        	
        	                if (bytesRead == -1)
        	                    break;
        	
        	                byteBuilder.write(buffer, 0, bytesRead);
        	            }
        	
        	            byte[] byteArray = byteBuilder.toByteArray();
        	            
                        // determine which proxy type so we know which usage counter to use to count usage
                        if ((requestLink.contains("thumbnail")) && (requestLink.contains("cameras")))
                        {
                        	m_usage.addCamerasUsage(byteArray.length);
                        }
                        else if ((requestLink.contains("thumbnail")) && (requestLink.contains("alarms")))
                        {
                        	m_usage.addAlarmsUsage(byteArray.length);
                        }
                        else
                        {
                        	m_usage.addVideoJPEGUsage(byteArray.length);
                        }
	
        	            Bitmap image = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        	            // Only a bitmap that decoded is cached, so a failed decode is fetched
        	            // again next time.
        	            if (image != null)
                        {
        	                cache.setImage(requestLink, image);
                        }
        	            
        	            return new BitmapAndTimestamp(image,imageResponse.getETag());
                    }
                    catch (OutOfMemoryError e)
                    {
                        Log.e("Symphony", "ConnectionManager::getImage() - out of memory attempting to decode bitmap.");
                        throw new ImageRetrievalException(e.getLocalizedMessage());
                    }
                }
            }
        }
    }
   
    /**
     * Delegates to the proxy with no error handling or last-error update.
     */
    @Override
    public String getVideoProxyUrl(String link)
    {
        return m_server.getVideoProxyUrl(link);
    }
    
    @Override
    public boolean connect(ICancelledTaskHandler cancelHandler)
    {
        // Drops any earlier session first, so application state and the old proxy are cleared
        // before a new proxy is built.
        disconnect();
        // An abort() drops only the attempt it interrupts, so each attempt starts with it cleared.
        m_close = false;
        
        // get the current connection
        IServerConnection connection = getCurrentConnection();
        // Without a chosen connection there is nothing to connect to. This returns false and
        // leaves the last error as it was.
        if (connection == null)
        {
            return false;
        }
        
        Log.d("Symphony", "Connecting to server - " + connection.getServerAddress() + ":" + connection.getServerPort() + "...");
        
        try
        {
            // A fresh proxy is built for each attempt from the connection's address, port and
            // credentials, plus the company and app names from string resources.
            m_server = new MobileServerProxy(connection.getServerAddress(), connection.getServerPort(), connection.getUserName(), connection.getPassword(), 
                m_context.getResources().getString(R.string.company_name), m_context.getResources().getString(R.string.app_name));
         
            // Try connecting with encoded useName first
            m_connected = m_server.authenticate(cancelHandler, MobileServerProxy.EncodingMode.ENCODE_USER_NAME_BASE64);
            // The Base64-encoded user name is tried first. Only if that fails is the plain user
            // name tried, so a failed login can mean two authentication requests.
            if (!m_connected)
            {
            	// Didn't connect, try again with the unencoded useName.
            	m_connected = m_server.authenticate(cancelHandler, MobileServerProxy.EncodingMode.DO_NOT_ENCODE_USER_NAME);
            }
            
            if (m_connected)
            {
                Log.d("Symphony", "Connected to server - " + connection.getServerAddress() + ":" + connection.getServerPort() + ".");
                // Capabilities are loaded only after authentication succeeds.
                m_server.updateCapabilities();
            }
            else
            {
                Log.d("Symphony", "Error connecting to server - " + connection.getServerAddress() + ":" + connection.getServerPort() + ".");
            }
            
            // The abort flag is checked only after both authentication attempts finish. So an
            // abort during the attempt throws away even a successful login: disconnect clears the
            // state, and connectError500 is stored.
            if (m_close)
            {
                disconnect();
                m_application.setLastError(m_context.getResources().getString(R.string.connectError500));
                return false;
            }
            else
            {
                if (!m_connected)
                {
                    // Authentication failed without an abort. The message comes from the proxy's
                    // last HTTP status.
                    processResponseCode();
                    return false;
                }
            }
        }
        catch (SymphonyIllegalArgumentException e)
        {
            m_application.setLastError(m_context.getResources().getString(e.GetResourceId()));
            return false;
        }
        catch (Error e)
        {
            m_application.setLastError(e.getMessage());
            return false;
        }
        catch (Exception e)
        {
            m_application.setLastError(e.getMessage());
            return false;
        }
        
        // A new connection is saved only after it connects successfully. save runs LoadData, so
        // m_connections then holds the stored records.
        if (connection.isNew())
        {
            save(connection);
            // If the saved connection still has server ID -1, the stored copy is found by matching
            // address, description, user name and password. That copy takes over the cached host
            // name and becomes the current connection, so later updates go to the stored record.
            if (connection.getServerId() == -1)
            {
                for (IServerConnection storedConnection : m_connections)
                {
                    if (storedConnection.getServerAddress().equals(connection.getServerAddress()) &&
                            storedConnection.getServerDescription().equals(connection.getServerDescription()) &&
                            storedConnection.getUserName().equals(connection.getUserName()) &&
                            storedConnection.getPassword().equals(connection.getPassword()))
                    {
                        storedConnection.setCachedHostName(connection.getCachedHostName());
                        this.setCurrentConnection(storedConnection);
                        break;
                    }
                }
            }
        }
        
        m_application.setLastError(""); //clear errors
        // Points the image cache at the connected server. disconnect sets it back to an empty
        // address.
        ImageCache.getInstance().setServerAddress(connection.getServerAddress());
        
        return true;
    }

    /**
     * Persists a connection, keeps the list and default current, and notifies the listener.
     */
    @Override
    public void save(IServerConnection connection)
    {
        DataManager dm = DataManager.getDataManager(m_context);

        // make sure that only one connection is default at a time by saving the current default as not default, if this new default
        // is a different connection then the current default.
        if (connection.isDefault())
        {
            // Only one connection is default at a time: every other connection still marked
            // default is cleared and saved before this one is saved.
            for (IServerConnection eachConnection : m_connections)
            {
                if (!eachConnection.equals(connection) && eachConnection.isDefault())
                {
                    eachConnection.setDefault(false);
                    dm.saveServerConnection(eachConnection);
                }
            }
        }
        
        // Matching is by server ID, so the stored copy of the active connection replaces the one
        // held as current.
        if (getCurrentConnection() != null && connection.getServerId() == getCurrentConnection().getServerId())
        {
            m_currentConnection = connection;
        }
        
        dm.saveServerConnection(connection);
        if (m_connectionsChangedHandler != null)
            m_connectionsChangedHandler.NotifyConnectionsChanged();
        LoadData();
    }
    
    @Override
    public void delete(IServerConnection connection)
    {
        DataManager dm = DataManager.getDataManager(m_context);
        dm.deleteServerConnection(connection);
        if (m_connectionsChangedHandler != null)
            m_connectionsChangedHandler.NotifyConnectionsChanged();
        // If the deleted connection was the current one, LoadData appends it back to the list,
        // because the current connection is not changed here.
        LoadData();
    }
    
    /**
     * Interrupts the proxy's request that is in progress. This differs from abort, which only sets
     * the flag that connect checks afterwards.
     */
    @Override
    public void abortRequest() 
    {
        if (m_server != null)
        {
            m_server.abort();
        }
    }
    
    @Override
    public void abort()
    {
        // Has no effect on a request already running. connect discards its attempt only when it
        // sees this flag after authentication.
        m_close = true;
    }
    
    @Override
    public void disconnect()
    {
        // Application state is reset only after a successful connection. The proxy below is
        // released in any case, so the proxy from a failed attempt is also dropped.
        if (m_connected)
        {
            IServerConnection connection = getCurrentConnection();
            if (connection != null)
            {
                Log.d("Symphony", "Disconnecting from server - " + connection.getServerAddress() + "....");
                connection.setCachedHostName(""); // clear the cached ip address.
            }
            
            // Clears all data from this server that the application holds: cameras, DIOs, rules,
            // alarms, search criteria, scroll positions and time stacks, so none of it carries
            // over to another server.
            m_application.popAllCameras();
            m_application.setCameras(null);
            m_application.setDIOs(null);
            m_application.setRules(null);
            m_application.clearAlarms();
            m_application.setLastAlarmTime(null);
            m_application.setLastError("");
            m_application.setAlarmSearchCriteria("");
            m_application.setCameraSearchCriteria("");
            m_application.setAlarmScrollPosition(0);
            m_application.setCameraScrollPosition(0);
            m_application.popAllAlarmTimes();
            m_application.popAllVideoTimes();

            ImageCache.getInstance().setServerAddress("");
            m_connected = false;
        }
        
        // Done after the state reset so the proxy is released whatever m_connected was.
        if (m_server != null)
        {
            m_server.disconnect();
            m_server = null;
        }
    }
    
    @Override
    public void newStream()
    {
        // Asks the proxy to reset its connection, and does nothing when not connected.
        if (m_server != null)
        {
            m_server.resetConnection();
        }
    }
    
    /**
     * Get the error resource id for the Http status code
     * Note: not all status codes have an associated resource id.
     * 
     * @param statusCode The http status code to get the resource id for
     * @return the resource id or generic error if it could not be found.
     */
    private int getStringResIdForHttpStatus(int statusCode)
    {
        // Statuses 401 and 403 share one message. Any status not listed, such as 400, maps to
        // connectError000. The HTTP_TIMEOUT constant is not a standard HTTP status code.
        switch (statusCode)
        {
            case HttpStatus.SC_NOT_FOUND:
                return R.string.connectError404;
            case HttpStatus.SC_UNAUTHORIZED:
            case HttpStatus.SC_FORBIDDEN:
                return R.string.connectError403;
            case HttpStatus.SC_NOT_MODIFIED:
                return R.string.connectError304;
            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                return R.string.connectError500;
            case HttpStatus.SC_SERVICE_UNAVAILABLE:
                return R.string.connectError503;
            case HTTP_TIMEOUT:
            	return R.string.connectError002;
            default:
                return R.string.connectError000;
        }
    }

	@Override
	public void setConnectionsChangedHandler(IConnectionChangedHandler connectionsChangedHandler)
	{
		// Only one listener is kept: a new one replaces the previous, and null turns notifications
		// off.
		m_connectionsChangedHandler = connectionsChangedHandler;
	}
}
