/*
 * Exposes two serial-port operations to JavaScript: sending data to an LED display and sending
 * commands over RS-485. Each port object is created on the first call from that call's "port" and
 * "baudrate" and reused afterwards, so later calls with different values still use the first
 * device. The port is opened on demand; if opening fails, the failure goes to the callback and
 * nothing is sent.
 */
package io.dcloud.uniplugin;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import app.peripheral.LedDisplay;

import serial.Rs485Port;

public class SerialPortModule extends UniModule {
  public static int REQUEST_CODE = 1000;
  String TAG = "SerialPortModule";

  Rs485Port mSerial = null;
  LedDisplay ledSerial = null;

  @UniJSMethod(uiThread = true)
  public void ledSerail(JSONObject options, UniJSCallback callback) {
    String device = options.getString("port");
    int baudrate = options.getInteger("baudrate");

    if (ledSerial == null) {
      ledSerial = new LedDisplay(device, baudrate);
    }

    // The whole options map, not a single field, is passed to the LED display's sendAsync.
    if (ledSerial.opened) {
      ledSerial.sendAsync(options, callback);
    } else {
      JSONObject res = ledSerial.openPort();
      String result = res.getString("result");
      if (result.equals("success")) {
        ledSerial.sendAsync(options, callback);
      } else {
        // Only the "result" string of the open attempt is returned here, while multi485 returns
        // the whole JSON object.
        callback.invoke(result);
      }
    }


  }

  @UniJSMethod(uiThread = true)
  public void multi485(JSONObject options, UniJSCallback callback) {
    String device = options.getString("port");
    int baudrate = options.getInteger("baudrate");
    String command = options.getString("command");

    if (mSerial == null) {
      mSerial = new Rs485Port(device, baudrate);
    }

    if (mSerial.opened) {
      mSerial.sendAsync(command, callback);
    } else {
      JSONObject res = mSerial.openPort();
      String result = res.getString("result");
      if (result.equals("success")) {
        mSerial.sendAsync(command, callback);
      } else {
        callback.invoke(res);
      }
    }
  }


  /**
   * Runs synchronously off the UI thread and returns {"code":"success"} directly instead of
   * through a callback.
   */
  @UniJSMethod(uiThread = false)
  public JSONObject testSyncFunc() {
    JSONObject result = new JSONObject();
    result.put("code", "success");
    return result;
  }

}
