/*
 * Shows a sunny weather scene with a static cat picture, a ground image stretched to the screen
 * width, a teaser text and one upgrade button. onCreate loads the layout first, then fills its
 * views, reading the screen's pixel size once for both the ground image and the text sizes.
 * Pressing the button ends the activity with RESULT_OK.
 */
package com.quatedor.weatherforecats;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galleza.svglib.SVGDrawable;

public class WeatherForecatsUpgradeActivity extends Activity {

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// The layout must be set before any findViewById call below, or those lookups have no
		// views to find.
		setContentView( R.layout.activity_weather_forecats );
		
		  AnimatedSVGImageView catView = (AnimatedSVGImageView) findViewById(R.id.app_cat);
		  catView.setStaticImage(new SVGDrawable(getApplicationContext(),R.drawable.catpyramid2));
		  setImageViewDrawable(R.id.app_weather_sky,new SVGDrawable(getApplicationContext(),R.raw.sunnysky));
		  findViewById(R.id.app_weather_ground_fill).setBackgroundColor(this.getResources().getColor(R.color.app_sunny_ground));
		  
		  findViewById(R.id.bubble_zone).setVisibility(View.VISIBLE);

		  WindowManager winMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		  // Pixel sizes of the default display, used both as the ground bitmap width and as the
		  // basis for font sizes.
		  int width = winMgr.getDefaultDisplay().getWidth();
		  int height = winMgr.getDefaultDisplay().getHeight();
		  
		  setGroundImageInner(new SVGDrawable(getApplicationContext(),R.raw.sunnyground),width);
			
		  Typeface tfBold = Typeface.createFromAsset(getAssets(), "fonts/bpreplaybold.ttf");	
			
		  int wfFontBase = calcFont(0.045, width, height);
			
		  setSpecialButton(R.id.app_more, R.string.app_upgrade, wfFontBase, tfBold, this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);			

		  initTextView(R.id.app_forecats_text,tfBold, calcFont(0.07, width, height), R.string.app_upgrade_teaser );

	}
	
	/**
	 * Scales with the square root of the screen area, floored. For a 1080x1920 screen the root is
	 * 1440, so a ratio of 0.045 gives 64 px and 0.07 gives 100 px.
	 */
	private int calcFont(double ratio, int width, int height) {
		return (int) Math.floor(ratio*Math.sqrt(width*height));
	}
	
	private void initTextView(int idTv, Typeface typ, int size, int str) {
		TextView tv = (TextView) findViewById(idTv);
		if(tv!=null) {
			tv.setTypeface(typ);
			tv.setText(str);
			// The size is already in pixels, so the PX unit keeps it from being scaled again by
			// density.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);		
		}
	}

	protected void setGroundImageInner(SVGDrawable svgDraw, int width) {
		ImageView iv = (ImageView) findViewById(R.id.app_weather_ground);
		  
		// Keeps the drawable's aspect ratio at the given width. Multiplying before dividing keeps
		// integer precision: an intrinsic 400x100 at width 1080 gives 270.
		int newHeight = (width*svgDraw.getIntrinsicHeight())/svgDraw.getIntrinsicWidth();
		  
		iv.setImageBitmap(svgDraw.getBitmap(width,newHeight));
	}


	
	protected void setImageViewDrawable(int id, Drawable d) {
		ImageView iv =  ((ImageView) findViewById(id));
		// A missing view or a null drawable leaves the view unchanged.
		if(iv!=null && d!=null) 
			iv.setImageDrawable(d);
	}

	private void setSpecialButton(int idTv, int str, int size, Typeface typ, boolean bPortrait)
	{
		Button btn = (Button) findViewById(idTv);
		if(btn!=null) {
			btn.setTypeface(typ);
			btn.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);		
			btn.setText(str);		
			btn.setVisibility(View.VISIBLE);
			// These params replace the button's layout params from the layout file, so it is
			// centered whatever the XML said.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
		            RelativeLayout.LayoutParams.WRAP_CONTENT,
		            RelativeLayout.LayoutParams.WRAP_CONTENT);

			lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			// In landscape the button sits at the bottom of the parent
			if(!bPortrait)
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			
			btn.setLayoutParams(lp);
			btn.setTextColor(this.getResources().getColor(R.color.app_ground_text_light));
			btn.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.more_button_white));			
			btn.setOnClickListener( new OnClickListener() {
	
				@Override
				public void onClick(View v) {
					// The intent carries no extras, so the caller learns only the RESULT_OK code.
					Intent data = new Intent();
					setResult(RESULT_OK, data);
					finish();					
				}} );
		}
	
	}

	
}
