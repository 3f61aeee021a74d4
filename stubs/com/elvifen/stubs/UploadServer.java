// Stand-in for the label image server the app's clients (Client, UploadClient,
// ImageFeedbackClient, ServerUpdateClient) talk to, which is not part of this project. It speaks
// their line protocol: it greets with "HELLO\n"; for UPLD it reads the guid line, the size line
// and that many bytes and stores them in its folder as a file named after the guid; for
// ATTRIBUTE_UPLOAD (2 lines) and MATCH_FEEDBACK (4 lines) it records the lines; each request is
// answered "OK\n" and the connection closed. One connection is served at a time.
package com.elvifen.stubs;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UploadServer {

    private final File mFolder;
    private final List<String> mRecords = new CopyOnWriteArrayList<String>();
    private ServerSocket mServerSocket;

    public UploadServer(File folder) {
        mFolder = folder;
        mFolder.mkdirs();
    }

    public UploadServer() throws IOException {
        this(Files.createTempDirectory("uploads").toFile());
    }

    /**
     * Listens on the port (0: any free one) of every local address and returns the port.
     */
    public int start(int port) throws IOException {
        mServerSocket = new ServerSocket(port);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        serve(mServerSocket.accept());
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "UploadServer");
        thread.setDaemon(true);
        thread.start();
        return mServerSocket.getLocalPort();
    }

    public void stop() throws IOException {
        mServerSocket.close();
    }

    public File getFolder() {
        return mFolder;
    }

    /** The file stored for this guid (it exists only once the upload was answered OK). */
    public File getFile(String guid) {
        return new File(mFolder, guid);
    }

    /** Each ATTRIBUTE_UPLOAD or MATCH_FEEDBACK request: its lines joined by '\n', command first. */
    public List<String> getRecords() {
        return mRecords;
    }

    @SuppressWarnings("deprecation") // DataInputStream.readLine reads bytes as the clients' writeBytes writes them
    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            out.write("HELLO\n".getBytes("UTF-8"));
            String command = in.readLine();
            String reply = "OK";
            if ("UPLD".equals(command)) {
                String guid = in.readLine();
                byte[] bytes = new byte[Integer.parseInt(in.readLine())];
                in.readFully(bytes);
                Files.write(getFile(guid).toPath(), bytes);
                System.out.println("UploadServer: stored " + guid + " (" + bytes.length + " bytes)");
            } else if ("ATTRIBUTE_UPLOAD".equals(command) || "MATCH_FEEDBACK".equals(command)) {
                StringBuilder record = new StringBuilder(command);
                for (int i = "MATCH_FEEDBACK".equals(command) ? 4 : 2; i > 0; i--) {
                    record.append('\n').append(in.readLine());
                }
                mRecords.add(record.toString());
                System.out.println("UploadServer: recorded " + record.toString().replace('\n', ' '));
            } else {
                reply = "UNKNOWN_COMMAND";
            }
            out.write((reply + "\n").getBytes("UTF-8"));
            out.flush();
        } catch (IOException | RuntimeException e) {
            System.out.println("UploadServer: " + e);
        }
    }

    /**
     * Arguments: [port [folder]]; the port defaults to the app's Common.getPort() (55329), the
     * folder to a new temp folder.
     */
    public static void main(String[] args) throws Exception {
        UploadServer server = args.length > 1 ? new UploadServer(new File(args[1])) : new UploadServer();
        int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 55329);
        System.out.println("UploadServer: port " + port + ", folder " + server.getFolder());
        Thread.sleep(Long.MAX_VALUE);
    }
}
