package com.google.android.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the CameraView library's camera preview, a device that this host lacks. Once
 * started it shows a gradient as its preview, and takePicture hands the callbacks, on the main
 * looper, a JPEG of a generated 1200x900 gradient frame.
 */
public class CameraView extends FrameLayout {
    private static final int FRAME_WIDTH = 1200;
    private static final int FRAME_HEIGHT = 900;

    private final List<Callback> callbacks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean opened;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    /**
     * Unlike the library, which opens the device camera and then calls onCameraOpened, this only
     * sets a flag and a gradient background.
     */
    public void start() {
        opened = true;
        setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Color.BLUE, Color.YELLOW}));
    }

    public void stop() {
        opened = false;
        setBackground(null);
    }

    /**
     * Does nothing while the camera is not started.
     */
    public void takePicture() {
        if (!opened) {
            return;
        }
        int[] pixels = new int[FRAME_WIDTH * FRAME_HEIGHT];
        for (int y = 0; y < FRAME_HEIGHT; y++) {
            for (int x = 0; x < FRAME_WIDTH; x++) {
                // Unlike the library's capture, every pixel is generated: pixel (600, 450) gets
                // rgb(127, 127, 128).
                pixels[y * FRAME_WIDTH + x] = Color.rgb(x * 255 / FRAME_WIDTH, y * 255 / FRAME_HEIGHT, 128);
            }
        }
        Bitmap frame = Bitmap.createBitmap(pixels, FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        frame.recycle();
        final byte[] data = jpeg.toByteArray();
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Callback callback : callbacks) {
                    callback.onPictureTaken(CameraView.this, data);
                }
            }
        });
    }

    public abstract static class Callback {
        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }
    }
}
