package io.dcloud.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;

/**
 * Device stand-ins for the example host and the tests, on Robolectric's shadows: a USB device, a
 * second screen, and a media player whose every sound lasts half a second.
 */
public class DeviceStandIns {

  /** Creates a module as the uni-app runtime does, with the application as its context. */
  public static <T extends UniModule> T module(Class<T> type) throws Exception {
    T module = type.getDeclaredConstructor().newInstance();
    module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
    return module;
  }

  /** A device, permission granted, with one interface of the given class and a bulk OUT endpoint. */
  public static void addUsbDevice(int interfaceClass) {
    UsbInterface usbInterface = new UsbInterface(0, 0, "printer", interfaceClass, 1, 2);
    usbInterface.setEndpoints(new Parcelable[] {
      new UsbEndpoint(1 | UsbConstants.USB_DIR_OUT, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
    UsbConfiguration configuration = new UsbConfiguration(1, "receipt", 0, 50);
    configuration.setInterfaces(new Parcelable[] {usbInterface});
    UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5743, 0, 0, 0,
        "stand-in", "receipt printer", "1.0", new UsbConfiguration[] {configuration}, null,
        false, false, false, false, false).build(new IUsbSerialReader.Default());
    UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.USB_SERVICE);
    shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
  }

  /** What the printer in PrinterModule's first USB slot has received so far. */
  public static byte[] usbReceived(PrinterModule module) throws IOException {
    Object printer = ReflectionHelpers.getField(module, "mUsbPrint");
    if (printer == null) return new byte[0];
    UsbDeviceConnection[] connections = ReflectionHelpers.getField(printer, "connections");
    if (connections[0] == null) return new byte[0];
    InputStream received = shadowOf(connections[0]).getOutgoingDataStream();
    byte[] bytes = new byte[received.available()];
    received.read(bytes);
    return bytes;
  }

  /** A second screen, and sounds that play for half a second. */
  public static void addScreenAndMedia() {
    ShadowDisplayManager.addDisplay("w800dp-h480dp");
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
  }
}
