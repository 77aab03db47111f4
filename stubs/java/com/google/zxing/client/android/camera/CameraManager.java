/*
 * Stand-in for zxing's Android client CameraManager (the camera device; the client is not
 * served). Its camera sees one still picture: the image file named by the system property
 * "qr.camera.image", set by a test or the start command. openDriver loads it as an NV21 preview
 * frame; while previewing, each requestPreviewFrame hands that frame to the handler one frame
 * time later (obj = the bytes, arg1 = width, arg2 = height), and the picture is drawn on the
 * preview surface turned by the display orientation. Focus is fixed, so a focus request reports
 * success at once (after the usual focus interval). QRActivityHandler decodes only the centred
 * square whose side is half the frame width, so the code must lie inside it.
 */
package com.google.zxing.client.android.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.FileInputStream;
import java.io.IOException;

public final class CameraManager {
    public static final String IMAGE_PROPERTY = "qr.camera.image";
    private static final long FRAME_MS = 66;
    private static final long FOCUS_MS = 1500;

    private static CameraManager sCameraManager;

    private Bitmap mPicture;
    private byte[] mFrame;
    private int mWidth;
    private int mHeight;
    private SurfaceHolder mHolder;
    private boolean bPreviewing = false;
    private int mOrientation = 0;
    private Handler mFocusHandler;
    private int mFocusMessage;

    public static void init(Context context) {
        // The context is ignored; zxing's manager builds its camera configuration from it.
        if (sCameraManager == null) {
            sCameraManager = new CameraManager();
        }
    }

    public static CameraManager get() {
        return sCameraManager;
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
        mHolder = holder;
        if (mFrame != null) {
            return;
        }
        String path = System.getProperty(IMAGE_PROPERTY);
        if (path == null) {
            throw new IOException("No camera: " + IMAGE_PROPERTY + " is not set");
        }
        Bitmap picture;
        try (FileInputStream in = new FileInputStream(path)) {
            picture = BitmapFactory.decodeStream(in);
        }
        if (picture == null) {
            throw new IOException("Camera image not readable: " + path);
        }
        mPicture = picture;
        mWidth = picture.getWidth();
        mHeight = picture.getHeight();
        mFrame = toNV21(picture);
    }

    public void closeDriver() {
        stopPreview();
        mFrame = null;
        mPicture = null;
        mHolder = null;
    }

    public void setOrientation(int degrees) {
        mOrientation = degrees;
    }

    public void startPreview() {
        if (mFrame == null || bPreviewing) {
            return;
        }
        bPreviewing = true;
        drawPreview();
    }

    public void stopPreview() {
        bPreviewing = false;
        if (mFocusHandler != null) {
            mFocusHandler.removeMessages(mFocusMessage);
            mFocusHandler = null;
        }
    }

    public void requestPreviewFrame(Handler handler, int message) {
        if (bPreviewing && handler != null) {
            // The same bytes every time, where a real camera hands over a fresh frame.
            handler.sendMessageDelayed(handler.obtainMessage(message, mWidth, mHeight, mFrame), FRAME_MS);
        }
    }

    public void requestAutoFocus(Handler handler, int message) {
        if (!bPreviewing || handler == null) {
            return;
        }
        // One focus at a time: a new request replaces the pending one.
        if (mFocusHandler != null) {
            mFocusHandler.removeMessages(mFocusMessage);
        }
        mFocusHandler = handler;
        mFocusMessage = message;
        // Focus always reports success, where zxing passes on the camera's own result.
        handler.sendMessageDelayed(handler.obtainMessage(message, Boolean.TRUE), FOCUS_MS);
    }

    private void drawPreview() {
        if (mHolder == null) {
            return;
        }
        Canvas canvas = mHolder.lockCanvas();
        if (canvas == null) {
            return;
        }
        Matrix m = new Matrix();
        m.postRotate(mOrientation, mWidth / 2f, mHeight / 2f);
        boolean bTurned = (mOrientation % 180) != 0;
        float w = bTurned ? mHeight : mWidth;
        float h = bTurned ? mWidth : mHeight;
        m.postTranslate((w - mWidth) / 2f, (h - mHeight) / 2f);
        float scale = Math.min(canvas.getWidth() / w, canvas.getHeight() / h);
        m.postScale(scale, scale);
        canvas.drawColor(0xFF000000);
        canvas.drawBitmap(mPicture, m, null);
        mHolder.unlockCanvasAndPost(canvas);
    }

    /**
     * The picture as a camera frame: the luminance plane, then neutral chroma.
     */
    private static byte[] toNV21(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] argb = new int[width * height];
        picture.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] frame = new byte[width * height * 3 / 2];
        for (int i = 0; i < argb.length; i++) {
            int r = (argb[i] >> 16) & 0xFF;
            int g = (argb[i] >> 8) & 0xFF;
            int b = argb[i] & 0xFF;
            frame[i] = (byte) ((299 * r + 587 * g + 114 * b) / 1000);
        }
        for (int i = argb.length; i < frame.length; i++) {
            frame[i] = (byte) 128;
        }
        return frame;
    }
}
