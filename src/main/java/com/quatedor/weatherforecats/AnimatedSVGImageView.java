/*
 * Shows either one SVG drawable or an SVG frame animation inside an ImageView. A setter stores a
 * pending asset path or drawable, and setImage applies it: a path starts an AnimatorTask that
 * parses the XML asset and builds frames off the UI thread. Frames arrive in onProgressUpdate and
 * are added to _mAnimation, and the first one starts an Animator chain. Each Animator shows a
 * frame and posts the next one after that frame's duration. _bAnimate and the identity of
 * _mAnimation act as the shared stop signal: replacing either ends every chain that is already
 * posted.
 */
package com.quatedor.weatherforecats;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galleza.svglib.SVGAnimationDrawableFactory;
import com.galleza.svglib.SVGDrawable;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class AnimatedSVGImageView extends ImageView {
	/**
	 * True only while an XML animation is loading or playing. Animator.run and onProgressUpdate
	 * both check it before they touch frames.
	 */
	private volatile boolean _bAnimate = false;
	/**
	 * Frames decoded so far, in asset order. The list grows while playback runs, and a new list is
	 * created for each load.
	 */
	private ArrayList<DrawableFrame> _mAnimation = null;
	private String _dom = null;
	private SVGDrawable _svg = null;
	/**
	 * Background loader for the current animation. setImage cancels it before it starts a new
	 * load.
	 */
	private AnimatorTask _animLoader = null;

	public AnimatedSVGImageView(Context context) {
		super(context);
		imageViewSVGFix();
	}

	public AnimatedSVGImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		imageViewSVGFix();
	}

	public AnimatedSVGImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		imageViewSVGFix();
	}

	/**
	 * Draws this view through a software layer on API level 16 and above. Older levels keep their
	 * default layer type.
	 */
	@SuppressLint("NewApi")
	private void imageViewSVGFix() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			this.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
		}
	}

	/**
	 * Applies any pending image before the normal layout pass. setImage clears the pending values,
	 * so later layouts do nothing until a setter stores a new one.
	 */
	@Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		setImage();
		super.onLayout(changed, left, top, right, bottom);
	}	
	
	@Override
    protected void onDraw(Canvas canvas) {
        // call super to draw the view
        super.onDraw(canvas);
    }	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public boolean isAnimating(){
		return _bAnimate;
	}
	
	public void setAnimationFromXML(String dom){
		if (_dom == null || !dom.equalsIgnoreCase(_dom)){
			_svg = null;
			_dom = dom;
			setImage();
		}	
	}
	
	/**
	 * svg is dereferenced here, so it must not be null.
	 */
	public void setStaticImage(SVGDrawable svg){
		if (!svg.equals(_svg)){
			_dom = null;
			_svg = svg;
			setImage();
		}
	}
	
	/**
	 * Consumes the pending _dom or _svg. A path takes precedence over a drawable, and both fields
	 * are null again afterwards.
	 */
	private void setImage(){
		if (_dom != null || _svg != null){
			// Clearing _bAnimate and _mAnimation stops Animator runnables already posted, because
			// run() checks both and goes on only with the frame list it was created for.
			_bAnimate = false;
			_mAnimation = null;
			if (_animLoader != null){
				_animLoader.cancel(true);
				_animLoader = null;
			}
		}
		if (_dom != null){
			_bAnimate = true;
			_animLoader = new AnimatorTask();
			_animLoader.execute(_dom);	
		}
		else {
			if (_svg != null){
				this.setImageDrawable(_svg);
			}
		}
		// Clearing both fields lets onLayout call setImage repeatedly without restarting the load.
		_svg = null;
		_dom = null;
	}
	
	/**
	 * One step of playback. _frames records the list that existed at construction, so a chain
	 * started for an earlier load stops once _mAnimation is replaced.
	 */
	class Animator implements Runnable{
		private int _frameIndex;
		private final ArrayList<DrawableFrame> _frames = _mAnimation;

		public Animator(int frameIndex){
			_frameIndex = frameIndex;
		}
		
		/**
		 * Shows the frame at _frameIndex rather than at index. It then posts a new Animator with
		 * the same index, which run advances before it shows anything.
		 */
		public void loadNextFrame(int index){
			DrawableFrame frame = _mAnimation.get(_frameIndex);
			try {
				AnimatedSVGImageView.this.setImageDrawable(frame.getDrawable());
				AnimatedSVGImageView.this.postDelayed(new Animator(_frameIndex), frame.getDuration());
			}
			catch (Exception e) {}
		}
		
		@Override
		public void run() {
			// Advances and wraps over the frames loaded so far. With 3 frames the indices run 0,
			// 1, 2, and then 3 >= 3 resets to 0. With only 1 frame loaded, 1 wraps straight back
			// to 0.
			_frameIndex++;
			if (_bAnimate && _mAnimation != null && _frames == _mAnimation){
				if (_frameIndex >= _mAnimation.size()){
					_frameIndex = 0;
				}
				loadNextFrame(_frameIndex);
			}
		}	
	}

	
	private class AnimatorTask extends AsyncTask<String, DrawableFrame, Integer> {

		/**
		 * Publishes one DrawableFrame per SVGFrame, so playback can begin before parsing ends. Any
		 * exception silently ends the loop early.
		 */
		@Override
		protected Integer doInBackground(String... assetNames) {
			int retVal = 0;
			try {
				ArrayList<SVGAnimationDrawableFactory.SVGFrame> frames = SVGAnimationDrawableFactory.loadImageListFromXML(getDocForXMLAssetResource(assetNames[0]));
				
				for (SVGAnimationDrawableFactory.SVGFrame frame: frames){
					if (isCancelled()){
						break;
					}
					// The count includes frames that are skipped below, and the result is ignored
					// by onPostExecute.
					retVal++;
					// The frame path is looked up as a drawable resource name. getIdentifier gives
					// 0 when no match exists, and that frame is skipped.
					int resId = getContext().getResources().getIdentifier(frame.getSVGPath(), "drawable", getContext().getPackageName());
					if (resId == 0) continue;
					SVGDrawable svg = new SVGDrawable(getContext(), resId);
					
					publishProgress(new DrawableFrame(svg, frame.getDuration()));
				}
			} 
			catch (Exception e) {
			}
			return retVal;
		}
		
		/**
		 * Runs on the UI thread. Frames that arrive after setImage cleared _bAnimate are dropped.
		 * The first frame creates the list and shows frame 0 at once.
		 */
		@Override
		protected void onProgressUpdate(DrawableFrame... frames) {
			if (!_bAnimate || frames.length == 0) return;
			for (DrawableFrame frame: frames){
				if (_mAnimation == null) {
					_mAnimation = new ArrayList<DrawableFrame>();
					_mAnimation.add(frame);
					Animator animator = new Animator(0);
					animator.loadNextFrame(0);
				}
				else {
					_mAnimation.add(frame);
				}
			}
		}                

		@Override
		protected void onPostExecute(Integer frameCount) {
		}
		
		/**
		 * Parses an asset file into a DOM document, or returns null if opening or parsing fails.
		 * The stream is closed in every case.
		 */
		private Document getDocForXMLAssetResource(String filePath){
			Document retVal = null;
	    	DocumentBuilderFactory factory;
			DocumentBuilder domBuilder;
			InputStream istr = null;

			try {
		    	factory = DocumentBuilderFactory.newInstance();
				domBuilder = factory.newDocumentBuilder();
			    istr = getContext().getAssets().open(filePath);
			    retVal = domBuilder.parse(istr);
			} 
			catch (Exception e) {
			}
			finally {
				try {
					if (istr != null) istr.close();
				}
				catch (Exception e) {
				}
			}
	        return retVal;
		}
	}	
	
	private class DrawableFrame {
		private SVGDrawable _drawable;
		private int _duration;
		
		public DrawableFrame(SVGDrawable drawable, int duration){
			_drawable = drawable;
			_duration = duration;
		}
		
		public int getDuration(){
			return _duration;
		}
		
		public SVGDrawable getDrawable(){
			return _drawable;
		}		
	}

}
