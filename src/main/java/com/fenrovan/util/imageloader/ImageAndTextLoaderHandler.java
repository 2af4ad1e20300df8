package com.fenrovan.util.imageloader;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Receives an image loaded by ImageLoader (a message's obj) on the main thread and, while
 * the image view is still tagged with the position the image was loaded for, shows the
 * image and the name of the photo.
 */
public class ImageAndTextLoaderHandler extends Handler {

    private final ImageView imageView;
    private final int position;
    private final TextView textView;
    private final String name;

    public ImageAndTextLoaderHandler(ImageView imageView, int position, TextView textView, String name) {
        super(Looper.getMainLooper());
        this.imageView = imageView;
        this.position = position;
        this.textView = textView;
        this.name = name;
    }

    @Override
    public void handleMessage(Message message) {
        if (!Integer.valueOf(position).equals(imageView.getTag())) {
            return;
        }
        imageView.setImageBitmap((Bitmap) message.obj);
        textView.setText(name);
    }
}
