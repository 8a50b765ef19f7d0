package com.renratia.mobile.symphony.model.impl;

import com.renratia.mobile.symphony.SymphonyConstants;
import com.renratia.mobile.symphony.model.IServerConnection;

/**
 * This class encapsulates the everything required to access a Symphony server (i.e. hostname,
 * ip address, user name and password credentials).
 */
public class ServerConnection implements IServerConnection
{
	/** Use for quick reference as to whether this connection is the default Symphony server. */
	private boolean m_default = false;

	/** Use for the user name when logging into the associated Symphony server. */
	private String m_userName = "";

	/** Use for the password when logging into the associated Symphony server. */
	private String m_password = "";

	/** The server's identifier that is used to identify uniquely a stored instance (connection). */
	private int m_id = -1;

	/**
	 * Marks this <code>IServerConnection</code> as <i>new</i>. Only the
	 * full constructor clears this flag.
	 */
	private boolean m_isNew = true;

	/** Cached host name of the associated Symphony server. */
	private String m_cachedHostName = "";

	/** Use to uniquely identify server. */
	private String m_serverAddress = "";

	/** Port to access. */
	private int m_serverPort = SymphonyConstants.SERVER_DEFAULT_PORT;

	/** Server's user defined description. */
	private String m_description = "";

	/**
	 * Default constructor.
	 */
	public ServerConnection()
	{
	}

	/**
	 * Constructor for an existing <code>ServerConnection</code>.
	 * 
	 * @param id <code>int</code> representation of this <code>ServerConnection</code>'s
	 * unique identifier.
	 * @param address <code>String</code> representation of the Internet address to use
	 * to connect to this <code>ServerConnection</code>.
	 * @param port <code>int</code> representation of the port to use to access this 
	 * <code>ServerConnection</code>.
	 * @param description <code>String</code> representation of this <code>ServerConnection</code>'s
	 * description.
	 * @param userName <code>String</code> representation of the user name to use when logging in to the
	 * server.
	 * @param password <code>String</code> representation of the password to use when logging into the
	 * server.
	 * @param isDefault <code>boolean</code> representing whether or not this <code>ServerConnection</code>
	 * is the default or <b>false</b> otherwise.
	 */
	public ServerConnection(final int id,
							final String address,
							final int port,
							final String description,
							final String userName,
							final String password,
							final boolean isDefault)
	{
		// Only this constructor marks the connection as stored. The no-argument constructor leaves
		// it new, with id -1 and port 8433.
		super();
		m_serverAddress = address;
		m_serverPort = port;
		m_description = description;
		m_id = id;
		m_userName = userName;
		m_password = password;
		m_default = isDefault;
		m_isNew = false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getServerAddress()
	{
		return m_serverAddress;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getServerPort()
	{
		return m_serverPort;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getServerDescription()
	{
		return m_description;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUserName()
	{
		return m_userName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPassword()
	{
		return m_password;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean useDescription()
	{
		// A null description and an empty description both mean the description is not used.
		return ((m_description != null) && (m_description.length() != 0));
	}

	@Override
	public boolean isDefault()
	{
		return m_default;
	}

	@Override
	public int getServerId()
	{
		return m_id;
	}
	
	/**
	 * The setters store values as given, with no checks, and never touch the id or the new flag.
	 */
	@Override
	public void setUserName(final String userName)
	{
		m_userName = userName;
	}

	@Override
	public void setPassword(final String password)
	{
		m_password = password;
	}

	@Override
	public boolean isNew()
	{
		return m_isNew;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setDefault(final boolean
							isDefault)
	{
		m_default = isDefault;
	}
	
	@Override
	public void setServerAddress(final String address)
	{
		m_serverAddress = address;
	}

	@Override
	public void setServerPort(final int port)
	{
		m_serverPort = port;
	}

	@Override
	public void setServerDescription(final String description)
	{
		m_description = description;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getCachedHostName()
	{
		return m_cachedHostName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setCachedHostName(final String hostName)
	{
		m_cachedHostName = hostName;
	}

	@Override
	public boolean equals(Object other)
	{
		boolean equal = false;
		
		if (other == null)
		{
			return false;
		}
		
		if (other instanceof IServerConnection == false)
		{
			return false;
		}
		
		IServerConnection connection = (IServerConnection)other;
		
		// Connections with the same id are equal whatever their other fields hold. The default id
		// is -1, so two connections from the no-argument constructor always compare equal.
		if (getServerId() == connection.getServerId())
		{
			equal = true;
		}
		else
		{
			// Reached only when the ids differ. The password is not compared. This side's address,
			// description and user name must be non-null here, or the call throws
			// NullPointerException.
			equal = getServerAddress().equals(connection.getServerAddress())
				&& getServerPort() == connection.getServerPort()
				&& getServerDescription().equals(connection.getServerDescription())
				&& getUserName().equals(connection.getUserName());
		}
		
		return equal;
	}

	/**
	 * Connections are equal when only their ids match or when only their address, port,
	 * description and user name match, so no field can feed the hash: all connections share one.
	 */
	@Override
	public int hashCode()
	{
		return 0;
	}
}
