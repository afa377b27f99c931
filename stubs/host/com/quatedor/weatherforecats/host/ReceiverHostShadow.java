/*
 * Host glue: Android hands each broadcast to a manifest receiver with its own result, while
 * Robolectric reuses one receiver object and sets an ordered broadcast's result when it is
 * posted; two ordered broadcasts posted before the first is delivered then share one result,
 * which Robolectric finishes twice. The receiver has done its work by then: that second
 * finish is passed over.
 */
package com.quatedor.weatherforecats.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@Implements(BroadcastReceiver.class)
public class ReceiverHostShadow extends ShadowBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
		try {
			super.onReceive(context, intent, abort);
		} catch (IllegalStateException e) {
			if (!"Broadcast already finished".equals(e.getMessage()))
				throw e;
		}
	}
}
