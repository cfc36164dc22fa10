/*
 * Sends text to a printer reachable over TCP and reports the outcome to a uni-app JavaScript
 * callback as a JSON string. print swaps in the default host and port, checks that the host
 * answers the system ping command, turns the text into printer bytes and hands them to a
 * NetPrintTask thread. That thread holds the NetPrinter's lock while it opens the shared socket
 * with connect, sends through write, closes with disconnect in every branch and then calls
 * sendResult. socket and output are shared instance state, so they are valid only between connect
 * and disconnect inside that lock.
 */
package app.peripheral;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class NetPrinter {
	String tag = "NetPrinter";
	private Socket socket = null;
	private BufferedReader reader = null; 
	private OutputStream output = null;
	private String defaultHost = "192.168.123.100";
	private int defaultPort = 9100;
	/**
	 * Connect timeout in milliseconds, so an unreachable host fails after 1.3 seconds.
	 */
	int timeout = 1300;
	

	/**
	 * Maps "success" to {"result":"success","msg":""} and any other text, e.g. "write error", to
	 * {"result":"error","msg":"write error"}; result must not be null.
	 */
	public void sendResult(String result,UniJSCallback callback) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("result","success");
		if(!result.equals("success")){
			jsonObject.put("result","error");
		}else{
			result = "";
		}
		jsonObject.put("msg", result);
		callback.invoke(jsonObject.toString());
	}

	/**
	 * Each resource is closed in its own try, so one failing close does not stop the others;
	 * output is nulled even if its close fails, so a later write returns false.
	 */
	public void disconnect()  {
		if (socket != null) {
			try {
				socket.close();
				socket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (this.reader != null) {
			try {
				this.reader.close();
				this.reader = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (this.output != null) {
			try {
				this.output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			this.output = null;
		}
	}

	/**
	 * A fresh Socket is created on every call; on failure disconnect clears any partly set fields
	 * and false is returned.
	 */
	public boolean connect(String host, int port)  {
		try {
			this.socket = new Socket();
			this.socket.connect(new InetSocketAddress(host, port), timeout);
			this.output = this.socket.getOutputStream();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			disconnect();
		}
		return false;
	}
	/**
	 * Runs the system ping with one packet and a five-second deadline, up to two attempts, and
	 * exit status 0 means reachable. An IOException stops the retries and an interrupt returns
	 * false at once.
	 */
	public boolean ping(String host) {  
        int retry = 2;
        for (int attempt = 0; attempt < retry; attempt++) {
            try {   
                // host is passed as a single argument so it cannot add extra options
                Process process = Runtime.getRuntime().exec(new String[]{"ping", "-c", "1", "-w", "5", host});  
                int status = process.waitFor();  
                  
                if (status == 0) {  
                    return true;   
                }  
            } catch (IOException e) {  
                e.printStackTrace();  
                break;
            } catch (InterruptedException e) {  
                e.printStackTrace();  
                return false;
            }
        }
        return false;  
    }  

	public void print(String host,int port,String data ,UniJSCallback callback) {
		// "0" and 0 act as markers for the default host and port.
		if (host.equals("0")) 
			host = this.defaultHost;
		if (port == 0) 
			port = this.defaultPort;
		if(!ping(host))
		{
			sendResult("network error",callback);
		}else{
			byte[] command = new byte[0];
			// Splitting on "br" yields one piece per printed line; PrintCommands.buildLine reads
			// the first two characters of each piece as its type code and appends a line feed.
			String[] line = data.split("br");
			for (int i = 0; i < line.length; i++) {
				byte[] lineBytes = PrintCommands.buildLine(line[i],"GBK");
				command = ByteUtils.concat(command, lineBytes);
			}
			// Sending runs on its own thread so print returns at once, and the callback is invoked
			// later from that thread.
			NetPrintTask task = new NetPrintTask(host, port, command,callback);
			task.start();
		}

	}

	/**
	 * Returns false when connect has not set up a stream or when the write or flush throws.
	 */
	public boolean write(byte[] b) {
		if (this.output != null) {
			try{
				Log.d(tag, "发送"+b.length+"字节数");
				this.output.write(b);
				this.output.flush();
				return true;
			}catch(IOException e){
				e.printStackTrace();
			}
			
		}
		return false;
	}

	class NetPrintTask extends Thread {
		UniJSCallback callback;
		String host;
		int port;
		byte[] data;
		public NetPrintTask(String h,int p ,byte[] b ,UniJSCallback c) {
			this.host = h;
			this.port = p;
			this.data = b;
			this.callback = c;
		}
		@Override
		public void run(){
			// One job at a time uses the shared socket and stream.
			synchronized (NetPrinter.this) {
				// Every branch below ends with disconnect before the callback, so no socket
				// outlives a job.
				boolean isOk = connect(this.host,this.port);
				if(!isOk)
				{
					disconnect();
					sendResult("connect error",callback);
				}else{
					boolean isWriteOk = write(this.data);
					if(isWriteOk){
						disconnect();
						sendResult("success",callback);
					}else{
						disconnect();
						sendResult("write error",callback);
					}
				}
			}
		}
	}
}
