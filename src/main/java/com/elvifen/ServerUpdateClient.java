package com.elvifen;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * Client that notifies the server about attribute changes of a tasting.
 */
public class ServerUpdateClient extends Client {

    ServerUpdateClient(String serverName, int port) throws UnknownHostException {
        super(serverName, port);
    }

    /**
     * Notify the server about recent attribute changes
     * to an existing wine tasting.
     *
     * @param sowId the id of the user.
     * @param tasting the changed wine tasting.
     * @return the line the server replied with.
     */
    public String uploadAttributes(final String sowId, final WsTasting tasting) throws IOException {
        String result;
        // Protocol: the command, the user id and the tasting id, each ending with a newline, then
        // one reply line. That line is null if the server closes without replying.
        openConnection();
        try {
            mOutToServer.writeBytes("ATTRIBUTE_UPLOAD" + '\n');
            mOutToServer.writeBytes(sowId + '\n');
            mOutToServer.writeBytes(tasting.getId() + "\n");
            result = mInFromServer.readLine();
        } finally {
            // The connection is closed even when writing or reading fails.
            closeConnection();
        }
        return result;
    }

}
