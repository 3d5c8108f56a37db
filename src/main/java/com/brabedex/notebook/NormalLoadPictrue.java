/*
 * Fetches an image URL on a new background thread, reads the whole response into memory and
 * decodes it. It then writes the image as a PNG named by the ISBN under Notebook/bookphoto/ on
 * external storage, and only after that posts the bitmap to the main thread for the view. A
 * non-200 reply, or bytes that do not decode, end the thread with no file and no image; an
 * IOException is only printed.
 */
package com.brabedex.notebook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a book's cover on a thread, shows it in the view and keeps it as
 * Notebook/bookphoto/ISBN.png, the path AddbookActivity stores for the book.
 */
public class NormalLoadPictrue {
    /**
     * Bound to the main looper so the posted runnable may touch the ImageView, whichever thread
     * calls getPicture.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void getPicture(final String url, final ImageView view, final String isbn) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setReadTimeout(4500);
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return;
                    }
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                    in.close();
                    // decodeByteArray returns null when the bytes are not an image, for example an
                    // error page sent with status 200, which ends the thread below.
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
                    if (bitmap == null) {
                        return;
                    }
                    // The file is written before the view is updated, so once the image is
                    // showing, the cover file already exists.
                    FileOutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory()
                            + "/Notebook/bookphoto/" + isbn + ".png");
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(bitmap);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
