package app.peripheral;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * Label printer on the network: sends the TSPL script of a label through NetPrinter's connection.
 */
public class NetworkPrinter extends NetPrinter {

	public void printAsync(String host, int port, String data, UniJSCallback callback) {
		new NetPrintTask(host, port, PrintCommands.buildLabel(data, "GBK"), callback).start();
	}
}
