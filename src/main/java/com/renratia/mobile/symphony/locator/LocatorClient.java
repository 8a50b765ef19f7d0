package com.renratia.mobile.symphony.locator;

import android.content.Context;
import android.util.Log;

import com.renratia.mobile.symphony.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * @brief Helper class used to retrieve Mobile locators on the network.
 */
public class LocatorClient
{
    /**
     * Named string constant for the broadcast thread; only the name is shown here.
     */
    static String UDP_BROADCAST = "UDPBroadcast"; // TODO: Refactor

    /**
     * Set by the first getInstance call and returned unchanged by every later call.
     */
    static LocatorClient _instance = null;

    DatagramSocket socket;

    /**
     * Guarded by synchronizing on the list itself. It holds at most one entry per responding IP
     * string.
     */
    List<LocatorInfo> _located = new Vector<LocatorInfo>();
    ILocatorClientListener _listener;

    Context _context;

    Thread UDPBroadcastThread;

    String _locateMessage = null;

    /**
     * Locate datagrams are sent to MB_IDENTIFIERPORT, and the local socket binds MB_LOCATORPORT to
     * receive the replies.
     */
    public final int MB_IDENTIFIERPORT = 32325;
    public final int MB_LOCATORPORT = 32324;
    public final String LOCATEMSG_MB = "MobileBridge Locate";

    /**
     * @brief Build the locate message to send.
     * @return The find message use to find MobileBridge.
     */
    private String getLocateMessage()
    {
        // Built once and cached, so later changes to the vendor_type resource are not picked up.
        if (_locateMessage != null)
        {
            return _locateMessage;
        }

        String vendorType = _context.getResources().getString(R.string.vendor_type);

        // Vendor types passing this check send the bare message. Any other is prefixed with a
        // space, e.g. "X" sends "X MobileBridge Locate".
        if (vendorType.startsWith("Aime") && vendorType.endsWith("etis"))
        {
            _locateMessage = LOCATEMSG_MB;
        }
        else
        {
            _locateMessage = vendorType + " " + LOCATEMSG_MB;
        }

        return _locateMessage;
    }
    
    /**
     * @brief Constructor. This will start a broadcast every 10 seconds
     * to the network with the magic string to find mobile bridge.
     * @param context The context object
     */
    public LocatorClient(Context context)
    {
        _context = context;

        // A SocketException restarts the loop, so broadcast() runs again with a fresh socket one
        // second later. Any other exception, including the interruption by stopListen, is logged
        // and ends the thread.
        UDPBroadcastThread = new Thread(new Runnable()
        {
            public void run()
            {
                while (true)
                {
                    try
                    {
                        while (true)
                        {
                            Thread.sleep(1000);
                            broadcast();
                        }
                    }
                    catch (SocketException se)
                    {
                        // Socket failure: start over with a new socket
                    }
                    catch (Exception ie)
                    {
                        Log.e("Symphony", "UDP: " + ie.toString());
                        return;
                    }
                }
            }
        });

        UDPBroadcastThread.start();
    }

    /**
     * @brief Set a listener to notify new LocatorInfo found and return all previously
     * found LocatorInfo.
     * @param listener 
     * The listener that will get station found (LocatorInfo)
     * @return List of previously found LocatorInfo if any.
     */
    public List<LocatorInfo> setListener(ILocatorClientListener listener)
    {
        // Returns a copy, so callers can iterate it while the broadcast thread keeps adding.
        synchronized (_located)
        {
            _listener = listener;
            return new Vector<LocatorInfo>(_located);
        }
    }

    public int getNumberOfLocatedServers()
    {
        synchronized (_located)
        {
            return _located.size();
        }
        
    }

