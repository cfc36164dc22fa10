/*
 * Lets uni-app JavaScript drive shop peripherals: USB and network receipt printers, a
 * customer-facing presentation on a second display, and a call alarm that plays a sound and then
 * speaks text. Each printer and the presentation are built lazily on first use and kept in fields,
 * so later calls reuse the same object. Results go back through the UniJSCallback, either as plain
 * "success"/"error" strings or as JSON with "result" and "content" keys. The product and slider
 * methods only work after doubleScreen has created the presentation; before that they report
 * "error".
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.Display;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import app.peripheral.DualScreenPresentation;
import app.peripheral.NetPrinter;
import app.peripheral.NetworkPrinter;
import app.peripheral.UsbPrinter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public  class PrinterModule extends UniModule {
  public static int REQUEST_CODE = 1000;
  String TAG = "UsbPrinterModule";

  private DualScreenPresentation mDoubleScreen = null;
  private UsbPrinter mUsbPrint = null;
  private NetPrinter mNetPrint = null;
  private NetworkPrinter mCodePrint = null;
  private Display[] displays;
  private MediaPlayer mCallPlayer=null;
  private TextToSpeech mTts=null;



  /**
   * Builds a MediaPlayer and, through reflection, gives it a SubtitleController whose internal
   * mHandler is set to a new Handler on the calling thread. If any of these hidden classes or
   * members cannot be found or set, the plain player is returned unchanged, so callers always get
   * a usable MediaPlayer.
   */
  private MediaPlayer getMediaPlayer(Context context) {
    MediaPlayer mediaPlayer = new MediaPlayer();
    try {
      Class mediaTimeProvider = Class.forName("android.media.MediaTimeProvider");
      Class subtitleController = Class.forName("android.media.SubtitleController");
      Class anchorClass = Class.forName("android.media.SubtitleController$Anchor");
      Class listenerClass = Class.forName("android.media.SubtitleController$Listener");
      Constructor constructor = subtitleController.getConstructor(Context.class, mediaTimeProvider, listenerClass);
      Object controller = constructor.newInstance(context, null, null);

      Field f = subtitleController.getDeclaredField("mHandler");
      f.setAccessible(true);
      try {
        f.set(controller, new Handler());
      } catch (IllegalAccessException e) {
        return mediaPlayer;
      } finally {
        f.setAccessible(false);
      }

      Method setSubtitleAnchor = mediaPlayer.getClass().getMethod("setSubtitleAnchor",
        subtitleController, anchorClass);
      setSubtitleAnchor.invoke(mediaPlayer, controller, null);
    } catch (Exception e) {
      // 和兼容相关的异常，都会走到这里
    }
    return mediaPlayer;
  }

  @UniJSMethod(uiThread = true)
  public void initPrinter(UniJSCallback callback) {
    // The callback is handed to UsbPrinter only when the printer is first created; later calls
    // keep the first callback and only trigger reset.
    if (mUsbPrint == null) mUsbPrint = new UsbPrinter(mUniSDKInstance.getContext(), callback);
    mUsbPrint.reset();
  }

  @UniJSMethod(uiThread = true)
  public void usbPrint(String data, UniJSCallback callback) {
    try {
      if (mUsbPrint == null) {
        mUsbPrint = new UsbPrinter(mUniSDKInstance.getContext(), callback);
      }
      // When the printer is not connected, the data and callback are stored on the printer instead
      // of being printed, and reset is called.
      if (mUsbPrint.isConnected()) {
        mUsbPrint.print(data, callback);
      } else {
        mUsbPrint.pendingData = data;
        mUsbPrint.printCallback = callback;
        mUsbPrint.reset();
      }
    } catch (Exception e) {
      // Any exception from creating the printer or printing is reported to JavaScript as
      // {"result":"error","content":"IO error"}.
      e.printStackTrace();
      JSONObject obj = new JSONObject();
      obj.put("result", "error");
      obj.put("content", "IO error");
      callback.invoke(obj.toString());
    }
  }

  @UniJSMethod(uiThread = true)
  public void netPrint(JSONObject options, UniJSCallback callback) {
    String ip = options.getString("ip");
    int port = options.getInteger("port");
    String data = options.getString("data");
    try {
      if (mNetPrint == null) {
        mNetPrint = new NetPrinter();
      }
      // Reads ip, port and data from the options map. codePrint takes the same keys but goes
      // through NetworkPrinter.printAsync.
      mNetPrint.print(ip, port, data, callback);
    } catch (Exception e) {
      e.printStackTrace();
      JSONObject obj = new JSONObject();
      obj.put("result", "error");
      obj.put("content", "IO error");
      callback.invoke(obj.toString());
    }
  }

  @UniJSMethod(uiThread = true)
  public void codePrint(JSONObject options, UniJSCallback callback) {
    String ip = options.getString("ip");
    int port = options.getInteger("port");
    String data = options.getString("data");
    try {
      if (mCodePrint == null) {
        mCodePrint = new NetworkPrinter();
      }
      mCodePrint.printAsync(ip, port, data, callback);
    } catch (Exception e) {
      e.printStackTrace();
      JSONObject obj = new JSONObject();
      obj.put("result", "error");
      obj.put("content", "IO error");
      callback.invoke(obj.toString());
    }
  }

  @UniJSMethod(uiThread = true)
  public void setSlider(List items, UniJSCallback callback) {
    // Reports "error" without doing anything if doubleScreen has not yet created the presentation.
    String result = "error";
    if (mDoubleScreen != null){
      mDoubleScreen.setSliderItems(items);
      result = "success";
    }
    callback.invoke(result);
  }

  @UniJSMethod(uiThread = true)
  public void addProduct(JSONObject options, UniJSCallback callback) {
    String result = "error";
    if (mDoubleScreen != null) {
      // The JavaScript keys differ from the argument names: "index" is passed as the label and
      // "detail" as the current subtotal.
      String label = options.getString("index");
      String name = options.getString("name");
      String number = options.getString("number");
      String price = options.getString("price");
      String curSubtotal = options.getString("detail");
      mDoubleScreen.orderAdd(label, name, number, price, curSubtotal);
      result = "success";
    }
    callback.invoke(result);
  }

  @UniJSMethod(uiThread = true)
  public void delProduct(JSONObject options, UniJSCallback callback) {
    String result = "error";
    if (mDoubleScreen != null) {
      String label = options.getString("index");
      // The "number" key is passed as the subtotal argument to orderDelete.
      String subtotal = options.getString("number");
      mDoubleScreen.orderDelete(label, subtotal);
      result = "success";
    }

    callback.invoke(result);
  }

  @UniJSMethod(uiThread = true)
  public void clearProduct(UniJSCallback callback) {
    String result = "error";
    if (mDoubleScreen != null) {
      mDoubleScreen.orderClear();
      result = "success";
    }

    callback.invoke(result);
  }

  @UniJSMethod(uiThread = true)
  public void doubleScreen(UniJSCallback callback) {
    String result = "error";

    // The display lookup happens only once. After the presentation exists, later calls just show
    // it again.
    if (mDoubleScreen == null) {
      try {
        Context context = mUniSDKInstance.getContext();
        DisplayManager displayManager = (DisplayManager) context.getSystemService(
          Context.DISPLAY_SERVICE);
        displays = displayManager.getDisplays();
        // show the customer display on the second screen, if there is one
        if (displays.length > 1) {
          mDoubleScreen = new DualScreenPresentation(context.getApplicationContext(), displays[1]);
          // The presentation is built on the application context, not an activity, so it is given
          // a system alert window type.
          mDoubleScreen.getWindow()
            .setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
          mDoubleScreen.show();
        }

        // "success" is reported even when there is only one display. In that case nothing is shown
        // and mDoubleScreen stays null, so the next call repeats the lookup.
        result = "success";
      } catch (Exception e) {
        e.printStackTrace();
      }

    } else {
      mDoubleScreen.show();
      result = "success";
    }
    callback.invoke(result);
  }

  @UniJSMethod(uiThread = true)
  public void alarmCall(JSONObject options, UniJSCallback callback) {
    String res="";
    String call_txt=options.getString("content");
    String call_file=options.getString("file");
    Context context=mUniSDKInstance.getContext();
    // An empty file name falls back to the raw resource named "call".
    if (call_file.equals("")) call_file="call";
    try {
      // Any earlier alarm that is still playing is stopped and released before a new player
      // replaces it.
      if(mCallPlayer != null) {
        mCallPlayer.stop();
        mCallPlayer.release();
      }
      mCallPlayer= getMediaPlayer(context);
      String packageName=context.getPackageName();
      // getIdentifier returns 0 for an unknown name, and openRawResourceFd then throws. The
      // general catch turns that into "error".
      int identifier=context.getResources().getIdentifier(call_file,"raw",packageName);
      AssetFileDescriptor afd = context.getResources().openRawResourceFd(identifier);
      mCallPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      afd.close();

      // Preparation is asynchronous, so playback starts in onPrepared rather than here.
      mCallPlayer.prepareAsync();
      mCallPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
          mCallPlayer.start();
        }
      });

      // A fresh TextToSpeech engine is created for each call that has text, shutting down the
      // previous one. Pitch and rate are set only once initialisation succeeds.
      if(call_txt.length() > 0){
        if(mTts != null){
          mTts.stop();
          mTts.shutdown();
          mTts=null;
        }
        mTts=new TextToSpeech(context, new TextToSpeech.OnInitListener() {
          @Override
          public void onInit(int status) {
            if(status == TextToSpeech.SUCCESS){
              mTts.setPitch(1.0f);
              mTts.setSpeechRate(1.0f);
            }
          }
        });
      }

      // speak the text once the alarm sound has finished
      mCallPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
          if (call_txt.length() > 0) mTts.speak(call_txt, TextToSpeech.QUEUE_FLUSH, null);
          // Nulling the field after release means the next alarmCall skips stop/release on a
          // player that is already released.
          mCallPlayer.release();
          mCallPlayer = null;
        }
      });
      // Success means only that playback was scheduled; the sound and speech finish later.
      res="success";
    } catch (IllegalArgumentException | IllegalStateException e) {
      res="error";
    } catch(Exception e) {
      res="error";
    }
    callback.invoke(res);
  }
}
