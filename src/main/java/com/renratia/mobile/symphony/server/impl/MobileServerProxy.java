/*
 * Connects the app to a remote video server over HTTPS or HTTP with Basic authentication, and also
 * runs a local HTTP server that relays video streams from that server to a player. authenticate
 * must run first: its handshake picks the protocol and user name encoding, and it stores the
 * server information whose paths the camera, DIO, rule and alarm list methods need; without it
 * those methods return null. Every request goes through doHttpAction, which reuses a cached
 * client, adds the Authorization header and writes the result code into m_lastStatusCode. Callers
 * then read that shared status to judge the response. getVideoProxyUrl records which server paths
 * serve may later fetch for the local player.
 */
package com.renratia.mobile.symphony.server.impl;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Base64;
import android.util.Log;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.SymphonyConstants;
import com.renratia.mobile.symphony.impl.SymphonyApplication;
import com.renratia.mobile.symphony.model.IHistoricalSource;
import com.renratia.mobile.symphony.model.SymphonyIllegalArgumentException;
import com.renratia.mobile.symphony.model.impl.ImageResponse;
import com.renratia.mobile.symphony.model.impl.SettingsManager;
import com.renratia.mobile.symphony.server.IMobileServerProxy;
import com.renratia.mobile.symphony.server.IServerInformation;
import com.renratia.mobile.symphony.tasks.handlers.ICancelledTaskHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.DefaultHttpRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.joda.time.Instant;

public class MobileServerProxy extends VideoHttpServerBase implements IMobileServerProxy {
    /**
     * Chooses whether the user name is Base64-encoded on its own before it is joined with the
     * password, which is then encoded again for the Basic header.
     */
    static public enum EncodingMode {
        // The username is sent without any extra encoding
        // ex: admin = admin
        DO_NOT_ENCODE_USER_NAME,

        // Used to do a simple Base64 encoding of the username
        // ex: admin = YWRtaW4=
        ENCODE_USER_NAME_BASE64
    }

    private String m_address;
    private String m_userName;
    private String m_password;
    private int m_port;
    /**
     * HTTP status of the latest response, or a SymphonyConstants code for timeout, unknown failure
     * or bad version, or 403 when the credentials could not be encoded; starts at 200 and is
     * overwritten by each request.
     */
    private int m_lastStatusCode;
    /**
     * Set by each authentication handshake; it picks the URL prefix and which factory builds the
     * cached client.
     */
    private boolean m_useHttps;
    /**
     * Changed only by updateCapabilities.
     */
    private boolean m_isRtspSupported;
    private String m_companyName;
    private String m_appName;
    /**
     * Null until a handshake parses a compatible server reply; the path getters return null while
     * it is null.
     */
    private IServerInformation m_serverInformation = null;

    /**
     * Reused across requests until resetConnection or a failed request clears it, after which the
     * next request builds a new one.
     */
    private HttpClient m_activeClient = null;
    /**
     * Non-null only while client.execute runs, so that abort can cancel the request in flight.
     */
    private HttpRequestBase m_activeRequest = null;

    // The server paths handed out by getVideoProxyUrl; serve fetches no other.
    private final Set<String> m_videoUrls = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Replaced by the mode passed to each handshake, and then used for every later request.
     */
    private EncodingMode m_authenticationEncodingMode = EncodingMode.ENCODE_USER_NAME_BASE64;

    /**
     * Only the address is checked; port, credentials and names are stored as given, and HTTPS is
     * assumed until a handshake says otherwise.
     */
    public MobileServerProxy(String address, int port, String username, String pw, String companyName, String appName) {
        if (MobileServerProxy.IsIllegal(address)) {

            throw new SymphonyIllegalArgumentException(R.string.addressArgument);
        }

        m_address = address;
        m_port = port;
        m_userName = username;
        m_password = pw;
        m_lastStatusCode = HttpStatus.SC_OK;
        m_useHttps = true;
        m_isRtspSupported = false;
        m_appName = appName;
        m_companyName = companyName;
    }

