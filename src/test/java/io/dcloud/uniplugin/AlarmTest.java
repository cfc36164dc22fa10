package io.dcloud.uniplugin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
  private PrinterModule printer;
  private final Answers answers = new Answers();

  @Before
  public void createModule() throws Exception {
    DeviceStandIns.addScreenAndMedia();
    printer = DeviceStandIns.module(PrinterModule.class);
  }

  private static JSONObject alarm(String content, String file) {
    JSONObject options = new JSONObject();
    options.put("content", content);
    options.put("file", file);
    return options;
  }

  @Test
  public void alarmCallPlaysTheCallSoundThenSpeaks() throws Exception {
    printer.alarmCall(alarm("Order 12 is ready", ""), answers);
    assertEquals("success", answers.next());
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("Order 12 is ready", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
  }

  @Test
  public void alarmCallWithAnUnknownFileReportsError() throws Exception {
    printer.alarmCall(alarm("x", "nosuch"), answers);
    assertEquals("error", answers.next());
  }
}
