/*
 * Sends one image match feedback message over a line-based socket protocol and returns the
 * server's one-line reply; main provides a console front end for it. Each doFeedback call opens
 * its own connection and closes it in finally, even when a write or the read throws.
 */
package com.elvifen;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;

public class ImageFeedbackClient extends Client {

	public ImageFeedbackClient(String serverName, int port)
			throws UnknownHostException {
		super(serverName, port);
	}

	public String doFeedback(
			String userGuid,
			String imageGuid,
			String imageState,
			String wineGuid) throws IOException {
		
		openConnection();
		
		try {
			mOutToServer.writeBytes("MATCH_FEEDBACK" + '\n');
			mOutToServer.writeBytes(userGuid + '\n');
			mOutToServer.writeBytes(imageGuid + '\n');
			mOutToServer.writeBytes(imageState + '\n');
			// A null or empty wine guid is sent as N/A, so the server always receives five lines:
			// the command and four values.
			if (wineGuid == null || "".equals(wineGuid)) {
				mOutToServer.writeBytes("N/A" + '\n');
			}
			else {
				mOutToServer.writeBytes(wineGuid + '\n');
			}
			
			return mInFromServer.readLine();
		}
		finally {
			closeConnection();
		}
	}

	/**
	 * Expects the server name and port as the first two arguments. A non-numeric port throws
	 * NumberFormatException.
	 */
	public static void main(String argv[]) throws IOException {
		String serverName = argv[0];
		int port = Integer.valueOf(argv[1]);

		System.out.println("Sending feedback to " + serverName + ":" + port);

		ImageFeedbackClient imageFeedback = new ImageFeedbackClient(serverName, port);

		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

		System.out.println("Enter user guid:");
		String userGuid = br.readLine();
		System.out.println("Enter image guid:");
		String imageGuid = br.readLine();
		System.out.println("Enter image state:");
		String imageState = br.readLine();
		System.out.println("Enter Wine guid or N/A:");
		String wineGuid = br.readLine();

		String reply = imageFeedback.doFeedback(userGuid, imageGuid, imageState, wineGuid);

		System.out.println(reply);
	}

}