    /**
     * Returns true for null, an empty string or any character above 127; for example
     * "camera.local" passes, while "caméra" fails because 'é' is 233.
     */
    public static boolean IsIllegal(String address) {
        boolean isAllAscii = true;
        if (null == address || address.length() == 0) {

            return true;
        }

        // Stops at the first non-ASCII character, since one is enough to reject the address.
        for (int i = 0; i < address.length(); i++) {
            char c = address.charAt(i);

            boolean isAscii = c <= 127;

            if (!isAscii) {
                isAllAscii = false;
                break;
            }
        }

        if (!isAllAscii) {

            return true;
        }
        return false;
    }

    private String getProtocol() {
        return m_useHttps ? "https://" : "http://";
    }

    private String getPort() {
        return ":" + m_port;
    }

    private String getUserName() {
        return m_userName;
    }

    private String getPassword() {
        return m_password;
    }

    @Override
    public String getAddress() {
        return m_address;
    }

    @Override
    public int getLastStatus() {
        return m_lastStatusCode;
    }

    @Override
    public IServerInformation getServerInformation() {
        return m_serverInformation;
    }

    /**
     * Builds "user:password", with the user part already Base64-encoded in the default mode (admin
     * becomes YWRtaW4=, giving "YWRtaW4=:pw"), then Base64-encodes the whole string into a Basic
     * header. It returns false only if UTF-8 encoding fails, and doHttpAction turns that into a
     * 403.
     */
    private boolean addAuthentication(HttpRequestBase request, EncodingMode authenticationEncodingMode) {
        try {
            String userName = getUserName();
            if (EncodingMode.ENCODE_USER_NAME_BASE64.equals(authenticationEncodingMode)) {

                // Encode our user name in Base 64
                userName = Base64.encodeToString(getUserName().getBytes("UTF-8"), Base64.NO_WRAP);
            }

            String credentials = userName + ":" + getPassword();

            String base64encodedCredentials = Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP);

            // setHeader replaces any earlier value, so a request that is retried still carries a
            // single Authorization header.
            request.setHeader("Authorization", "Basic " + base64encodedCredentials);
            return true;
        }
        catch (UnsupportedEncodingException uee) {
            Log.e("Symphony",
                    "MobileServerProxy::addAuthentication() - Error encoding username/password to UTF-8.\r\n" + uee.toString());
        }
        return false;
    }

    /**
     * Builds a client with SymphonySSLSocketFactory over a key store that load(null, null) leaves
     * empty, with HTTP/1.1, UTF-8, this app's user agent and the configured timeout. Only "https"
     * on m_port is registered.
     */
    private HttpClient getHTTPSClient(boolean useRoutePlanner) {
        DefaultHttpClient client;
        SchemeRegistry registry;

        registry = new SchemeRegistry();
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            SSLSocketFactory sslsf = new SymphonySSLSocketFactory(trustStore);
            sslsf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

            int timeout = SettingsManager.getSettingsManager().getServerTimeout();

            // The setting is in seconds and the parameters want milliseconds, so 30 becomes 30000;
            // the same value bounds both the connect and the read.
            timeout *= 1000;

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            HttpProtocolParams.setUserAgent(params, getUserAgent());
            HttpConnectionParams.setConnectionTimeout(params, timeout);
            HttpConnectionParams.setSoTimeout(params, timeout);

            registry.register(new Scheme("https", sslsf, m_port));
            ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);
            client = new DefaultHttpClient(ccm, params);
        }
        catch (Exception e) {
            Log.e("Symphony", "MobileServerProxy::getHTTPSClient() - Client exception - " + e.toString());
            client = new DefaultHttpClient();
        }

        // Requested only when doHttpAction retries after an IllegalStateException; the planner
        // resolves routes through the same registry.
        if (useRoutePlanner) {
            DefaultHttpRoutePlanner routePlanner = new DefaultHttpRoutePlanner(registry);
            client.setRoutePlanner(routePlanner);
        }
        return client;
    }

    /**
     * Same setup as getHTTPSClient but with plain sockets, and only the "http" scheme on m_port is
     * registered.
     */
    private HttpClient getHTTPClient(boolean useRoutePlanner) {
        DefaultHttpClient client;
        SchemeRegistry registry;

        registry = new SchemeRegistry();
        try {
            int timeout = SettingsManager.getSettingsManager().getServerTimeout();
            timeout *= 1000;

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            HttpProtocolParams.setUserAgent(params, getUserAgent());
            HttpConnectionParams.setConnectionTimeout(params, timeout);
            HttpConnectionParams.setSoTimeout(params, timeout);

            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), m_port));
            ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);

            client = new DefaultHttpClient(ccm, params);
        }
        catch (Exception e) {
            Log.e("Symphony", "MobileServerProxy::getHTTPClient() - Client exception - " + e.toString());
            client = new DefaultHttpClient();
        }
        if (useRoutePlanner) {
            DefaultHttpRoutePlanner routePlanner = new DefaultHttpRoutePlanner(registry);
            client.setRoutePlanner(routePlanner);
        }
        return client;
    }

    /**
     * Returns the installed package's versionName, or "1.0" if the package lookup fails.
     */
    private String getClientVersion() {
        String version = "1.0";
        try {
            Application app = (Application) SymphonyApplication.getInstance();
            PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            version = pi.versionName;
        }
        catch (NameNotFoundException e) {
            Log.e("Symphony", e.getMessage());
        }

        return version;
    }

    /**
     * Returns versionCode as a decimal string, or "1.0" if the lookup fails.
     */
    private String getClientVersionCode() {
        String version = "1.0";
        try {
            Application app = (Application) SymphonyApplication.getInstance();
            PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            version = Integer.toString(pi.versionCode);
        }
        catch (NameNotFoundException e) {
            Log.e("Symphony", e.getMessage());
        }

        return version;
    }

    /**
     * For an en_US device this gives something like "App/2.1 (Maker Model; Android 4.4; USA_eng)
     * API/2 Mobile/21", because getISO3Country and getISO3Language return three-letter codes.
     */
    private String getUserAgent() {
        int apiVersion = 2;

        Locale currentLocale = Locale.getDefault();
        return String.format("%s/%s (%s %s; Android %s; %s_%s) API/%d Mobile/%s",
                m_appName,
                getClientVersion(),
                android.os.Build.MANUFACTURER,
                android.os.Build.MODEL,
                android.os.Build.VERSION.RELEASE,
                currentLocale.getISO3Country(),
                currentLocale.getISO3Language(),
                apiVersion,
                getClientVersionCode());
    }

    @Override
    public boolean isRtspSupported() {
        return m_isRtspSupported;
    }

    /**
     * Sends one request and returns the response, or null when the URI has no host, credentials
     * cannot be added or execution throws. On success the status is stored in m_lastStatusCode; on
     * a throw the cached client is dropped so the next call builds a new one.
     */
    private HttpResponse doHttpAction(HttpRequestBase request, boolean useRoutePlanner) {
        HttpResponse response;
        HttpClient client;

        if (request == null || request.getURI() == null || request.getURI().getHost() == null) {
            return null;
        }
        HttpContext localContext = new BasicHttpContext();
        // A cached client keeps the scheme and port it was built with, so a change of protocol
        // takes effect only after resetConnection.
        client = m_activeClient;

        if (client == null) {
            if (m_useHttps) {
                client = getHTTPSClient(useRoutePlanner);
            }
            else {
                client = getHTTPClient(useRoutePlanner);
            }
            m_activeClient = client;
        }

        // If we could not add authentication information to the request, set
        // the status code of this proxy to 403 Forbidden
        if (!addAuthentication(request, m_authenticationEncodingMode)) {
            m_lastStatusCode = HttpStatus.SC_FORBIDDEN;
            return null;
        }

        Log.d("Symphony", "MobileServerProxy::doHttpAction() - Sending Request: " + request.getURI().toString());
        try {
            // Kept only around execute, so abort reaches nothing once the response is back or
            // after a throw.
            m_activeRequest = request;
            response = client.execute(request, localContext);
            m_activeRequest = null;
            // Callers read the status through getLastStatus rather than from the returned
            // response.
            getStatusCode(response);
        }
        catch (ClientProtocolException e) {
            m_activeClient = null;
            Log.e("Symphony", "MobileServerProxy::doHttpAction() - Client protocol exception - " + e.toString());
            m_lastStatusCode = SymphonyConstants.HTTP_UNKNOWN;
            m_activeRequest = null;
            return null;
        }
        catch (ConnectTimeoutException cte) {
            m_activeClient = null;
            Log.e("Symphony", "MobileServerProxy::doHttpAction() - Timeout exception - " + cte.toString());
            m_lastStatusCode = SymphonyConstants.HTTP_TIMEOUT;
            m_activeRequest = null;
            return null;
        }
        catch (IOException e) {
            m_activeClient = null;
            Log.e("Symphony", "MobileServerProxy::doHttpAction() - IO exception - " + e.toString());
            m_lastStatusCode = SymphonyConstants.HTTP_UNKNOWN;
            m_activeRequest = null;
            return null;
        }
        catch (IllegalStateException e) {
            m_activeClient = null;
            if (!useRoutePlanner) {
                return doHttpAction(request, true);
            }
            else {
                Log.e("Symphony", "MobileServerProxy::doHttpAction() - Illegal state exception - " + e.toString());
                m_lastStatusCode = SymphonyConstants.HTTP_UNKNOWN;
                m_activeRequest = null;
                return null;
            }
        }

        return response;
    }

    @Override
    public void abort() {
        // Has an effect only while a request is executing; any error from the abort is logged, not
        // thrown.
        try {
            if (m_activeRequest != null)
            {
                m_activeRequest.abort();
                Log.d("Symphony", "MobileServerProxy::abort() - Connection aborted.");
            }
        } catch (Exception e) {
            Log.e("Symphony", "MobileServerProxy::abort() - Error aborting connection: " + e.toString());
        }
    }

    /**
     * Sends content as a UTF-8 body, labelled as JSON only when isJson is set, on a fresh client.
     * A null return from an encoding failure leaves m_lastStatusCode unchanged, which is why
     * callers test for null first.
     */
    private HttpResponse doPutInternal(String uri, String content, boolean isJson) {
        HttpPut request = new HttpPut(getProtocol() + m_address + getPort() + uri);
        if (isJson) {
            request.setHeader("content-type", "application/json");
        }
        try {
            request.setEntity(new StringEntity(content, "UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            Log.e("Symphony", "MobileServerProxy::doPutInternal() - Encoding exception - " + e.toString());
            return null;
        }
        resetConnection();
        return doHttpAction(request, false);
    }

    /**
     * Same as doPutInternal but with POST.
     */
    private HttpResponse doPostInternal(String uri, String content, boolean isJson) {
        HttpPost request = new HttpPost(getProtocol() + m_address + getPort() + uri);
        if (isJson) {
            request.setHeader("content-type", "application/json");
        }
        try {
            request.setEntity(new StringEntity(content, "UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            Log.e("Symphony", "MobileServerProxy::doPostInternal() - Encoding exception - " + e.toString());
            return null;
        }

        resetConnection();
        return doHttpAction(request, false);
    }

    /**
     * If-None-Match is sent only for a non-empty etag; unlike the one-argument GET, this one keeps
     * the cached client.
     */
    private HttpResponse doImageRequestInternal(String uri, String etag) {
        ArrayList<Header> h = new ArrayList<Header>();
        h.add(new BasicHeader("Accept", "image/*"));
        if (etag != null && etag.length() > 0) {
            h.add(new BasicHeader("If-None-Match", etag));
        }
        return doRequestInternal(uri, h);
    }

    /**
     * Drops the cached client first, so every plain GET, including the handshake, runs on a client
     * built for the current protocol.
     */
    private HttpResponse doRequestInternal(String uri) {
        resetConnection();
        return doRequestInternal(uri, new ArrayList<Header>());
    }

    /**
     * URL is protocol, address, port and the given path joined as they are, so uri must start with
     * "/".
     */
    private HttpResponse doRequestInternal(String uri, ArrayList<Header> headers) {
        HttpGet request = new HttpGet(getProtocol() + m_address + getPort() + uri);
        for (Header h : headers) {
            request.addHeader(h);
        }
        return doHttpAction(request, false);
    }

    /**
     * Besides returning the code, it stores it in m_lastStatusCode, and doHttpAction relies on
     * that side effect.
     */
    private int getStatusCode(HttpResponse response) {
        int statusCode;
        StatusLine status = response.getStatusLine();
        statusCode = status.getStatusCode();
        m_lastStatusCode = statusCode;
        Log.d("Symphony", "MobileServerProxy::getStatusCode() - Status Code: " + m_lastStatusCode);
        return statusCode;

    }

    /**
     * Reads the whole body into a String; it returns null and logs when parsing or I/O fails.
     */
    private String getResultAsString(HttpResponse response) {
        String jsonResponse = null;
        HttpEntity entity = response.getEntity();
        try {
            jsonResponse = EntityUtils.toString(entity);
        }
        catch (ParseException e) {
            Log.e("Symphony", "MobileServerProxy::getResultAsString() - Parse exception - " + e.toString());
        }
        catch (IOException e) {
            Log.e("Symphony", "MobileServerProxy::getResultAsString() - IO exception - " + e.toString());
        }
        return jsonResponse;
    }

    /**
     * Returns the open body stream for the caller to read and close, or null when there is no
     * entity or it cannot be opened.
     */
    private InputStream getResultAsInputStream(HttpResponse response) {
        InputStream is = null;
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            try {
                is = entity.getContent();
            }
            catch (IllegalStateException e) {
                Log.e("Symphony", "MobileServerProxy::getResultAsInputStream() - Response is in an illegal state - " + e.toString());
            }
            catch (IOException e) {
                Log.e("Symphony", "MobileServerProxy::getResultAsInputStream() - Cannot decode response - " + e.toString());
            }
        }
        return is;
    }

    /**
     * Tries HTTPS first and falls back to HTTP only when the server was not reached; a 401 or 403
     * over HTTPS counts as reached, so no HTTP attempt follows. After a cancel it returns false
     * before the stored server information is touched; otherwise that field is replaced, even with
     * null. The protocol of the last handshake stays in force for later requests.
     */
    @Override
    public boolean authenticate(ICancelledTaskHandler handler, EncodingMode authenticationEncodingMode) {
        // Try the authentication handshake using HTTPS
        HandshakeStatus handshakeStatus = performAuthenticationHandshake(true, authenticationEncodingMode);

        if (handler.isCancelled()) {
            // we aborted cancel everything
            return false;
        }

        if (!handshakeStatus.ConnectionEstablished) {
            // if we could not establish a connection, try again over changing
            // protocols to HTTP
            handshakeStatus = performAuthenticationHandshake(false, authenticationEncodingMode);
        }

        if (handler.isCancelled()) {
            // we aborted cancel everything
            return false;
        }

        this.m_serverInformation = handshakeStatus.ServerInformation;

        return handshakeStatus.isAuthenticated();
    }

    @Override
    public void updateCapabilities() {
        m_isRtspSupported = getIsRtspSupported();
    }

    /**
     * Sets the protocol and encoding that every later request uses, then GETs "/". A 200 reply is
     * parsed into server information; a 401 or 403 means reached but not authorized; any other
     * status or a failed request means not reached.
     */
    private HandshakeStatus performAuthenticationHandshake(boolean useHttps, EncodingMode authenticationEncodingMode) {
        HandshakeStatus handshakeStatus = new HandshakeStatus();

        // Select the protocol and user name encoding used for the handshake
        m_useHttps = useHttps;
        m_authenticationEncodingMode = authenticationEncodingMode;

        HttpResponse response = doRequestInternal("/");

        if (response != null) {
            int status = getLastStatus();
            if (status == HttpStatus.SC_OK) {
                // The connection worked. This means that we could reach the
                // server
                handshakeStatus.ConnectionEstablished = true;

                String jsonResponse = getResultAsString(response);

                try {
                    // If parsing throws, ServerInformation stays null while ConnectionEstablished
                    // stays true, so the result is reached but not authenticated, and authenticate
                    // does not try HTTP.
                    handshakeStatus.ServerInformation = new ServerInformationParser().parse(jsonResponse);

                    String serverAgent = handshakeStatus.ServerInformation.getServerAgent();
                    // Case-insensitive substring test: an app name of "Viewer" matches a server
                    // agent of "viewer-server 3".
                    boolean isNotMatchingClient = !(serverAgent.toLowerCase().contains(m_appName.toLowerCase()));
                    // Make sure it's a server that understands this user agent
                    // and that it's a version Compatible
                    if (handshakeStatus.ServerInformation.getApiVersion() < SymphonyConstants.MIN_SUPPORTED_VER || isNotMatchingClient) {
                        // this is not our app
                        handshakeStatus.ConnectionEstablished = false;
                        handshakeStatus.ServerInformation = null;
                        // Replaces the 200 so that callers can tell a version or client mismatch
                        // apart from other failures; with ConnectionEstablished false,
                        // authenticate then retries over HTTP.
                        m_lastStatusCode = SymphonyConstants.HTTP_BAD_VERSION;
                    }
                }
                catch (java.text.ParseException pe) {
                }
            }
            else if (status == HttpStatus.SC_UNAUTHORIZED || status == HttpStatus.SC_FORBIDDEN) {
                // The connection worked. This means that we could reach the
                // server but we could not get access to the resource
                handshakeStatus.ConnectionEstablished = true;
            }
        }

        return handshakeStatus;
    }

    @Override
    public InputStream getCameraList() {
        InputStream data = null;
        HttpResponse response;

        String uri = getCamerasUri();

        response = uri == null ? null : doRequestInternal(uri);

        if (response != null) {
            if (getLastStatus() == HttpStatus.SC_OK) {
                data = getResultAsInputStream(response);
                if (data != null) {
                    Log.d("Symphony", "MobileServerProxy::getCameraList() - Valid Response Data. ");
                }
            }
        }
        return data;
    }

    private String getCamerasUri() {
        return (m_serverInformation != null) ? m_serverInformation.getCamerasPath() : null;
    }

    @Override
    public InputStream getDioList() {
        InputStream data = null;
        HttpResponse response;

        String uri = getDioUri();

        response = uri == null ? null : doRequestInternal(uri);

        if (response != null) {
            if (getLastStatus() == HttpStatus.SC_OK) {
                data = getResultAsInputStream(response);
                if (data != null) {
                    Log.d("Symphony", "MobileServerProxy::getDioList() - Valid Response Data. ");
                }
            }
        }
        return data;
    }

    private String getRuleUri() {
        return m_serverInformation != null ? m_serverInformation.getRulesPath() : null;
    }

    @Override
    public InputStream getRuleList() {
        InputStream data = null;
        HttpResponse response;

        String uri = getRuleUri();

        response = uri == null ? null : doRequestInternal(uri);

        if (response != null && getLastStatus() == HttpStatus.SC_OK) {
                data = getResultAsInputStream(response);
                if (data != null) {
                    Log.d("Symphony", "MobileServerProxy::getRuleList() - Valid Response Data. ");
                }
        }
        return data;
    }

    private String getDioUri() {
        return (m_serverInformation != null) ? m_serverInformation.getDioPath() : null;
    }

    @Override
    public InputStream getPTZPresets(String uri) {
        InputStream data = null;
        HttpResponse response;

        response = doRequestInternal(uri);

        if (response != null && getLastStatus() == HttpStatus.SC_OK) {
            data = getResultAsInputStream(response);
        }
        return data;
    }

    @Override
    public ImageResponse getImage(String uri, String etag) {
        InputStream data;
        ImageResponse image = null;
        HttpResponse response;

        response = doImageRequestInternal(uri, etag);
        if (response != null && getLastStatus() == HttpStatus.SC_OK) {
            try {
                data = getResultAsInputStream(response);
                String valEtag = "";
                if ((response.getFirstHeader("ETag") != null)) {
                    valEtag = response.getFirstHeader("ETag").getValue();
                }
                image = new ImageResponse(data, valEtag);
            }
            catch (Exception ex) {
                Log.e("Symphony", "MobileServerProxy::getImage() - Error creating valid image response");
            }
        }
        return image;
    }

    @Override
    public String getVideoProxyUrl(String url)
    {
        if (url == null || url.length() == 0)
            throw new IllegalArgumentException("url cannot be null or empty");

        int port = getLocalPort();

        m_videoUrls.add(url);
        String encodedUrl = url;
        try
        {
            encodedUrl = URLEncoder.encode(url, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // If encoding fails, the raw url goes into the query unchanged.
            e.printStackTrace();
        }

        return String.format("http://localhost:%d/?Video=%s", port, encodedUrl);
    }

    @Override
    public InputStream getAlarmList(IHistoricalSource source, Instant since) {
        InputStream data = null;
        HttpResponse response;
        String uri = getAlarmsUri();
        if (uri == null) {
            return null;
        }
        else if (source != null){
            uri = uri + "/" + source.getUrlPartDate();
        }

        if (since != null) {
            String dateSince = JSONConverter.dateTimeToString(since);
            // Encoding keeps characters of the timestamp such as ':' and '+' intact in the query
            // (as %3A and %2B).
            dateSince = URLEncoder.encode(dateSince);
            uri = uri + "?since=" + dateSince;
        }

        response = doRequestInternal(uri);

        if (response != null) {
            if (getLastStatus() == HttpStatus.SC_OK) {
                data = getResultAsInputStream(response);
                if (data != null) {
                    Log.d("Symphony", "MobileServerProxy::getAlarmList() - Valid Response Data");
                }
            }
        }
        return data;
    }

    private String getAlarmsUri() {
        return (m_serverInformation != null) ? m_serverInformation.getAlarmsPath() : null;
    }

    @Override
    public int getApiVersion() {
        // Falls back to 5 while no server information is held.
        return m_serverInformation != null ? m_serverInformation.getApiVersion() : 5;
    }

    @Override
    public String getAlarmDetails(String uri) {
        String jsonData = null;
        HttpResponse response = doRequestInternal(uri);
        if (response != null) {
            if (getLastStatus() == HttpStatus.SC_OK) {
                jsonData = getResultAsString(response);
                if (jsonData != null) {
                    Log.d("Symphony", "MobileServerProxy::getAlarmDetails() - Response Data: " + jsonData);
                }
            }
        }
        return jsonData;
    }

    @Override
    public boolean doPTZAction(String uri, String content) {
        HttpResponse response = doPostInternal(uri, content, true);
        return response != null && getLastStatus() == HttpStatus.SC_ACCEPTED;
    }

    @Override
    public boolean doPTZPresetAction(String uri, String content) {
        HttpResponse response = doPutInternal(uri, content, true);
        return response != null && getLastStatus() == HttpStatus.SC_ACCEPTED;
    }

    @Override
    public boolean saveAlarmComment(String uri, String content) {
        HttpResponse response = doPutInternal(uri, content, false);
        return response != null && getLastStatus() == HttpStatus.SC_ACCEPTED;
    }

    @Override
    public boolean saveDio(final String id, boolean activate) {
        final String changeUri = id + (activate ? "/activate" : "/deactivate");

        final HttpResponse response = doPostInternal(changeUri, "", false);
        return response != null && getLastStatus() == HttpStatus.SC_ACCEPTED;
    }

    @Override
    public boolean saveRule(final String id, boolean activate) {
        // empty post body to put in the route
        final String changeUri = id + (activate ? "/activate" : "/deactivate");

        final HttpResponse response = doPostInternal(changeUri, "", false);
        return response != null && getLastStatus() == HttpStatus.SC_ACCEPTED;
    }

    @Override
    public boolean saveAlarmAck(String uri, String content) {
        HttpResponse response = doPutInternal(uri, content, true);
        return response != null && getLastStatus() == HttpStatus.SC_ACCEPTED;
    }

    @Override
    public VideoHttpResponse serve(String uri, String method, Properties header, Properties params, Properties files) {
        VideoHttpResponse vhResponse;
        // Video Request
        if (uri.equals("/") && params.size() == 1 && m_videoUrls.contains(params.getProperty("Video"))) {
            HttpResponse response = null; 
            try {
                // The value is URL-decoded before it is sent as the remote path.
                final String url = URLDecoder.decode(params.getProperty("Video"), "utf-8");
                // This goes through the same status field and cached client as the API calls, and
                // it drops that client before each fetch.
                response = doRequestInternal(url);
            } catch (UnsupportedEncodingException e) {
                Log.d("Symphony", "MobileServerProxy::serve() - Bad Video URL:" + uri + " -->" + e.toString());
            }
            if (response != null && getLastStatus() == HttpStatus.SC_OK) {
                InputStream data = getResultAsInputStream(response);
                if (data != null) {
                    Log.d("Symphony", "MobileServerProxy::serve() - Valid Video Stream Response Data. ");
                    vhResponse = new VideoHttpResponse("200 OK", "video/mp2t", data);
                }
                else {
                    Log.d("Symphony", "MobileServerProxy::serve() - Bad Video Stream Response Data. ");
                    vhResponse = new VideoHttpResponse();
                }
            }
            else {
                vhResponse = new VideoHttpResponse();
            }
        }
        else {
            vhResponse = new VideoHttpResponse("403 Forbidden", "text/plain", "");
        }
        return vhResponse;
    }

    @Override
    public void disconnect() {
        Log.d("Symphony", "MobileServerProxy::disconnect() - Stopping local video server.");
        stop();
    }

    @Override
    public void resetConnection() {
        // this will force a new connection to be obtained
        m_activeClient = null;
    }

    /**
     * True only when a 200 body equals "true" ignoring case, so "TRUE" counts and "1" does not; a
     * failed request or any other status gives false.
     */
    private boolean getIsRtspSupported()
    {
        boolean supported = false;
        String uri = "/isSupported/rtsp";

        HttpResponse response = uri == null ? null : doRequestInternal(uri);

        if (response != null) {
            if (getLastStatus() == HttpStatus.SC_OK) {
                String jsonResponse = getResultAsString(response);

                if( null != jsonResponse && jsonResponse.length() != 0 )
                {
                    supported = jsonResponse.equalsIgnoreCase("true");
                }
            }
        }

        return supported;
    }

    /**
     * Keeps two outcomes apart: whether the server was reached, which decides the HTTP fallback,
     * and whether it was accepted.
     */
    private class HandshakeStatus {
        public boolean ConnectionEstablished = false;

        public IServerInformation ServerInformation = null;

        /**
         * Authentication is judged only by whether compatible server information was parsed.
         */
        public boolean isAuthenticated() {
            return this.ServerInformation != null;
        }
    }
}