    /**
     * Sends the locate message, then collects replies until a receive times out or fails, and
     * repeats until stopListen interrupts the thread. The finally block closes the socket.
     */
    void broadcast() throws IOException
    {
        // Create the socket
        if (socket == null || socket.isClosed())
        {
            // Binds the fixed port MB_LOCATORPORT. Replies must be addressed to this port to be
            // seen.
            socket = new DatagramSocket(MB_LOCATORPORT);
        }

        try
        {
            // Build the locate message
            byte[] sendData = getLocateMessage().getBytes();

            // Send the message to the broadcast address of the first IPv4 interface
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, getBroadcastAddress(), MB_IDENTIFIERPORT);

            // Each receive waits at most 10000 ms. The timeout ends the reply loop, and the message is
            // sent again.
            socket.setSoTimeout(10000); // TODO: Move to preferences. timeout, in milliseconds

            while (!Thread.currentThread().isInterrupted())
            {
                // Do the broadcast
                socket.send(sendPacket);

                // Wait for responses until timeout, then broadcast again
                while (true)
                {
                    try
                    {
                        // A new 1024-byte buffer per reply. Longer datagrams are truncated.
                        byte[] buffer = new byte[1024]; // TODO: Move to a constant
                        DatagramPacket receivePacket = new DatagramPacket(buffer, buffer.length);
                        
                        // Wait here until timeout
                        socket.receive(receivePacket); // The receive() function will catch a timeout and throw a SocketTimeoutException upon this
        
                        // Add information to the list
                        String serverIP = receivePacket.getAddress().getHostAddress();
                        // getData() returns the whole buffer, not just getLength() bytes. trim()
                        // strips the zero bytes left in the unused tail. The default charset is
                        // used.
                        String deviceInfo = (new String(receivePacket.getData())).trim();
                        LocatorInfo info = new LocatorInfo(deviceInfo, serverIP);
                        
                        // Duplicates are detected by IP string only. A later reply from a known IP
                        // is logged but not added or notified again, even if its fields changed.
                        boolean add = true;
                        
                        synchronized (_located)
                        {
                            for (LocatorInfo item : _located)
                            {
                                if (item.IP.compareTo(serverIP) == 0)
                                {
                                    add = false;
                                    break;
                                }
                            }
                        }
                        
                        if (add == true)
                        {
                            synchronized (_located)
                            {
                                _located.add(info);
                
                                // Notify!
                                if (_listener != null)
                                {
                                    // Runs on the broadcast thread, inside the list lock, so a
                                    // listener set meanwhile gets the entry once; listeners must
                                    // hand UI work to the main thread.
                                    _listener.notifyNewItemAdd(info);
                                }
                            }
                        }
                        
                        Log.i("Symphony", "UDP: Got UDP broadcast from " + serverIP + ", message: " + deviceInfo);
                    }
                    catch (Exception e)
                    {
                        // Any receive failure, usually SocketTimeoutException, ends the inner loop
                        // so the message is sent again.
                        Log.i("Symphony", "err: " + e.getMessage());
                        break;
                    }
                }
            }
        }
        finally
        {
            socket.close();
        }
    }

    /**
     * @brief Singleton method to get the singleton object of the LocatorClient.
     * @param context 
     * Context to give the LocatorClient. Will be used if necessary.
     * @return The singleton instance of a LocatorClient.
     */
    public static LocatorClient getInstance(Context context)
    {
        // The context is used only on the first call. Later calls ignore it.
        if (_instance == null)
        {
            _instance = new LocatorClient(context);
        }

        return _instance;
    }
    
    /**
     * @brief Returns the broadcast address of the first non-loopback IPv4 interface.
     * @throws IOException 
     */
    public static InetAddress getBroadcastAddress() throws IOException
    {
        // Get broadcast address
        InterfaceAddress addr = getNetworkInterface(true);
        
        if (addr == null || addr.getBroadcast() == null)
        {
            throw new SocketException("No IPv4 broadcast address");
        }
        return addr.getBroadcast();
    }
    
    public void stopListen()
    {
    	UDPBroadcastThread.interrupt();
    	if (socket != null)
    	{
    		socket.close();
    	}
    }
    
    /**
     * @brief Return the current network interface used by the phone.
     * 
     * @param useIPv4
     */
    public static InterfaceAddress getNetworkInterface(boolean useIPv4)
    {
		try
		{
			// Returns the first non-loopback address of the requested family in enumeration order.
			// Finding none, or any error, yields null.
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			
			for (NetworkInterface intf : interfaces)
			{
					List<InterfaceAddress> addrs = intf.getInterfaceAddresses();
					
					for (InterfaceAddress addr : addrs)
					{
							InetAddress inetAddr = addr.getAddress();
							
							if (!inetAddr.isLoopbackAddress())
							{
									// Compares exact classes, so only exactly Inet4Address or
									// Inet6Address instances match.
									if (inetAddr.getClass() == Inet4Address.class && useIPv4)
									{
										return addr;
									}
									else if (inetAddr.getClass() == Inet6Address.class && !useIPv4)
									{
										return addr;
									}
							}
					}
			}
		}
		catch (Exception ex)
		{
		}
		
		return null;
    }
    
    /**
     * @brief Return a string representation of a human readable ip address.
     * @param useIPv4
     */
    public static String getIPAddress(boolean useIPv4)
    {
    	InterfaceAddress interfaceAddress = getNetworkInterface(useIPv4);
    	
        try
        {
            // Uppercased so IPv6 hex digits are consistent. A null interface throws here and ends
            // as an empty string.
            String sAddr = interfaceAddress.getAddress().getHostAddress().toUpperCase();
            boolean isIPv4Addr = InetAddressUtils.isIPv4Address(sAddr); 
            if (useIPv4)
            {
                if (isIPv4Addr)
                	return sAddr; 
            }
            else
            {
                if (!isIPv4Addr)
                {
                    // e.g. "FE80::1%WLAN0" becomes "FE80::1". The zone is uppercased too.
                    int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                    return delim<0 ? sAddr : sAddr.substring(0, delim);
                }
            }
        }
        catch (Exception ex) { } // for now eat exceptions

        // An empty string means no address of the requested family was found, or reading it
        // failed.
        return "";
    }
}
