package io.dcloud.uniplugin;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbConstants;
import android.speech.tts.TextToSpeech;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The example host: plays the uni-app runtime's part under Robolectric, with the device stand-ins.
 * It runs the calls of the JSON file that -Dcalls names and prints what the callbacks get; -Dpng
 * names a file for a picture of the second screen. Not a test: surefire runs it only when asked,
 * mvn test -Dtest=ExampleHost -Dcalls=FILE.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
  private final Map<String, UniModule> modules = new HashMap<>();
  private final ByteArrayOutputStream usbReceived = new ByteArrayOutputStream();

  @Test
  public void run() throws Exception {
    DeviceStandIns.addUsbDevice(UsbConstants.USB_CLASS_PRINTER);
    DeviceStandIns.addScreenAndMedia();
    JSONArray calls = JSON.parseArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls")))));
    for (int i = 0; i < calls.size(); i++) {
      call(calls.getJSONObject(i));
    }
    if (usbReceived.size() > 0) System.out.println("USB printer received: " + hex(usbReceived.toByteArray()));
    String png = System.getProperty("png", "");
    if (!png.isEmpty() && ShadowDialog.getLatestDialog() != null) {
      View screen = ShadowDialog.getLatestDialog().getWindow().getDecorView();
      Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
      screen.draw(new Canvas(bitmap));
      try (FileOutputStream out = new FileOutputStream(png)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("second screen saved to " + png);
    }
  }

  /** Calls the module's @UniJSMethod, the args converted as the runtime does, then waits for callbacks. */
  private void call(JSONObject call) throws Exception {
    String moduleName = call.getString("module");
    String name = moduleName + "." + call.getString("method");
    if (!modules.containsKey(moduleName)) {
      Class<?> type = Class.forName("io.dcloud.uniplugin." + moduleName);
      modules.put(moduleName, DeviceStandIns.module(type.asSubclass(UniModule.class)));
    }
    UniModule module = modules.get(moduleName);
    Method method = null;
    for (Method m : module.getClass().getMethods()) {
      if (m.getName().equals(call.getString("method")) && m.isAnnotationPresent(UniJSMethod.class)) method = m;
    }
    AtomicInteger answers = new AtomicInteger();
    UniJSCallback callback = new UniJSCallback() {
      @Override
      public void invoke(Object data) {
        System.out.println(name + " callback: " + data);
        answers.incrementAndGet();
      }

      @Override
      public void invokeAndKeepAlive(Object data) {
        System.out.println(name + " callback (kept alive): " + data);
        answers.incrementAndGet();
      }
    };
    JSONArray args = call.containsKey("args") ? call.getJSONArray("args") : new JSONArray();
    Class<?>[] types = method.getParameterTypes();
    Object[] params = new Object[types.length];
    for (int i = 0, arg = 0; i < types.length; i++) {
      params[i] = types[i] == UniJSCallback.class ? callback : args.getObject(arg++, types[i]);
    }
    Object result = method.invoke(module, params);
    if (method.getReturnType() != void.class) {
      System.out.println(name + " returned: " + result);
      return;
    }
    // at least a second, at most five, of the main looper and of background threads
    for (int t = 0; t < 50 && (t < 10 || answers.get() == 0); t++) {
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(100);
      if (modules.get("PrinterModule") != null) {
        usbReceived.write(DeviceStandIns.usbReceived((PrinterModule) modules.get("PrinterModule")));
      }
    }
    if (answers.get() == 0) System.out.println(name + ": no callback");
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    if (tts != null && shadowOf(tts).getLastSpokenText() != null) {
      System.out.println("spoken: " + shadowOf(tts).getLastSpokenText());
      shadowOf(tts).clearLastSpokenText();
    }
  }

  private static String hex(byte[] bytes) {
    StringBuilder text = new StringBuilder();
    for (byte b : bytes) text.append(String.format("%02X ", b));
    return text.toString().trim();
  }
}
