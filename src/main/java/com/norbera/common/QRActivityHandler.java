/*
 * Decodes QR codes frame by frame on the thread that owns this handler. StartDecoding asks
 * CameraManager for one preview frame, which returns as a DECODE message. QRDecode reads the
 * centered square with a zxing QRCodeReader and posts SUCCESS, which is forwarded to the
 * activity's onDecode, or START, which requests the next frame. The loop runs until a code is
 * found, and after that the activity restarts it. AUTO_FOCUS replies immediately request focus
 * again.
 */
package com.norbera.common;

import android.os.Handler;
import android.os.Message;

import com.norbera.common.Utils.LogUtil;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.PlanarYUVLuminanceSource;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public final class QRActivityHandler extends Handler {
  private static final String TAG = "QRActivityHandler";

  private final QRActivity activity;
  public final int START = 9;
  public final int AUTO_FOCUS = 10;
  public final int RESTART = 11;
  public final int SUCCESS = 12;
  public final int DECODE = 15;
  private final QRCodeReader reader;
  private State state;

  private enum State {
    PREVIEW,
    SUCCESS,
    DONE
  }

  public QRActivityHandler(QRActivity activity) {
    this.activity = activity;
    reader = new QRCodeReader();
  }

  /**
   * Requests the next frame; the following call changes state only when it is SUCCESS.
   */
  public void StartDecoding()
  {
    CameraManager.get().requestPreviewFrame(this, DECODE);
    restartPreviewAndDecode();
  }
  
  @Override
  public void handleMessage(Message message) {
    // DECODE carries the frame bytes in obj and its width and height in arg1 and arg2; codes not
    // listed are ignored.
    switch (message.what) {
    case START:
      LogUtil.i(TAG, "Start");
      StartDecoding();
      break;
    case AUTO_FOCUS:
      LogUtil.i(TAG, "AutoFocus");
      CameraManager.get().requestAutoFocus(this, AUTO_FOCUS);
      break;
    case RESTART:
      LogUtil.i(TAG, "Restart");
      restartPreviewAndDecode();
      break;
    case SUCCESS:
      LogUtil.i(TAG, "Success");
      activity.onDecode((Result) message.obj);
      break;
    case DECODE:
      LogUtil.i(TAG, "Decode");
      CameraManager.get().requestAutoFocus(this, 1000);
      QRDecode((byte[])message.obj, message.arg1, message.arg2);
      break;
    }
  }

  /**
   * With zero or negative dimensions nothing is decoded and a new frame is requested.
   */
  private void QRDecode(byte[] data, int width, int height) {
    LogUtil.i(TAG, "QRDecode(" + width + "," + height + ")");
    long start = System.currentTimeMillis();
    Result rawResult = null;
    if (width > 0 && height > 0) {
      // Decode only a centered square of half the frame width
      PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, width / 4, height / 2 - width / 4, width / 2, width / 2);
      BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
      try {
        rawResult = reader.decode(bitmap);
      } catch(ReaderException re) {
        LogUtil.i(TAG, "ReaderException: " + re.getLocalizedMessage());
      } finally {
        reader.reset();
      }
    }

    if(rawResult != null) {
      long stop = System.currentTimeMillis();
      LogUtil.d(TAG, "QR Code (" + (stop - start) + "ms):\n" + rawResult.toString());
      // Addressed through the activity's handler, which is the instance the activity created, so
      // the message comes back to handleMessage.
      Message message = Message.obtain(activity.getQrActivityHandler(), SUCCESS, rawResult);
      message.sendToTarget();
    } else {
      Message message = Message.obtain(activity.getQrActivityHandler(), START);
      message.sendToTarget();
    }
  }

  private void restartPreviewAndDecode() {
    if (state == State.SUCCESS) {
      state = State.PREVIEW;
      CameraManager.get().requestAutoFocus(this, AUTO_FOCUS);
    }
  }
}
