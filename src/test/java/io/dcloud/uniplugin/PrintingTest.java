package io.dcloud.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PrintingTest {
  private static final String SUCCESS = "{\"result\":\"success\",\"msg\":\"\"}";
  private static final String PRINTED = "{\"result\":\"success\",\"msg\":\"print jobs success\"}";
  private PrinterModule printer;

  @Before
  public void createModule() throws Exception {
    printer = DeviceStandIns.module(PrinterModule.class);
  }

  private static JSONObject job(String ip, int port, String data) {
    JSONObject options = new JSONObject();
    options.put("ip", ip);
    options.put("port", port);
    options.put("data", data);
    return options;
  }

  /** Runs the job against a printer listening on loopback and returns what it received. */
  private byte[] printOnLoopback(boolean label, String data) throws Exception {
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      Answers answers = new Answers();
      if (label) {
        printer.codePrint(job("127.0.0.1", server.getLocalPort(), data), answers);
      } else {
        printer.netPrint(job("127.0.0.1", server.getLocalPort(), data), answers);
      }
      assertEquals(SUCCESS, answers.next());
      try (Socket socket = server.accept()) {
        return socket.getInputStream().readAllBytes();
      }
    }
  }

  @Test
  public void netPrintSendsTheReceipt() throws Exception {
    assertArrayEquals(new byte[] {27, 97, 1, 29, 33, 0, 'H', 'i', 10, 27, 112, 0, 60, (byte) 255, 10},
        printOnLoopback(false, "01Hibrop"));
  }

  @Test
  public void codePrintSendsTheLabelScript() throws Exception {
    assertEquals("SIZE 40 mm,30 mm\r\nGAP 2 mm\r\n DIRECTION 1\r\nCLS\r\n"
        + "TEXT 9,20,\"TSS24.BF2\",0,1,1,\"Tag\"\r\nBARCODE 9,55,\"128\",70,0,0,2,4,\"123\"\r\nPRINT 1,1\r\n",
        new String(printOnLoopback(true, "11Tagbrba123"), "GBK"));
  }

  @Test
  public void netPrintReportsConnectAndNetworkErrors() throws Exception {
    int closedPort;
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      closedPort = server.getLocalPort();
    }
    Answers answers = new Answers();
    printer.netPrint(job("127.0.0.1", closedPort, "00x"), answers);
    assertEquals("{\"result\":\"error\",\"msg\":\"connect error\"}", answers.next());
    // a host that ping cannot reach
    printer.netPrint(job("", 9100, "00x"), answers);
    assertEquals("{\"result\":\"error\",\"msg\":\"network error\"}", answers.next());
  }

  @Test
  public void initPrinterConnectsAndUsbPrintPrints() throws Exception {
    DeviceStandIns.addUsbDevice(UsbConstants.USB_CLASS_PRINTER);
    Answers connected = new Answers();
    printer.initPrinter(connected);
    assertEquals("success", connected.next());
    Answers printed = new Answers();
    printer.usbPrint("00Hi", printed);
    assertEquals(PRINTED, printed.next());
    assertArrayEquals(new byte[] {27, 97, 0, 29, 33, 0, 'H', 'i', 10}, DeviceStandIns.usbReceived(printer));
  }

  @Test
  public void usbPrintBeforeConnectingPrintsTheParkedJobOnce() throws Exception {
    DeviceStandIns.addUsbDevice(UsbConstants.USB_CLASS_PRINTER);
    Answers answers = new Answers();
    printer.usbPrint("fm", answers);
    // the connection's answer and the print job's, in either order
    assertEquals(Set.of("success", PRINTED), Set.of(answers.next(), answers.next()));
    assertArrayEquals(new byte[] {27, 66, 3, 2, 10}, DeviceStandIns.usbReceived(printer));
  }

  /** Counts the connections closed. */
  @Implements(UsbDeviceConnection.class)
  public static class ShadowClosingConnection extends ShadowUsbDeviceConnection {
    static int closed;

    @Implementation
    protected void close() {
      closed++;
    }
  }

  @Test
  @Config(shadows = ShadowClosingConnection.class)
  public void initPrinterAgainClosesTheOpenConnection() throws Exception {
    DeviceStandIns.addUsbDevice(UsbConstants.USB_CLASS_PRINTER);
    Answers answers = new Answers();
    printer.initPrinter(answers);
    printer.initPrinter(answers);
    assertEquals(1, ShadowClosingConnection.closed);
  }

  @Test
  public void initPrinterWithoutAPrinterInterfaceReportsError() throws Exception {
    DeviceStandIns.addUsbDevice(UsbConstants.USB_CLASS_HID);
    Answers answers = new Answers();
    printer.initPrinter(answers);
    assertEquals("error", answers.next());
  }
}
