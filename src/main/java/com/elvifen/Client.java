/*
 * Holds a TCP connection to a line-based server. openConnection connects, sets a five-minute read
 * timeout, builds a data writer and a UTF-8 line reader, and requires the server's first line to
 * be HELLO. closeConnection closes the socket and then both streams.
 */
package com.elvifen;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;

public class Client {

	private static final int SOCKET_TIMEOUT = 1000 * 60 * 5; // 5 min

	private String mHostName;
	private int mPort;
	private Socket mSocket = null;
	DataOutputStream mOutToServer = null;
	BufferedReader mInFromServer = null;

	Client(String host, int port){
		mHostName = host;
		mPort = port;
	}

    // Open socket connection to server
	void openConnection() throws UnknownHostException, IOException {
		// Connect
		mSocket = new Socket(mHostName,mPort);
		// A read that blocks longer than this throws SocketTimeoutException instead of hanging.
		mSocket.setSoTimeout(SOCKET_TIMEOUT);
		// Setup input and output streams
		mOutToServer = new DataOutputStream(mSocket.getOutputStream());
		mInFromServer = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), "UTF8")); 		
		// Read reply from server
		String result = mInFromServer.readLine();
		// A null reply, which means the server closed the stream, also fails this check.
		if (! "HELLO".equals(result)) {
			throw new RuntimeException("Unknown prompt from server:" + result);
		}
	}
	
	// Close socket connection to server
	void closeConnection() throws UnknownHostException, IOException {
		// The null checks let closeConnection run even if openConnection was never called or
		// failed partway.
		if (mSocket != null) {
			mSocket.close();
		}

		if (mOutToServer != null) {
			mOutToServer.close();
		}

		if (mInFromServer != null) {
			mInFromServer.close();
		}
	}
}
