package com.lantemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestHandlerTest {

  private static Request request(String uri, int width, int height, boolean centerInside) {
    return new Request(Uri.parse(uri), width, height, centerInside, null);
  }

  @Test
  public void contentHandlerOpensTheContentStream() throws Exception {
    Uri uri = Uri.parse("content://contacts/photo/1");
    ByteArrayInputStream photo = new ByteArrayInputStream(new byte[] {1, 2, 3});
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, photo);
    ContentRequestHandler handler = new ContentRequestHandler(RuntimeEnvironment.getApplication());

    assertTrue(handler.canHandle(request(uri.toString(), 0, 0, false)));
    assertFalse(handler.canHandle(request("file:///sdcard/a.png", 0, 0, false)));
    Result result = handler.load(request(uri.toString(), 0, 0, false));
    assertSame(photo, result.stream);
    assertEquals(LoadedFrom.DISK, result.loadedFrom);
  }

  @Test
  public void sampleSizeFollowsTheRequestedBounds() {
    BitmapFactory.Options options = new BitmapFactory.Options();
    RequestHandler.calculateSampleSize(1000, 1000, 4000, 3000, options, request("x", 1000, 1000, true));
    assertEquals(4, options.inSampleSize);
    RequestHandler.calculateSampleSize(1000, 1000, 4000, 3000, options, request("x", 1000, 1000, false));
    assertEquals(3, options.inSampleSize);
    RequestHandler.calculateSampleSize(1000, 0, 4000, 3000, options, request("x", 1000, 0, false));
    assertEquals(4, options.inSampleSize);
    RequestHandler.calculateSampleSize(5000, 5000, 4000, 3000, options, request("x", 5000, 5000, false));
    assertEquals(1, options.inSampleSize);
    assertFalse(options.inJustDecodeBounds);
  }

  @Test
  public void decodeOptionsReadBoundsFirstOnlyForASizedRequest() {
    assertTrue(RequestHandler.createDecodeOptions(request("x", 100, 0, false)).inJustDecodeBounds);
    assertNull(RequestHandler.createDecodeOptions(request("x", 0, 0, false)));
    BitmapFactory.Options options = RequestHandler.createDecodeOptions(
        new Request(Uri.parse("x"), 0, 0, false, Bitmap.Config.RGB_565));
    assertFalse(options.inJustDecodeBounds);
    assertEquals(Bitmap.Config.RGB_565, options.inPreferredConfig);
  }

  private static Message message(int what, Object obj) {
    Message message = Message.obtain();
    message.what = what;
    message.obj = obj;
    return message;
  }

  @Test
  public void dispatcherCancelsCompletesAndResumesActions() {
    ImageLoader loader = new ImageLoader();
    loader.loggingEnabled = true;
    DispatcherHandler dispatcher = new DispatcherHandler(Looper.getMainLooper());
    Object view = new Object();
    Action action = new Action(loader, request("content://a", 0, 0, false), view);

    dispatcher.handleMessage(message(13, Collections.singletonList(action)));
    assertSame(action, loader.targetToAction.get(view));

    dispatcher.handleMessage(message(3, action));
    assertTrue(action.cancelled);
    assertTrue(loader.targetToAction.isEmpty());

    dispatcher.handleMessage(message(13, Collections.singletonList(action)));
    Hunter hunter = new Hunter(loader, action);
    hunter.result = new Result(new ByteArrayInputStream(new byte[0]), LoadedFrom.DISK);
    dispatcher.handleMessage(message(8, Collections.singletonList(hunter)));
    assertSame(hunter.result, action.result);
    assertTrue(loader.targetToAction.isEmpty());

    try {
      dispatcher.handleMessage(message(4, null));
      fail();
    } catch (AssertionError expected) {
      assertEquals("Unknown handler message received: 4", expected.getMessage());
    }
  }
}
