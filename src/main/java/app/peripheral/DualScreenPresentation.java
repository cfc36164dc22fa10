package app.peripheral;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.dcloud.uniplugin.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Customer display on the second screen: a slider of images beside the order's rows and total.
 */
public class DualScreenPresentation extends Presentation {
	private static final int SLIDE_MILLIS = 5000;
	private ImageView slider;
	private LinearLayout rows;
	private TextView total;
	private List sliderItems = new ArrayList();
	private int slide = 0;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/** Shows the next slider item every SLIDE_MILLIS. */
	private final Runnable nextSlide = new Runnable() {
		@Override
		public void run() {
			if (sliderItems.isEmpty()) return;
			slider.setImageURI(Uri.parse(String.valueOf(sliderItems.get(slide++ % sliderItems.size()))));
			handler.postDelayed(this, SLIDE_MILLIS);
		}
	};

	/**
	 * Created for the window type TYPE_SYSTEM_ALERT, which PrinterModule sets before show().
	 */
	public DualScreenPresentation(Context context, Display display) {
		super(context, display, 0, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		setContentView(R.layout.dual_screen);
		slider = findViewById(R.id.slider);
		rows = findViewById(R.id.rows);
		total = findViewById(R.id.total);
	}

	public void setSliderItems(List items) {
		handler.removeCallbacks(nextSlide);
		sliderItems = items;
		slide = 0;
		nextSlide.run();
	}

	/** A row under label; subtotal becomes the order's total. */
	public void orderAdd(String label, String name, String number, String price, String subtotal) {
		TextView row = new TextView(getContext());
		row.setTag(label);
		row.setTextColor(Color.BLACK);
		row.setTextSize(24);
		row.setText(label + ". " + name + "  " + number + " x " + price);
		rows.addView(row);
		total.setText(subtotal);
	}

	public void orderDelete(String label, String subtotal) {
		rows.removeView(rows.findViewWithTag(label));
		total.setText(subtotal);
	}

	public void orderClear() {
		rows.removeAllViews();
		total.setText("");
	}
}
