package com.renratia.mobile.symphony.locator;

/**
 * @brief Represent informations broadcasted on the network used to specify a MobileBridge installation.
 */
public class LocatorInfo
{
    public String Model;
    public String Serial;
    public String HostName;
    public String ServerName;
    public String Version;
    public String FarmID;
    public String IP;
    
    public LocatorInfo() { }

    /**
     * @brief Constructor with the server information serialized in a string and the ip.
     * @param raw 
     * The string containing the tab-separated server fields.
     * @param ip 
     * The server ip.
     */
    public LocatorInfo(String raw, String ip)
    {
        // Tab-separated fields in fixed order: Model, Serial, HostName, ServerName, Version,
        // FarmID. Missing ones become "", extras are ignored. e.g. "A\tB" sets Model "A", Serial
        // "B".
        String[] locatorItems = raw.split("\\t");
        
        Model       = extractField(locatorItems, 0); // TODO: Add to UI
        Serial      = extractField(locatorItems, 1); // TODO: Add to UI
        HostName    = extractField(locatorItems, 2); // TODO: Add to UI
        ServerName      = extractField(locatorItems, 3);
        Version     = extractField(locatorItems, 4); // TODO: Add to UI
        FarmID      = extractField(locatorItems, 5); // TODO: Add to UI
        IP = ip;
    }
    
    /**
     * Index follows the parse order, with 6 for IP. Any other index returns "".
     */
    public String getField(int field)
	{
		switch (field)
		{
			case 0:
				return Model;
				
			case 1:
				return Serial;
				
    		case 2:
    			return HostName;
    			
    		case 3:
    			return ServerName;
    			
    		case 4:
    			return Version;
    			
    		case 5:
    			return FarmID;
    			
    		case 6:
    			return IP;
    			
    		default:
    			return "";
		}
	}
    
    String extractField(String[] items, int index)
    {
        if (index < items.length)
        {
            return items[index];   
        }
        
        return "";
    }
}
