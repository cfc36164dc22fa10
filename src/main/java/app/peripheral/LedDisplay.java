package app.peripheral;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import serial.Rs485Port;

/**
 * LED customer price display on a serial port.
 */
public class LedDisplay extends Rs485Port {

	public LedDisplay(String device, int baudrate) {
		super(device, baudrate);
	}

	/**
	 * Shows options "data", the amount, with the lamp that options "type" names lit: 0 none,
	 * 1 price, 2 total, 3 received, 4 change.
	 */
	public void sendAsync(JSONObject options, UniJSCallback callback) {
		String lamp = "\u001bs" + options.getIntValue("type");
		send(("\u001b@" + lamp + "\u001bQA" + options.getString("data") + "\r").getBytes(), callback);
	}
}
