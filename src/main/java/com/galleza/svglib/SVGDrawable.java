/*
 * Wraps an SVG in a PictureDrawable, parsing it with SVGBuilder from a string, raw resource or
 * asset, and can render it to a bitmap at its intrinsic size or at a requested size.
 */
package com.galleza.svglib;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

import com.larvalabs.svgandroid.SVGBuilder;

import java.io.IOException;

public class SVGDrawable extends PictureDrawable {
	public SVGDrawable(String svgXML){
		 super(new SVGBuilder().readFromString(svgXML).build().getPicture());
	 }
	 public SVGDrawable(Context context, int resourceID){
		 super(new SVGBuilder().readFromResource(context.getResources(), resourceID).build().getPicture());
	 }
	 public SVGDrawable(AssetManager am, String assetPath) throws IOException{
		 super(new SVGBuilder().readFromAsset(am, assetPath).build().getPicture());
	 }
	 public SVGDrawable(Resources r, int resourceID){
		 super(new SVGBuilder().readFromResource(r, resourceID).build().getPicture());
	 }
	 public SVGDrawable(Picture picture){
		 super(picture);
	 }
	 
	 public Bitmap getBitmap() { return getBitmap(getIntrinsicWidth(),getIntrinsicHeight()); }
	 /**
	  * Draws at intrinsic size first, then scales; a zero dimension is derived from the aspect
	  * ratio, e.g. intrinsic 200x100 with width 0 and height 50 gives width round(200*50/100) =
	  * 100. When both are zero or match the intrinsic size, the unscaled bitmap is returned.
	  */
	 public Bitmap getBitmap(int width, int height) {
		 int iw = getIntrinsicWidth();
		 int ih = getIntrinsicHeight();
		 Bitmap bmp = Bitmap.createBitmap(iw, ih, Bitmap.Config.ARGB_8888);
		 Canvas canvas = new Canvas(bmp);
		 // The drawable keeps these bounds after the call returns.
		 setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		 draw(canvas);
		 
		 if( (width != 0 && width != iw) ||
			 (height != 0 && height != ih) )
		 {
			 if( width == 0 ) width = Math.round((float)(iw * height) / (float)ih);
			 else if ( height == 0 ) height = Math.round((float)(ih * width) / (float) iw);
			 
			 bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
		 }
		 
		 return bmp;
	 }
	 
	 @Override
	 public void draw(Canvas canvas) {
		 super.draw(canvas);
	 }
}
