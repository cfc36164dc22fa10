package io.dcloud.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The serial devices stand in as the far ends of socat pseudo-terminal pairs. */
@RunWith(RobolectricTestRunner.class)
public class SerialPortModuleTest {
  private SerialPortModule serial;
  private Process socat;
  private File plugin;
  private File device;

  @Before
  public void startPair() throws Exception {
    serial = DeviceStandIns.module(SerialPortModule.class);
    File folder = Files.createTempDirectory("serial").toFile();
    plugin = new File(folder, "plugin");
    device = new File(folder, "device");
    socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + plugin, "pty,raw,echo=0,link=" + device).start();
    for (int i = 0; i < 50 && !(plugin.exists() && device.exists()); i++) Thread.sleep(100);
  }

  @After
  public void stopPair() {
    socat.destroy();
  }

  private JSONObject options(String port, String key, Object value) {
    JSONObject options = new JSONObject();
    options.put("port", port);
    options.put("baudrate", 9600);
    options.put(key, value);
    return options;
  }

  /** What the device end receives, the first count bytes. */
  private byte[] deviceReads(int count) throws Exception {
    byte[] bytes = new byte[count];
    try (DataInputStream in = new DataInputStream(new FileInputStream(device))) {
      in.readFully(bytes);
    }
    return bytes;
  }

  @Test
  public void testSyncFuncAnswersSuccess() {
    assertEquals("{\"code\":\"success\"}", serial.testSyncFunc().toString());
  }

  @Test
  public void multi485SendsTheCommandAndReturnsTheAnswer() throws Exception {
    Answers answers = new Answers();
    serial.multi485(options(plugin.getPath(), "command", "01 03 00 00 00 01 84 0A"), answers);
    try (FileOutputStream out = new FileOutputStream(device)) {
      assertArrayEquals(new byte[] {1, 3, 0, 0, 0, 1, (byte) 0x84, 10}, deviceReads(8));
      out.write(new byte[] {1, 3, 2, 0, 10, (byte) 0xB8});
      assertEquals("{\"result\":\"success\",\"data\":\"01 03 02 00 0A B8\"}", answers.next());
    }
  }

  @Test
  public void ledSerailShowsTheAmount() throws Exception {
    Answers answers = new Answers();
    JSONObject options = options(plugin.getPath(), "data", "12.50");
    options.put("type", 2);
    serial.ledSerail(options, answers);
    assertEquals("\u001b@\u001bs2\u001bQA12.50\r", new String(deviceReads(14)));
    assertEquals("{\"result\":\"success\",\"data\":\"\"}", answers.next());
  }

  @Test
  public void aMissingDeviceGivesTheOpenError() throws Exception {
    Answers answers = new Answers();
    serial.multi485(options("/dev/nosuch", "command", "01"), answers);
    JSONObject error = (JSONObject) answers.next();
    assertEquals("error", error.getString("result"));
    serial.ledSerail(options("/dev/nosuch", "data", "1"), answers);
    assertEquals("error", answers.next());
  }
}
