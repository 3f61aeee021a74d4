package com.velrevel.utils.java;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip and unzip helpers.
 */
public class ZipUtils {

    /** Buffer size used for reading and writing. */
    private static final int BUF_SIZE = 2048;

    /**
     * @param files
     * @param zipfile
     * @throws IOException
     */
    public static void zip(File[] files, File zipfile) throws IOException {
        /*
         create a FileOutputStream which holds a reference to the file where we are going to write data, the zipfile file.
         */
        final FileOutputStream dest = new FileOutputStream(zipfile);

        final byte data[] = new byte[BUF_SIZE];

        /*
         create buffered output stream
         */
        final BufferedOutputStream buff = new BufferedOutputStream(dest);

        /*
         define the ZipOutputStream to write files in the ZIP format.
         We give the ZipOutputStream an already created BufferedOutputStream, which is itself connected to a FileOutputStream that writes data to the zipfile file.
         Since the ZipOutputStream subclasses the Java.util.zip.DeflaterOutputStream, files are compressed using the Deflate compression algorithm as they are written to the file.
         */
        final ZipOutputStream out = new ZipOutputStream(buff);

        try {
            // Entries are named by file name only, so two files with the same name make
            // putNextEntry throw ZipException for a duplicate entry.
            for (int i = 0; i < files.length; i++) {

            /*
             To begin writing ZIP file entry, we need to create a ZipEntry object. We pass the name of the file which is going to be compressed to the constructor.
             Name of the entry is used by the application reading the ZipFile. The file path is not necessary.
             */
                final ZipEntry entry = new ZipEntry(files[i].getName());
                /*
                 Once the corresponding entry is created and written to the compressed file, you can open each of the files you need to compress and read it chunk wise using a byte array.
                 This is shown below.
                 */
                out.putNextEntry(entry);

            /*
             open an input stream to the file to be compressed, and read the file chunk wise.
             */
                int count;
                final BufferedInputStream origin = new BufferedInputStream(new FileInputStream(files[i]), BUF_SIZE);
                try {
                    // read may return fewer than BUF_SIZE bytes, so only count bytes are written; -1
                    // marks end of file.
                    while ((count = origin.read(data, 0, BUF_SIZE)) != -1) {
                        /*
                         write the file to the output, one chunk at a time.
                         */
                        out.write(data, 0, count);
                    }
                } finally {
                    // Each input file is closed even if writing its entry fails.
                    origin.close();
                }
            }
        } finally {
            /*
             close the ZIP file.
             */
            out.close();
        }
    }


    /**
     * @param zipFile
     * @param unzippedFiles key = zip entry, value = unzipped output file
     * Zip entries without a matching key are skipped.
     * @throws IOException
     */
    public static void unzip(File zipFile, Map<String, File> unzippedFiles) throws IOException {
        // No close here: closing the ZipInputStream inside unzipStream also closes this stream.
        final InputStream inputStream = new FileInputStream(zipFile);
        unzipStream(inputStream, unzippedFiles);
    }

    /**
     * @param inputStream
     * @param unzippedFiles key = zip entry, value = unzipped output file
     * @throws IOException
     */
    public static void unzipStream(InputStream inputStream, Map<String, File> unzippedFiles) throws FileNotFoundException, IOException {
        // dest is reassigned for every matched entry and closed before the next one.
        BufferedOutputStream dest = null;
        ZipInputStream zipInputStream = null;
        try {
            // This method takes ownership of inputStream: it is closed in the finally block below,
            // even on failure.
            zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
            while (true) {
                int count;
                // getNextEntry closes the previous entry and returns null at the end of the
                // archive.
                ZipEntry nextEntry = zipInputStream.getNextEntry();
                if (nextEntry == null) {
                    break;
                }
                // Lookup uses the exact entry name, including any directory path. Unmatched
                // entries are skipped, because the next getNextEntry passes over their data.
                final File currentUnzippedFile = unzippedFiles.get(nextEntry.getName());
                if(currentUnzippedFile != null) {
                    final byte data[] = new byte[BUF_SIZE];
                    // write the files to the disk
                    final FileOutputStream fileOutputStream = new FileOutputStream(currentUnzippedFile);
                    try {
                        dest = new BufferedOutputStream(fileOutputStream, BUF_SIZE);
                        while (true) {
                            // -1 here marks the end of the current entry, not of the whole
                            // archive.
                            count = zipInputStream.read(data, 0, BUF_SIZE);
                            if (count == -1) {
                                break;
                            }
                            dest.write(data, 0, count);
                        }

                    } finally {

                        // Closing the buffered stream also closes fileOutputStream.
                        dest.close();
                    }
                }
            }
        } finally {
            // null only if the ZipInputStream was never constructed.
            if (zipInputStream != null) {

                zipInputStream.close();
            }
        }
    }
}
