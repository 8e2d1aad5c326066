// Stands in for the parts of a phone that Robolectric leaves out and the phone host (Phone) needs:
// the activity manager closing the whole task on finishAffinity (Robolectric only marks the one
// activity finished), and the camera hardware: a capture session that streams to the targets of
// its repeating request, and the ImageReader buffer queue the camera writes YUV_420_888 frames
// into (Robolectric's own ImageReader cannot carry a YUV frame: under native graphics a Canvas
// draw posts an RGBA buffer, which the reader refuses for a YUV format, and without native
// graphics an image has no planes). robolectric.properties lists them, for the phone and the
// tests alike.
package cn.dralador.stubs;

import android.app.Activity;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class PhoneShadows {
  private PhoneShadows() {}

  /** Forgets the last run's camera stream and task state. */
  static void reset() {
    TaskActivity.affinityFinished = false;
    CameraSession.streaming = null;
  }

  /** finishAffinity closes every activity of the task, not just the caller. */
  @Implements(Activity.class)
  public static class TaskActivity extends ShadowActivity {
    static volatile boolean affinityFinished;

    @Implementation
    @Override
    protected void finishAffinity() {
      affinityFinished = true;
      super.finishAffinity();
    }
  }

  /** A capture session streams to the targets of its repeating request until it is closed. */
  @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
  public static class CameraSession extends ShadowCameraCaptureSessionImpl {
    static volatile CaptureRequest streaming;

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request,
        CameraCaptureSession.CaptureCallback callback, Handler handler) throws CameraAccessException {
      streaming = request;
      return super.setRepeatingRequest(request, callback, handler);
    }

    @Implementation
    @Override
    protected void close() {
      streaming = null;
      super.close();
    }
  }

  /**
   * An ImageReader's buffer queue: the camera queues frames (planes of bytes) with deliver(); an
   * acquire takes the oldest queued frame while fewer than maxImages are held, as the native reader
   * does, and the listener hears of each queued frame.
   */
  @Implements(ImageReader.class)
  public static class CameraReader {
    private static final Map<Surface, CameraReader> BY_SURFACE =
        Collections.synchronizedMap(new WeakHashMap<>());
    private static final int ACQUIRE_SUCCESS = 0;
    private static final int ACQUIRE_NO_BUFS = 1;
    private static final int ACQUIRE_MAX_IMAGES = 2;

    @RealObject private ImageReader real;
    private final Deque<Frame> queued = new ArrayDeque<>();
    private final Map<Image, Frame> held = new IdentityHashMap<>();
    private Surface surface;
    private boolean closed;

    /** The reader whose input surface this is, or null. */
    static CameraReader of(Surface surface) {
      return surface == null ? null : BY_SURFACE.get(surface);
    }

    int width() { return real.getWidth(); }

    int height() { return real.getHeight(); }

    int format() { return real.getImageFormat(); }

    synchronized boolean open() { return !closed; }

    /** Frames queued or held: the app has not yet taken and let go of every frame. */
    synchronized boolean busy() { return !closed && (!queued.isEmpty() || !held.isEmpty()); }

    /** Queues one frame (a full buffer queue drops its oldest frame) and tells the listener. */
    boolean deliver(Frame frame) {
      synchronized (this) {
        if (closed) return false;
        while (queued.size() >= real.getMaxImages()) queued.poll();
        queued.add(frame);
      }
      ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
          ClassParameter.from(Object.class, new WeakReference<>(real)));
      return true;
    }

    synchronized Frame frameOf(Image image) { return held.get(image); }

    @Implementation
    protected synchronized Surface nativeGetSurface() {
      if (surface == null) {
        surface = new Surface();
        BY_SURFACE.put(surface, this);
      }
      return surface;
    }

    @Implementation
    protected synchronized int nativeImageSetup(Image image) {
      if (closed) throw new IllegalStateException("ImageReader is closed");
      if (held.size() >= real.getMaxImages()) return ACQUIRE_MAX_IMAGES;
      Frame frame = queued.poll();
      if (frame == null) return ACQUIRE_NO_BUFS;
      held.put(image, frame);
      ReflectionHelpers.setField(image, "mTimestamp", frame.timestamp);
      return ACQUIRE_SUCCESS;
    }

    @Implementation
    protected synchronized void nativeReleaseImage(Image image) {
      held.remove(image);
    }

    @Implementation
    protected synchronized int nativeDetachImage(Image image, boolean throwISEOnly) {
      held.remove(image);
      return 0;
    }

    @Implementation
    protected synchronized void nativeClose() {
      closed = true;
      queued.clear();
      held.clear();
      if (surface != null) BY_SURFACE.remove(surface);
    }
  }

  /** One camera frame: its planes (bytes, row stride, pixel stride) and timestamp. */
  static final class Frame {
    final byte[][] planes;
    final int[] rowStrides;
    final int[] pixelStrides;
    final long timestamp;

    Frame(byte[][] planes, int[] rowStrides, int[] pixelStrides, long timestamp) {
      this.planes = planes;
      this.rowStrides = rowStrides;
      this.pixelStrides = pixelStrides;
      this.timestamp = timestamp;
    }
  }

  /** An image acquired from a CameraReader: its size, format and planes come from its frame. */
  @Implements(className = "android.media.ImageReader$SurfaceImage")
  public static class CameraImage {
    @RealObject private Object real;

    private CameraReader reader() {
      ImageReader owner = ReflectionHelpers.getField(real, "this$0");
      return Shadow.extract(owner);
    }

    @Implementation
    protected int nativeGetWidth() { return reader().width(); }

    @Implementation
    protected int nativeGetHeight() { return reader().height(); }

    @Implementation
    protected int nativeGetFormat(int readerFormat) { return readerFormat; }

    @Implementation
    protected @ClassName("android.media.ImageReader$SurfaceImage$SurfacePlane[]") Object
        nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) {
      Frame frame = reader().frameOf((Image) real);
      if (frame == null) throw new IllegalStateException("image has no frame");
      try {
        Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane",
            false, ImageReader.class.getClassLoader());
        Class<?> imageClass = Class.forName("android.media.ImageReader$SurfaceImage",
            false, ImageReader.class.getClassLoader());
        int count = Math.min(numPlanes, frame.planes.length);
        Object planes = Array.newInstance(planeClass, count);
        for (int i = 0; i < count; i++) {
          ByteBuffer buffer = ByteBuffer.allocateDirect(frame.planes[i].length);
          buffer.put(frame.planes[i]).flip();
          Array.set(planes, i, ReflectionHelpers.callConstructor(planeClass,
              ClassParameter.from(imageClass, real),
              ClassParameter.from(int.class, frame.rowStrides[i]),
              ClassParameter.from(int.class, frame.pixelStrides[i]),
              ClassParameter.from(ByteBuffer.class, buffer.asReadOnlyBuffer())));
        }
        return planes;
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
