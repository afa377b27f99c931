/*
 * Host glue: Robolectric's widget host keeps RemoteViews given by widget id only; this adds the
 * update by provider that the app uses, applying it to each of that provider's widgets. As on a
 * device's widget host, the views change on the main thread, whichever thread sent the update.
 */
package com.quatedor.weatherforecats.host;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class WidgetHostShadow extends ShadowAppWidgetManager {
	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		new Handler(Looper.getMainLooper()).post(() -> updateAppWidget(getAppWidgetIds(provider), views));
	}
}
