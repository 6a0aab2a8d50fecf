// Stands in for the cloud stream client's stream request struct (com.hik.CASClient.ST_STREAM_INFO).
package com.hik.CASClient;

public class ST_STREAM_INFO {
	public int iChannel, iStreamType, iDevCmdPort, iDevStreamPort, enEncryptType, iServerPort;
	public String szClientSession, szDevIP, szDevSerial, szPermanetkey, szKey, szOperationCode, szServerIP;
}
