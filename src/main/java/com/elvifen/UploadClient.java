package com.elvifen;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;

/**
 * Client that sends a file to the server and keeps the server's one-line reply.
 */
public class UploadClient extends Client
{
   public UploadClient(String host, int port) throws UnknownHostException
   {
      super(host, port);
   }

   /**
    * Upload a file to the server. After uploading is complete the server will respond
    * with plain text. Call isSuccess() to see if uploading was successful.
    * 
    * @param imageGuid MUST NOT contain the "\n" character.
    * @param imageFile
    * @throws IOException
    */
   void doUpload(String imageGuid, File imageFile) throws IOException
   {
// An unreadable file sends nothing and leaves mResponse unchanged. On a new instance it stays
// null, so isSuccess is false.
if (imageFile.canRead())
      {
         openConnection();
         long fileSize = imageFile.length();
         // Command to upload an image.
         mOutToServer.writeBytes("UPLD" + '\n');
         // The header is three newline-terminated lines: command, guid, size in bytes. For example
         // "UPLD\nabc\n2048\n" is followed by exactly 2048 bytes.
         mOutToServer.writeBytes(imageGuid + '\n');
         mOutToServer.writeBytes(fileSize + "\n");
         InputStream fis = null;
         try
         {
            fis = new FileInputStream(imageFile);
            // 51200 bytes is a 50 KB copy buffer.
            byte [] buffer = new byte[51200];
            // Copy the file to the server.
            for (int count = 0; (count = fis.read(buffer)) != -1;)
            {
               mOutToServer.write(buffer, 0, count);
            }
         }
         finally
         {
            if (fis != null)
            {
fis.close();
            }
         }
// Only a reply line of exactly "OK" counts as success.
mResponse = mInFromServer.readLine();
         closeConnection();
      }
   }

   String mResponse;
   
   public boolean isSuccess()
   {
      return "OK".equals(mResponse);
   }
   

   /**
    * Command line version of client.
    * @param args Takes four arguments: hostName port imageGuid file
    * @throws UnknownHostException
    * @throws IOException
    */
   public static void main(String[] args) throws UnknownHostException, IOException
   {
// Arguments in order: host, port, imageGuid, file path.
String hostName = args[0];
      int port = Integer.valueOf(args[1]);
      String imageGuid = args[2];
      String fileName = args[3];
      System.out.println("Sending " + imageGuid + ":" + fileName + " to " +
          hostName + ":" + port);
      UploadClient mw = new UploadClient(hostName, port);
      mw.doUpload(imageGuid, new File(fileName));
      System.out.println("response=" + mw.mResponse);
      System.out.println("mw.isSuccess()=" + mw.isSuccess());
   }

}
