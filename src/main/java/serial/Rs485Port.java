package serial;

import com.alibaba.fastjson.JSONObject;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.ByteArrayOutputStream;

/**
 * A device on an RS485 serial port: 8 data bits, 1 stop bit, no parity.
 */
public class Rs485Port {
	/** How long a command waits for the device's answer to begin. */
	private static final int ANSWER_MILLIS = 2000;
	private final String device;
	private final int baudrate;
	private SerialPort port;
	public boolean opened = false;

	public Rs485Port(String device, int baudrate) {
		this.device = device;
		this.baudrate = baudrate;
	}

	public JSONObject openPort() {
		try {
			port = SerialPort.getCommPort(device);
			port.setComPortParameters(baudrate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
			// a read waits at most 100 ms for its first byte
			port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
			opened = port.openPort();
		} catch (SerialPortInvalidPortException e) {
			opened = false;
		}
		JSONObject res = new JSONObject();
		res.put("result", opened ? "success" : "error");
		res.put("msg", opened ? "" : "open " + device + " fail");
		return res;
	}

	/**
	 * The command is hex text such as "01 03 00 00 00 01 84 0A"; the answer comes back as hex.
	 */
	public void sendAsync(String command, UniJSCallback callback) {
		String hex = command.replaceAll("\\s", "");
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		send(data, callback);
	}

	/**
	 * Writes data on a background thread, then reads until the answer pauses, or for ANSWER_MILLIS
	 * when none comes.
	 */
	protected void send(byte[] data, UniJSCallback callback) {
		new Thread(() -> {
			JSONObject res = new JSONObject();
			res.put("result", "error");
			if (port.writeBytes(data, data.length) != data.length) {
				res.put("msg", "write error");
			} else {
				ByteArrayOutputStream answer = new ByteArrayOutputStream();
				byte[] buffer = new byte[256];
				long end = System.currentTimeMillis() + ANSWER_MILLIS;
				int read = 0;
				while (System.currentTimeMillis() < end && (read = port.readBytes(buffer, buffer.length)) >= 0) {
					if (read == 0 && answer.size() > 0) break;
					answer.write(buffer, 0, read);
				}
				if (read < 0) {
					res.put("msg", "read error");
				} else {
					StringBuilder text = new StringBuilder();
					for (byte b : answer.toByteArray()) {
						text.append(String.format(text.length() == 0 ? "%02X" : " %02X", b));
					}
					res.put("result", "success");
					res.put("data", text.toString());
				}
			}
			callback.invoke(res.toString());
		}).start();
	}
}
