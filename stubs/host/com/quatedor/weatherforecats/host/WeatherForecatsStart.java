/*
 * The program's start under Robolectric, its host here (see README): starts the stand-in weather
 * server, launches the launcher activity (with the phone turned: -Dorientation=land), gives the
 * device location (-Dlocation=lat,lon), adds a home-screen widget, runs until the weather or the
 * error screen shows, prints the screen's texts and writes target/screen.png and target/widget.png.
 */
package com.quatedor.weatherforecats.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.quatedor.weatherforecats.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Clock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherForecatsStart {
	@Test
	public void start() throws Exception {
		String[] location = System.getProperty("location", "42.36,-71.06").split(",");
		RuntimeEnvironment.setQualifiers(System.getProperty("orientation", "port"));
		WeatherStandInServer server = new WeatherStandInServer(WeatherStandInServer.DATA_FILE, Clock.systemUTC()).start();
		try {
			AndroidHost host = new AndroidHost();
			host.setDeviceLocation(Double.parseDouble(location[0]), Double.parseDouble(location[1]));
			Activity activity = host.launch();
			int widgetId = host.addWidget();
			View details = activity.findViewById(R.id.app_weather_details);
			View more = activity.findViewById(R.id.app_more);
			host.runUntil(() -> details.isShown() || more.isShown(), 60000);
			host.runUntilIdle(10000); // the widget's update runs in the background
			System.out.println("== Screen ==\n" + AndroidHost.visibleTexts(activity.getWindow().getDecorView()));
			View widget = host.widgetView(widgetId);
			widget.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));
			widget.layout(0, 0, 300, 160);
			png(activity.getWindow().getDecorView(), "target/screen.png");
			png(widget, "target/widget.png");
			System.out.println("Wrote target/screen.png and target/widget.png");
		} finally {
			server.stop();
		}
	}

	private static void png(View v, String path) throws IOException {
		Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
