// Stands in for the cloud stream client's server struct (com.hik.CASClient.ST_SERVER_INFO).
package com.hik.CASClient;

public class ST_SERVER_INFO {
	public String szServerIP;
	public int nServerPort;
}
