/*
 * Exercises the SVG drawable and the animation loader under Robolectric with native graphics, so
 * bitmaps hold real pixels. It covers drawing markup at its declared size, loading from raw
 * resources, drawables and assets, scaling, parsing animation-list XML into frames, and restarting
 * an animated image view. The XML is parsed with a default DocumentBuilderFactory, which is not
 * namespace-aware. So the android: prefix stays part of each attribute name.
 */
package com.galleza.svglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.quatedor.weatherforecats.AnimatedSVGImageView;
import com.quatedor.weatherforecats.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Document;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SvgLibraryTest {
	private static final String RED_40x20 = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40\" height=\"20\">"
			+ "<rect fill=\"#ff0000\" x=\"0\" y=\"0\" width=\"40\" height=\"20\"/></svg>";
	private final Context context = RuntimeEnvironment.getApplication();

	private static Document doc(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void drawsMarkupAtItsIntrinsicSize() {
		Bitmap bmp = new SVGDrawable(RED_40x20).getBitmap();
		assertEquals(40, bmp.getWidth());
		assertEquals(20, bmp.getHeight());
		// The centre pixel of the 40 by 20 red rect must be opaque red, 0xFFFF0000 as ARGB.
		assertEquals(0xFFFF0000, bmp.getPixel(20, 10));
	}

	@Test
	public void loadsResourcesAndAssets() throws IOException {
		assertEquals(480, new SVGDrawable(context, R.raw.sunnysky).getIntrinsicWidth());
		assertEquals(100, new SVGDrawable(context.getResources(), R.drawable.errorcat).getIntrinsicHeight());
		assertEquals(64, new SVGDrawable(context.getAssets(), "weatherimages/icon/clear_day.svg").getIntrinsicWidth());
	}

	@Test(expected = IOException.class)
	public void missingAssetThrows() throws IOException {
		new SVGDrawable(context.getAssets(), "weatherimages/icon/none.svg");
	}

	@Test
	public void getBitmapScalesKeepingTheAspectForAZeroSide() {
		SVGDrawable d = new SVGDrawable(RED_40x20);
		// A zero side is derived from the other at the 2:1 aspect: height 10 gives width 20, and
		// width 80 gives height 40. With both sides zero the intrinsic 40 by 20 is used, and with
		// both non-zero the requested 10 by 30 is taken as is.
		Bitmap byHeight = d.getBitmap(0, 10);
		assertEquals(20, byHeight.getWidth());
		assertEquals(10, byHeight.getHeight());
		assertEquals(40, d.getBitmap(80, 0).getHeight());
		assertEquals(40, d.getBitmap(0, 0).getWidth());
		Bitmap both = d.getBitmap(10, 30);
		assertEquals(10, both.getWidth());
		assertEquals(30, both.getHeight());
	}

	@Test
	public void imageListReadsTheShippedAnimationUntilAnItemLacksAnAttribute() throws Exception {
		Document shipped = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(context.getAssets().open("catjugglesvg.xml"));
		ArrayList<SVGAnimationDrawableFactory.SVGFrame> frames = SVGAnimationDrawableFactory.loadImageListFromXML(shipped);
		assertEquals(3, frames.size());
		assertEquals("catjuggle2", frames.get(1).getSVGPath());
		assertEquals(200, frames.get(1).getDuration());

		// The first item's hex duration 0x10 is read as 16. The second item lacks a drawable, so
		// reading stops there and the third item is never reached, leaving one frame.
		frames = SVGAnimationDrawableFactory.loadImageListFromXML(doc("<animation-list>"
				+ "<item android:drawable=\"a\" android:duration=\"0x10\"/><item android:duration=\"5\"/><item android:drawable=\"c\" android:duration=\"5\"/></animation-list>"));
		assertEquals(1, frames.size());
		assertEquals(16, frames.get(0).getDuration());
	}

	@Test
	public void loadFromXMLMakesAFramePerInlineSvg() throws Exception {
		// Each item's inline svg becomes a frame, and the newline before the first svg must not
		// get in the way. 0x32 gives the 50 ms asserted for frame 1. The second list has no
		// oneshot attribute and so loops.
		AnimationDrawable ad = SVGAnimationDrawableFactory.loadFromXML(doc("<animation-list android:oneshot=\"true\">"
				+ "<item android:duration=\"100\">\n" + RED_40x20 + "</item><item android:duration=\"0x32\">" + RED_40x20 + "</item></animation-list>"));
		assertTrue(ad.isOneShot());
		assertEquals(2, ad.getNumberOfFrames());
		assertEquals(50, ad.getDuration(1));
		assertEquals(40, ad.getFrame(0).getIntrinsicWidth());
		assertFalse(SVGAnimationDrawableFactory.loadFromXML(doc("<animation-list/>")).isOneShot());
	}

	@Test
	public void animationStartedAgainWhilePlayingRunsOnlyTheNewFrames() throws Exception {
		int[] shown = { 0 };
		AnimatedSVGImageView view = new AnimatedSVGImageView(context) {
			@Override
			public void setImageDrawable(Drawable drawable) {
				shown[0]++;
				super.setImageDrawable(drawable);
			}
		};
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
		// each start shows its first frame at once, then a frame every 100 ms
		for (int start = 1; start <= 2; start++) {
			view.setAnimationFromXML("refreshanim.xml");
			for (int i = 0; i < 500 && shown[0] < start; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		// With only the newest animation running, 950 ms at one frame per 100 ms shows 9 frames. A
		// first animation still running alongside would push the count higher.
		shown[0] = 0;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(950));
		assertEquals(9, shown[0]);
	}
}
