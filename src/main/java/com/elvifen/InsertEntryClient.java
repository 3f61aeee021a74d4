/*
 * Client subclass for inserting a tasting entry. It is built from a server name and port, which
 * are passed on to Client.
 */
package com.elvifen;

import java.io.IOException;
import java.net.UnknownHostException;

public class InsertEntryClient extends Client {

	String mResponse;

	public InsertEntryClient(String serverName, int port, String userGuid)
			throws UnknownHostException {
		super(serverName, port);
	}

	public String doInsert(WsTasting event) throws IOException {

		return null;
	}
}
