/*
 * Drives up to two USB printers and reports to uni-app JavaScript callbacks. reset closes any open
 * slots and rescans through requestPermissions, which connects devices already permitted and asks
 * permission for the rest. usbReceiver connects a device once permission is granted and calls
 * reset on any attach or detach. connectDevice finds a printer-class interface with a bulk OUT
 * endpoint, claims it, fills a free slot of the parallel devices, connections and endpoints
 * arrays, prints any pendingData and tells connectCallback the state. print builds bytes on the
 * caller's thread and UsbPrintTask sends them to every connected slot through sendBytes.
 */
package app.peripheral;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 描述：USB打印辅助工具
 */
public class UsbPrinter {
	/**
	 * devices, connections and endpoints are parallel arrays: index i of each describes the same
	 * printer, and a slot is in use when its connection is non-null.
	 */
	public  UsbDevice[] devices = new UsbDevice[2];
	private Context context;
	private UsbManager usbManager;
	private UsbDeviceConnection[] connections = new UsbDeviceConnection[2];
	private UsbEndpoint[] endpoints = new UsbEndpoint[2];
	private UniJSCallback connectCallback;
	public UniJSCallback printCallback;

	private int counter = 0;
	private boolean receiverRegistered = false;
	/**
	 * Text to print as soon as a device connects; connectDevice prints it with printCallback and
	 * then clears it.
	 */
	public String pendingData = "";

	public UsbPrinter(Context con,UniJSCallback callback) {
		this.context = con;
		this.connectCallback = callback;
	}

