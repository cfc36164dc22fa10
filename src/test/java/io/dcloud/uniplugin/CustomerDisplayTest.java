package io.dcloud.uniplugin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CustomerDisplayTest {
  private PrinterModule printer;
  private final Answers answers = new Answers();

  @Before
  public void createModule() throws Exception {
    DeviceStandIns.addScreenAndMedia();
    printer = DeviceStandIns.module(PrinterModule.class);
  }

  private static JSONObject product(String index, String name, String number, String price, String detail) {
    JSONObject options = new JSONObject();
    options.put("index", index);
    options.put("name", name);
    options.put("number", number);
    options.put("price", price);
    options.put("detail", detail);
    return options;
  }

  private static String rowsAndTotal() {
    Dialog screen = ShadowDialog.getLatestDialog();
    LinearLayout rows = screen.findViewById(R.id.rows);
    StringBuilder shown = new StringBuilder();
    for (int i = 0; i < rows.getChildCount(); i++) {
      shown.append(((TextView) rows.getChildAt(i)).getText()).append(" | ");
    }
    return shown.append(((TextView) screen.findViewById(R.id.total)).getText()).toString();
  }

  @Test
  public void everyJobAnswersErrorBeforeDoubleScreen() throws Exception {
    printer.setSlider(Arrays.asList("a.png"), answers);
    printer.addProduct(product("1", "Tea", "2", "3.00", "6.00"), answers);
    printer.delProduct(product("1", null, "0", null, null), answers);
    printer.clearProduct(answers);
    for (int i = 0; i < 4; i++) assertEquals("error", answers.next());
  }

  @Test
  public void productsChangeTheRowsAndTotal() throws Exception {
    printer.doubleScreen(answers);
    assertEquals("success", answers.next());
    printer.addProduct(product("1", "Tea", "2", "3.00", "6.00"), answers);
    printer.addProduct(product("2", "Cake", "1", "4.50", "10.50"), answers);
    assertEquals("1. Tea  2 x 3.00 | 2. Cake  1 x 4.50 | 10.50", rowsAndTotal());
    printer.delProduct(product("1", null, "4.50", null, null), answers);
    assertEquals("2. Cake  1 x 4.50 | 4.50", rowsAndTotal());
    printer.clearProduct(answers);
    assertEquals("", rowsAndTotal());
  }

  private static String image(int color) throws Exception {
    File file = File.createTempFile("slide", ".png");
    Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file.getPath();
  }

  private static int shownColor() {
    ImageView slider = ShadowDialog.getLatestDialog().findViewById(R.id.slider);
    return ((BitmapDrawable) slider.getDrawable()).getBitmap().getPixel(0, 0);
  }

  @Test
  public void setSliderShowsTheItemsInTurn() throws Exception {
    printer.doubleScreen(answers);
    printer.setSlider(Arrays.asList(image(Color.RED), "file://" + image(Color.GREEN)), answers);
    assertEquals("success", answers.next());
    assertEquals("success", answers.next());
    assertEquals(Color.RED, shownColor());
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertEquals(Color.GREEN, shownColor());
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertEquals(Color.RED, shownColor());
  }
}
