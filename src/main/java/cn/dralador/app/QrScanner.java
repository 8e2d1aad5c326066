/*
 * Scans QR codes from the camera. start creates a handler thread and, once the preview TextureView
 * has a surface, open picks a camera and opens it asynchronously. When the device opens, session
 * sends a repeating preview request to both the preview surface and a 1280x720 YUV ImageReader.
 * Each frame reaches decode on the handler thread, which reads the luma plane and runs ZXing
 * limited to QR with TRY_HARDER. The first hit sets found and reports the text; later frames are
 * dropped until the next start. stop releases the camera, the reader and the surface, and the
 * synchronized opened lets a stop during an open leave cleanup to the open's callback.
 */
package cn.dralador.app;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.TextureView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * On-device QR scanning: a Camera2 preview feeds an ImageReader whose luma
 * plane is decoded with ZXing.
 */
final class QrScanner {
  /**
   * onCode is called from decode on the scan handler thread, not the thread that called start.
   */
  interface Listener {
    void onCode(String text);

    void onError(String message);
  }

  private final Context context;
  private final TextureView preview;
  private final Listener listener;
  private final QRCodeReader reader = new QRCodeReader();
  /**
   * Built once in the constructor and reused for every frame.
   */
  private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

  private CameraDevice camera;
  private ImageReader frames;
  private Surface view;
  /**
   * True from openCamera until its first callback. A stop() in between leaves the thread running,
   * so that callback still arrives and releases the device.
   */
  private boolean opening;
  private HandlerThread thread;
  private Handler handler;
  /**
   * Volatile because decode writes it on the handler thread while start resets it from the
   * caller's thread.
   */
  private volatile boolean found;

  QrScanner(Context context, TextureView preview, Listener listener) {
    this.context = context;
    this.preview = preview;
    this.listener = listener;
    hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.QR_CODE));
    hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
  }

  /**
   * Each start creates a fresh handler thread, which stop() quits (or, while the camera is opening,
   * leaves to the open's callback to quit); calls are expected in pairs.
   */
  void start() {
    // Cleared so a restarted scanner reports codes again.
    found = false;
    thread = new HandlerThread("dralador-scan");
    thread.start();
    handler = new Handler(thread.getLooper());
    // If the surface already exists the camera opens at once; otherwise opening waits for
    // onSurfaceTextureAvailable.
    if (preview.isAvailable()) {
      open();
    } else {
      preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
          open();
        }

        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
          // Returning true lets the TextureView release the SurfaceTexture itself.
          return true;
        }

        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
      });
    }
  }

  /**
   * Synchronized with opened, so reading opening and clearing thread cannot interleave with an
   * open's callback.
   */
  synchronized void stop() {
    if (camera != null) {
      camera.close();
      camera = null;
    }
    if (frames != null) {
      frames.close();
      frames = null;
    }
    if (view != null) {
      view.release();
      view = null;
    }
    if (thread != null) {
      // thread is cleared in both cases; a pending callback then sees thread != own and quits own
      // itself.
      if (!opening) thread.quitSafely();
      thread = null;
    }
  }

  /**
   * Ends an open under way. While the scanner still runs on own, the device (null once it failed
   * or went away) becomes the camera; after a stop() the device is closed and own, left running,
   * quits.
   */
  private synchronized boolean opened(HandlerThread own, CameraDevice device) {
    opening = false;
    // Identity check: after start, stop and start again, the first open's callback finds a newer
    // thread and closes its device instead of adopting it.
    if (thread == own) {
      camera = device;
      return true;
    }
    if (device != null) device.close();
    own.quitSafely();
    return false;
  }

  private void open() {
    try {
      CameraManager manager = context.getSystemService(CameraManager.class);
      String pick = null;
      // Prefers the first back-facing camera, otherwise the first id listed; if the first id is
      // front-facing and the second back-facing, pick is set to the first, then replaced by the
      // second and the loop stops.
      for (String id : manager.getCameraIdList()) {
        Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
        if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
          pick = id;
          break;
        }
        if (pick == null) {
          pick = id;
        }
      }
      if (pick == null) {
        listener.onError("这台手机没有可用的相机");
        return;
      }
      // Two buffers paired with acquireLatestImage in decode, so older frames are dropped rather
      // than queued; the listener runs on handler.
      frames = ImageReader.newInstance(1280, 720, ImageFormat.YUV_420_888, 2);
      frames.setOnImageAvailableListener(this::decode, handler);
      // Captures the thread this open belongs to, for opened to compare against.
      final HandlerThread own = thread;
      CameraDevice.StateCallback state = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice device) {
          if (opened(own, device)) session();
        }

        @Override
        public void onDisconnected(CameraDevice device) {
          // Clears opening and the camera field (if still running); the device is closed here
          // either way.
          opened(own, null);
          device.close();
        }

        @Override
        public void onError(CameraDevice device, int code) {
          opened(own, null);
          device.close();
          listener.onError("相机打不开（" + code + "）");
        }
      };
      // Set just before openCamera; if that call throws, the catch resets it so stop will quit the
      // thread.
      opening = true;
      manager.openCamera(pick, state, handler);
    } catch (Exception e) {
      opening = false;
      listener.onError("相机打不开：" + e.getMessage());
    }
  }

  private void session() {
    try {
      SurfaceTexture texture = preview.getSurfaceTexture();
      // Matches the preview buffer size to the reader's 1280x720.
      texture.setDefaultBufferSize(1280, 720);
      view = new Surface(texture);
      final CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
      request.addTarget(view);
      request.addTarget(frames.getSurface());
      request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
      // Both surfaces are session outputs and request targets, so each frame feeds the preview and
      // the decoder.
      camera.createCaptureSession(Arrays.asList(view, frames.getSurface()),
          new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession captureSession) {
              try {
                // No capture callback; frames reach decode through the reader's listener.
                captureSession.setRepeatingRequest(request.build(), null, handler);
              } catch (Exception e) {
                listener.onError("相机预览失败：" + e.getMessage());
              }
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession captureSession) {
              listener.onError("相机预览失败");
            }
          }, handler);
    } catch (Exception e) {
      listener.onError("相机预览失败：" + e.getMessage());
    }
  }

  private void decode(ImageReader frameReader) {
    // Null when no new frame is ready; any acquired image is closed in finally.
    Image image = frameReader.acquireLatestImage();
    if (image == null) {
      return;
    }
    try {
      // After a hit, frames are still acquired and closed so the reader's two buffers keep being
      // freed.
      if (found) {
        return;
      }
      Image.Plane luma = image.getPlanes()[0];
      int width = image.getWidth();
      int height = image.getHeight();
      int rowStride = luma.getRowStride();
      ByteBuffer buffer = luma.getBuffer();
      // Copies whole rows including stride padding; with width 1280 and rowStride 1344 the array
      // holds 1344*720 bytes and the source crops to the left 1280 columns. The copy is capped at
      // remaining because the last row may be shorter than the stride.
      byte[] data = new byte[rowStride * height];
      buffer.get(data, 0, Math.min(data.length, buffer.remaining()));
      PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
          data, rowStride, height, 0, 0, width, height, false);
      Result result = this.reader.decode(
          new BinaryBitmap(new HybridBinarizer(source)), hints);
      // Set before onCode so frames already arriving are skipped.
      found = true;
      listener.onCode(result.getText());
    } catch (Exception ignored) {
      // No code in this frame; keep scanning.
      this.reader.reset();
    } finally {
      image.close();
    }
  }
}