	/**
	 * A permission grant connects the device. An attach or detach closes all slots and rescans.
	 */
	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The device extra is read for permission answers and for attach or detach broadcasts;
			// connectDevice does nothing with a null device except report the state.
			UsbDevice device = intent
					.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (ACTION_USB_PERMISSION.equals(action)) {
				// This is the same lock sendBytes takes, so a slot is not filled while a send is
				// running.
				synchronized (UsbPrinter.this) {
					if (intent.getBooleanExtra(
							UsbManager.EXTRA_PERMISSION_GRANTED, false)) {// 允许权限申请
						connectDevice(device);
					}
				}
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				Log.i("UsbPrinter", "设备拔出");

				reset();

			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				Log.i("UsbPrinter", "设备插入");

				reset();
			}
		}
	};

	/**
	 * Action of the private broadcast that carries the user's permission answer back to
	 * usbReceiver.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	@TargetApi(21)
	private void requestPermissions() {
		// 获取USB管理器
		usbManager = (UsbManager) context
				.getSystemService(Context.USB_SERVICE);
		// 遍历USB设备并判断权限状态
		HashMap<String, UsbDevice> list = usbManager.getDeviceList();
		// Devices without permission get a request whose answer arrives later in usbReceiver;
		// devices that already have permission connect at once.
		for (UsbDevice device : list.values()) {
			if (!usbManager.hasPermission(device)) {
				// 没有权限去申请，同时注册一个 receiver 用来接收用户授权通知
				// The system fills in the device and the answer, so the intent is mutable and, as
				// Android 14 asks of a mutable one, names this package.
				Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
				PendingIntent pendingIntent = PendingIntent.getBroadcast(
						context, 0, intent, Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
				// 注册一个广播事件，用于监听用户是否授权使用该USB设备
				IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
				filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
				filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
				// The receiver is registered once per instance and only here, so attach and detach
				// are heard only after some device has needed permission; on API 33 and later it
				// is registered as not exported.
				if (!receiverRegistered) {
					if (Build.VERSION.SDK_INT >= 33) {
						context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
					} else {
						context.registerReceiver(usbReceiver, filter);
					}
					receiverRegistered = true;
				}
				// 申请用户对指定设备的授权
				usbManager.requestPermission(device, pendingIntent);
			} else {
				// 连接USB设备
				connectDevice(device);
			}
		}
	}

	private void connectDevice(UsbDevice device) {
		if (device != null) {
			// Searches for the first printer-class interface that has a bulk OUT endpoint; an
			// interface lacking one is skipped with continue.
			int classId = UsbConstants.USB_CLASS_PRINTER;
			int interfaceCount = device.getInterfaceCount();
			UsbInterface usbInterface = null;
			UsbEndpoint usbEndpoint = null;
			int i;
			for (i = 0; i < interfaceCount; i++) {
				usbInterface = device.getInterface(i);
				if (usbInterface.getInterfaceClass() == classId) {
					final int endpointCount = usbInterface.getEndpointCount();
					int j;
					for (j = 0; j < endpointCount; j++) {
						usbEndpoint = usbInterface.getEndpoint(j);
						if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT
								&& usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
							break;
						}
					}
					if (j == endpointCount) {
						continue;
					}
					break;
				}
			}
			// i reaches interfaceCount only when no interface qualified; otherwise both loops
			// broke, so usbInterface and usbEndpoint still hold the match.
			if (i == interfaceCount) {
				Log.i("UsbPrinter", "无打印机");
			} else {
				final UsbDeviceConnection connection = usbManager.openDevice(device);
				// Passing true to claimInterface makes Android detach any kernel driver from the
				// interface so this connection can claim it.
				if (connection != null && connection.claimInterface(usbInterface, true)) {
					Log.i("UsbPrinter", "打开成功");
					int len = connections.length;

					// The connection goes into the first empty slot.
					for (int idx=0; idx<len; idx++){
						if(this.connections[idx] == null){
							this.connections[idx] = connection;
							devices[idx] = device;
							endpoints[idx] = usbEndpoint;
							break;
						}
					}
					

					// A print requested before any device was connected is sent now with
					// printCallback.
					if(!pendingData.equals("")){
						print(pendingData,printCallback);
						pendingData = "";
					}
				}
			}

		}
		// Runs on every call, including a null device or one without a printer interface, and
		// reports whether any slot is connected rather than whether this device connected;
		// invokeAndKeepAlive keeps the callback usable for later events.
		if(isConnected()){
			connectCallback.invokeAndKeepAlive("success");
		}else{
			connectCallback.invokeAndKeepAlive("error");
		}
	}
	/**
	 * Closes every open connection and clears that slot in all three arrays.
	 */
	public void closeConnections() {
		int len = connections.length;
		for (int i=0;i<len;i++){
			if(connections[i] != null){
				this.connections[i].close();
				this.connections[i] = null;
			}
			
			devices[i] = null;
			endpoints[i] = null;
		}
	}
	public boolean isConnected(){
		boolean conn = false;
		int len = connections.length;
		for (int i=0;i<len;i++){
			if(connections[i] != null){
				conn = true;
				break;
			}
		}
		return conn;
	}

	public void reset(){
		closeConnections();
		// Fresh arrays replace the cleared ones before the rescan fills them again.
		devices = new UsbDevice[2];
		connections = new UsbDeviceConnection[2];
		endpoints = new UsbEndpoint[2];
		requestPermissions();
	}
	/**
	 * Lines are split on "br" and built with buildLine in GBK even when nothing is connected; in
	 * that case the task reports an error without sending.
	 */
	public void print(String data,UniJSCallback callback){
		String result = "success";
		String msg = "";
		if(!isConnected()){
			result = "error";
			msg = "usb connect fail!";
		}
		byte[] command = new byte[0];
		String[] line = data.split("br");
		for (int i = 0; i < line.length; i++) {
			byte[] lineBytes = PrintCommands.buildLine(line[i],"GBK");
			command = ByteUtils.concat(command, lineBytes);
		}
		
		UsbPrintTask usbPrintTask = new UsbPrintTask(result,msg,command,callback); 
		usbPrintTask.start();
		
		
	}

	

	/**
	 * Sends the same bytes to every connected slot with a bulk transfer timeout of 10 * 1000 ms,
	 * where a negative return means failure. The returned value is that of the last slot tried,
	 * e.g. a failure in slot 0 followed by success in slot 1 returns true.
	 */
	public boolean sendBytes(byte[] data) {
		int len = connections.length;
		synchronized(this){
			boolean success = false; 
			for(int idx=0; idx<len; idx++){
				if(this.connections[idx] != null){
					// A connected slot without an endpoint ends the loop and keeps the result
					// gathered so far.
					if(this.endpoints[idx] == null){
						break;
					}
					int idxResult = this.connections[idx].bulkTransfer(this.endpoints[idx],data, data.length, 10 * 1000);
					
					if(idxResult < 0){
						Log.i("UsbPrinter","发送失败 "+idx);
						success = false;
					}else{
						Log.i("UsbPrinter", idx+"发送"+idxResult+"字节数");
						success = true;
					}
					

				}
			}
			return success;
		}
	}

	private class UsbPrintTask extends Thread {
		UniJSCallback callback;
		String result = "";
		String msg = "";
		byte[] data;

		public UsbPrintTask(String r,String m, byte[] b, UniJSCallback c){
			this.result = r;
			this.msg = m;
			this.data = b;
			this.callback = c;
		}
		@Override
		public void run(){

			if (this.result.equals("success")) {
				boolean status = sendBytes(data);
				if (!status) {
					result = "error";
					this.msg ="print jobs fail";
				} else {
					result = "success";
					this.msg ="print jobs success";
				}
			}

			// Reached both when print found no connection and after a failed send; either way msg
			// becomes "connect fail" and all slots are closed, so later prints fail until a device
			// connects again.
			if (this.result.equals("error")) {
				msg = "connect fail";
				closeConnections();
			}
			// The callback gets the result as a JSON string, e.g. {"result":"success","msg":"print
			// jobs success"}.
			final JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("result", result);
				jsonObject.put("msg", msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
			callback.invoke(jsonObject.toString());
		}
	}
}
