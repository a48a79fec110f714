/*
 * Fetches a bitmap over HTTP in the background and can keep a PNG copy in the app's private file
 * storage, so a later load of the same URL skips the network. The constructors pick where the
 * result goes: the id-and-activity forms report to the activity and may cache. The ImageView form
 * never caches, which is why it can leave the activity null. doInBackground reads the cache first,
 * downloads on a miss and writes the decoded image back, and onPostExecute hands over the result,
 * which may be null.
 */
package tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;

import us.cytador.activities.DrawerBaseActivity;

/**
 * Loads a bitmap from the URL given as the first execute argument. It hands the result to the
 * ImageView if one was given, otherwise to the activity's onImageLoaded callback with the id.
 */
public class BannerImageLoader extends AsyncTask<String, Void, Bitmap> {
    private DrawerBaseActivity context;
    private Boolean cache;
    private String id;
    private ImageView imageView;

    public BannerImageLoader(String id, DrawerBaseActivity activity, Boolean cache) {
        this.context = activity;
        this.id = id;
        this.cache = cache;
        this.imageView = null;
    }

    public BannerImageLoader(String id, DrawerBaseActivity activity) {
        this(id, activity, false);
    }

    public BannerImageLoader(ImageView image) {
        this.imageView = image;
        this.context = null;
        this.id = "";
        this.cache = false;
    }

    private static InputStream fetch(String address) throws MalformedURLException, IOException {
        return new URL(address).openStream();
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        if (params == null || params.length < 1) {
            return null;
        }
        String url = params[0];
        Bitmap bitmap = null;
        String md5 = "";
        if (this.cache.booleanValue()) {
            // Cached images are stored under the MD5 hash of their URL
            FileInputStream fileInputStream = null;
            try {
                // Signum 1 makes the digest a non-negative number, and the zero-padded 32-digit
                // uppercase format keeps leading zero bytes, so a digest starting 0x00 0x1F still
                // yields a name starting "001F".
                md5 = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes())));
                fileInputStream = this.context.openFileInput(md5);
                bitmap = BitmapFactory.decodeStream(fileInputStream);
                fileInputStream.close();
            } catch (Exception e) {
                // Any failure here, such as no cached file existing yet, falls through to the
                // network download.
                bitmap = null;
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (bitmap != null) {
            return bitmap;
        }
        FileOutputStream fileOutputStream = null;
        InputStream inputStream = null;
        try {
            inputStream = fetch(url);
            Bitmap downloaded = BitmapFactory.decodeStream(inputStream);
            // md5 stays empty when caching is off or hashing failed, so nothing is written in
            // those cases; a failed decode is not cached either.
            if (downloaded != null && this.cache.booleanValue() && !md5.equals("")) {
                // MODE_PRIVATE overwrites any earlier file with this name.
                fileOutputStream = this.context.openFileOutput(md5, Context.MODE_PRIVATE);
                // PNG is lossless, so the quality value 100 has no effect.
                downloaded.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            }
            return downloaded;
        } catch (MalformedURLException e) {
            Log.e("CytaDor", "MalformedURLException: " + e.getMessage());
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            Log.e("CytaDor", "IOException: " + e.getMessage());
            e.printStackTrace();
            return null;
        } catch (OutOfMemoryError e) {
            // Decoding a large image can exhaust memory; this is caught like the other errors so
            // the task still returns null instead of crashing the worker.
            Log.e("CytaDor", "OutOfMemoryError: " + e.getMessage());
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            Log.e("CytaDor", "Exception: " + e.getMessage());
            e.printStackTrace();
            return null;
        } finally {
            // Closing the output stream here finishes the cache file after compress has written to
            // it.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the UI thread; a null image is still passed on, so either target must accept null
     * for a failed load.
     */
    protected void onPostExecute(Bitmap image) {
        if (this.imageView != null) {
            this.imageView.setImageBitmap(image);
        } else {
            this.context.onImageLoaded(image, this.id);
        }
    }

    /**
     * Left empty, so a cancelled load reports nothing to the ImageView or the activity.
     */
    protected void onCancelled() {
    }
}
