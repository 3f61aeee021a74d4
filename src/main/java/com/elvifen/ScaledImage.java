/*
 * Decodes an image from a file or a byte array into a bitmap whose width comes close to a target
 * width. It first decodes only the bounds, picks an integer sample size from them, then does the
 * full decode in RGB_565. The file path also reads the image's rotation and picks the side to
 * measure from it. It then scales to the target width and rotates with a matrix, and falls back to
 * the sampled bitmap if that transform runs out of memory. The one bitmap field is read by
 * getBitmap and by toByteArray, which re-encodes it as JPEG.
 */
package com.elvifen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import com.velrevel.utils.android.AndroidUtilities;
import com.velrevel.utils.android.ErrorReport;
import com.velrevel.utils.android.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class ScaledImage {

    /**
     * Decoded result, or null when decodeFile's full decode returned null.
     */
    private Bitmap mBitmap;

    /**
     * Opening the file can throw FileNotFoundException, which reaches the caller without being
     * caught.
     */
    public ScaledImage(final Context ctxt, final File originalImage, int targetWidth) throws FileNotFoundException {
        mBitmap = decodeFile(ctxt, originalImage, targetWidth);
    }

    /**
     * Unlike the file constructor, this one only samples by an integer factor, with no exact
     * scaling or rotation. A 1000-pixel-wide image with target 300 requests sample size
     * round(3.33) = 3, so the result is about 333 wide.
     */
    public ScaledImage(final Context ctxt, final byte[] image, final int targetWidth) {
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        // The bounds pass fills outWidth and outHeight without allocating pixel memory, so the
        // sample size is known before the real decode.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, opts);

        //=========================
        // Scale
        //=========================
        final BitmapFactory.Options reduceBitmapMemoryOptions = createReduceBitmapMemoryOptions();
        reduceBitmapMemoryOptions.inSampleSize = sampleSize(opts.outWidth, targetWidth);
        final Bitmap bm = BitmapFactory.decodeByteArray(image, 0, image.length, reduceBitmapMemoryOptions);

        //=========================
        // Set as instance var
        //=========================
        mBitmap = bm;
    }

    /**
     * RGB_565 stores 2 bytes per pixel instead of 4 and drops alpha, which halves decode memory;
     * dithering softens the reduced colour depth.
     */
    private BitmapFactory.Options createReduceBitmapMemoryOptions() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inDither = true;
        return opts;
    }

    private Bitmap decodeFile(final Context ctxt, final File imageFile, final int targetWidth) throws FileNotFoundException {
        Log.i(LOG_TAG, "Decoding imageFile: " + imageFile.getAbsolutePath() + " targetWidth: " + targetWidth);

        //=========================
        // Get rotation so the sample size can be computed
        // from the side that ends up horizontal
        //=========================
        int rotation = 0;
        try {
            // Rotation is in degrees; if reading it fails, the image is decoded unrotated with
            // rotation 0.
            rotation = AndroidUtilities.rotationForImageFile(imageFile);
        } catch (final IOException e) {
            // Continue with default rotation of 0
            new ErrorReport().sendSilent(LOG_TAG, "DECODE_FILE_ROTATION_IOEXCEPTION", e);
        }

        //=========================
        // Decode bounds
        //=========================
        final BitmapFactory.Options options = getOptionsFromFile(imageFile);
        final int originalWidth = options.outWidth;
        final int originalHeight = options.outHeight;

        //=========================
        // Get sample size
        //=========================
        int sampleSize = 1;
        // At 90 or 270 degrees the stored height becomes the displayed width, so that side is
        // measured. A stored 4000x3000 image with rotation 90 and target 600 gets sample size
        // round(3000/600) = 5 instead of round(4000/600) = 7.
        if (rotation == 90 || rotation == 270) {
            sampleSize = sampleSize(originalHeight, targetWidth);
        } else {
            sampleSize = sampleSize(originalWidth, targetWidth);
        }

        //=========================
        // Decode possibly sampled bitmap
        //=========================
        BitmapFactory.Options reduceBitmapMemoryOptions = createReduceBitmapMemoryOptions();
        reduceBitmapMemoryOptions.inSampleSize = sampleSize;
        // A new stream is opened because getOptionsFromFile closed the one used for the bounds.
        final FileInputStream imageStream = new FileInputStream(imageFile);
        final Bitmap bm1 = BitmapFactory.decodeStream(imageStream, null, reduceBitmapMemoryOptions);
        IOUtils.closeQuietly(imageStream);
        // A failed decode gives null, which the constructor stores as the bitmap.
        if (bm1 == null) {
            return null;
        } else {
            //=========================
            // Setup scale and rotation after decoding
            //=========================
            float scale;
            if (rotation == 90 || rotation == 270) {
                // The factor maps the side that ends up horizontal to exactly the target width.
                // With rotation 0 and a sampled width of 1000, target 600 gives 0.6. When rounding
                // over-samples, for example 4000/600 rounding to 7 and giving a width of 571, the
                // factor is above 1 (about 1.05).
                scale = (float) targetWidth / bm1.getHeight();
            } else {
                scale = (float) targetWidth / bm1.getWidth();
            }
            final Matrix matrix = new Matrix();
            // The same factor on both axes keeps the aspect ratio; the rotation is appended after
            // the scale.
            matrix.postScale(scale, scale);
            matrix.postRotate(rotation);
            try {
                //=========================
                // Apply width scale and rotation
                //=========================
                final Bitmap bm2 = Bitmap.createBitmap(bm1, 0, 0, bm1.getWidth(), bm1.getHeight(), matrix, true);
                Log.d(LOG_TAG, "Returning bitmap for imageFile: " + imageFile.getAbsolutePath() + " width: " + bm2.getWidth() + " height: " + bm2.getHeight());
                return bm2;
            } catch (java.lang.OutOfMemoryError e) {
                //=========================
                // Not enough memory to transform:
                // fall back to the sampled, untransformed bitmap
                //=========================
                new ErrorReport().sendSilent(LOG_TAG, "ROTATION_OOME_HANDLED", new Exception());
                // The fallback keeps the sampled size and orientation, so it is neither scaled to
                // the target nor rotated.
                return bm1;
            }
        }
    }

    /**
     * The size ratio is rounded to the nearest integer, and a zero result becomes 1. An image 200
     * wide with target 600 gives round(0.33) = 0, then 1, so small images are decoded at full
     * size.
     */
    private int sampleSize(final int originalSize, final int targetSize) {
        int sampleSize = Math.round((float) originalSize / targetSize);
        if (sampleSize == 0) {
            sampleSize = 1;
        }
        return sampleSize;
    }

    /**
     * Decodes only the bounds of the image file.
     */
    public BitmapFactory.Options getOptionsFromFile(final File imageFile) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        final FileInputStream fis = new FileInputStream(imageFile);
        // The wrapper makes skip calls during the bounds decode advance the full requested count
        // unless the stream ends.
        BitmapFactory.decodeStream(new FlushedInputStream(fis), null, options);
        IOUtils.closeQuietly(fis);
        return options;
    }

    public byte[] toByteArray() {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG quality is 80 on a 0 to 100 scale, and each call encodes the bitmap again.
        mBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        return baos.toByteArray();
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    private static final String LOG_TAG = LogUtils.getLogTag(ScaledImage.class);

    /**
     * Input stream whose skip() keeps going until n bytes are skipped,
     * reading a single byte whenever the wrapped stream skips none,
     * and stopping only at end of stream.
     */
    static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(final InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public long skip(final long n) throws IOException {
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                // If n = 100 and the wrapped stream skips 0, one byte is read and counted, and the
                // loop then asks for the remaining 99.
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                    // This read() delegates to the wrapped stream, so a byte read here counts as a
                    // skipped byte.
                    int b = read();
                    if (b < 0) {
                        break;  // we reached EOF
                    } else {
                        bytesSkipped = 1; // we read one byte
                    }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }


}
