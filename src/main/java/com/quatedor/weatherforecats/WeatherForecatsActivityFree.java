/*
 * Adds the paid-upgrade path to the weather activity: an upsell image that, when tapped, opens an
 * upgrade screen and, on success, starts an in-app purchase. onCreate builds the billing helper
 * only for users who are not premium. The helper's asynchronous setup then either checks which
 * items the user already owns or, if the user asked to buy before setup finished, launches the
 * purchase. Owning or buying the premium item stores the flag through the application object and
 * hides the upsell. finishUpdateWeatherUI and setSpecialScreen decide whether the upsell shows
 * after each redraw, and mGetMoreVisible gates the click handlers.
 */
package com.quatedor.weatherforecats;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.quatedor.weatherforecats.util.IabHelper;
import com.quatedor.weatherforecats.util.IabResult;
import com.quatedor.weatherforecats.util.Inventory;
import com.quatedor.weatherforecats.util.Purchase;
import com.galleza.svglib.SVGDrawable;

public class WeatherForecatsActivityFree extends WeatherForecatsActivity {

	/**
	 * Fragments of the billing public key; createIAB joins keyPart1 through keyPart6 in numeric
	 * order, not declaration order.
	 */
	private static String keyPart2 = "UERYPvciPQMY9dK5qRHcIFqQAMrnuVoz6bzCLoNtPIjYwxt+P4yT+JPxNal8rpur/IxanY1s";
	private static String keyPart3 = "3oExHirJIGl8ye97OX8WBNzshWEmuYWgN0Sf0DDQWE5PmjIZgWH0RDP3qpvHxzDjeOhhI4/d";
	private static String keyPart4 = "M9GTtzJwrq2YAFKIyYM3vSwxJPYllp4lwjD92tYc8UTZEjua1BougDBih85OwgivTgLfchpGd";
	private static String keyPart5 = "huHHg3se9alT1kwk+dzrLEQPfgRVtCEXUN/yuGZC/X2zGLXoDFD+KzeXNWZDg5I8Edz0epzWY";
	private static String keyPart1 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhXm6r/4VnkMdAKB0wRaD7tMai6A";
	
	
	private static String SKU_PURR_EMIUM = "purremium";
	/**
	 * Request code for the upgrade screen; onActivityResult uses it to tell that screen's result
	 * apart from the purchase flow's RC_REQUEST_CODE.
	 */
	public static int LAUNCH_IN_APP_UPGRADE = 666;
	public static int RC_REQUEST_CODE = 13;
	private IabHelper mHelper;
	private boolean mbPreparedIab;
	/**
	 * Set when the user confirmed the upgrade before billing setup finished; the setup callback
	 * clears it and launches the purchase then.
	 */
	private boolean mbLaunchPurchaseFlow;
	/**
	 * Mirrors whether the upsell is shown; click listeners stay attached after hiding, so this
	 * flag is what stops them opening the upgrade screen.
	 */
	private boolean mGetMoreVisible = false;
	

	/**
	 * Runs after the inventory query; a failed query changes nothing, so the stored premium flag
	 * is kept, while a successful one overwrites it either way.
	 */
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = 
		new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, 
					Inventory inventory) {
				
				if (!result.isFailure()) {
					// does the user have the premium upgrade?
            		Purchase purremiumPurchase = inventory.getPurchase(SKU_PURR_EMIUM);
            		
            		boolean isPurremiumMember = (purremiumPurchase != null && 
            				verifyDeveloperPayload(purremiumPurchase));
            		setPurremium(isPurremiumMember);
            		if (isPurremiumMember) {
            			setMoreCats(false);
            		}
				}  
			}
	};
	
	/**
	 * Only a purchase of the premium SKU is acted on; failures and other SKUs return without any
	 * change.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = 
			new IabHelper.OnIabPurchaseFinishedListener() {
				public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
				{
					if (result.isFailure()) {
						return;
					}      
					else if (purchase.getSku().equals(SKU_PURR_EMIUM)) {
						alert(getResources().getString(R.string.app_purremium_thanks));
						setPurremium(true);
						setMoreCats(false);
						return;
					}
					
				}
			};
	
	private boolean verifyDeveloperPayload(Purchase purchase) {
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// not in purremium mode
		if(!isPurremium()) {
			createIAB();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(null != mHelper) {
			mHelper.dispose();
		}
		mHelper = null;
	}
	
	
	private void wireForClicks(boolean bOn) {
		wireUpgradeClick(R.id.app_get_more, bOn);
		wireUpgradeClick(R.id.app_cat, bOn);
	}
	
	/**
	 * Does nothing if a helper already exists, so repeated calls don't start setup twice.
	 */
	private void createIAB() {
		if(null == mHelper) {
			// Create the helper, passing it our context and the public key to verify signatures with
			String keyPart6 = "F0IupEAbQsfsr8fPrdR8OYePwIDAQAB";
			String base64EncodedPublicKey = keyPart1 + keyPart2 + keyPart3 + keyPart4 + keyPart5 + keyPart6;
			
			mHelper = new IabHelper(this, base64EncodedPublicKey);
	
			// enable debug logging (for a production application, you should set this to false).
			mHelper.enableDebugLogging(true);
	
			// Start setup. This is asynchronous and the specified listener will be called 
			// once setup completes.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						// there was a problem, hide the upsell
						setMoreCats(false);
					} else {
						mbPreparedIab = true;
						// A purchase requested while setup was pending takes priority over the
						// inventory check.
						if(mbLaunchPurchaseFlow) {
							mbLaunchPurchaseFlow = false;
							launchPurchaseFlow();
						} else {
							// check whether the user already owns the upgrade
							mHelper.queryInventoryAsync(mGotInventoryListener);
						}
					}
				}
			});
		}
	}
	
	private void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton(getResources().getString(R.string.app_ok), null);
		bld.create().show();
	}
	
	private void setPurremium(boolean bPurremium) {
		((WeatherForecatsApplicationFree)getApplication()).setPurremium(bPurremium);
	}
	
	private boolean isPurremium() {
		return ((WeatherForecatsApplicationFree)getApplication()).isPurremium();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // A confirmed upgrade screen starts the purchase now if billing is ready, otherwise defers
	    // it to the setup callback; any other result goes to the helper first, so the purchase
	    // flow's RC_REQUEST_CODE result reaches mPurchaseFinishedListener.
	    if(LAUNCH_IN_APP_UPGRADE == requestCode && RESULT_OK == resultCode) {
	    	if(mbPreparedIab) {
	    		launchPurchaseFlow();
	    	} else {
	    		mbLaunchPurchaseFlow = true;
	    	}
	    } else if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {            
	        super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void launchPurchaseFlow() {
		mHelper.launchPurchaseFlow(this, SKU_PURR_EMIUM, RC_REQUEST_CODE, 
				mPurchaseFinishedListener);
	}

	private void wireUpgradeClick(int viewId, boolean bOn) {
		View v = findViewById(viewId);
		if(null != v) {
			if(bOn) {
				// Kept because inside the listener 'this' is the listener, not the activity.
				final Context free = this;
				v.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(!isPurremium()) {
							if(mGetMoreVisible) {
								Intent intent = new Intent(free, WeatherForecatsUpgradeActivity.class);
								startActivityForResult(intent, LAUNCH_IN_APP_UPGRADE);
							}
						}
					}
				});
			} else {
				// Only marks the view non-clickable; a listener set earlier is not removed.
				v.setClickable(false);
			}
		}
	}
	
	/**
	 * mGetMoreVisible changes only when the view exists, so on a layout without app_get_more it
	 * keeps its last value.
	 */
	private void setMoreCats(boolean bShow) {
		View v = findViewById(R.id.app_get_more);
		
		if(null != v) {
			mGetMoreVisible = bShow;
			v.setVisibility(bShow ? View.VISIBLE : View.INVISIBLE);
			wireForClicks(bShow);
		}
	}
	
	@Override
	protected boolean finishUpdateWeatherUI(WeatherData wd) {
		boolean bSuccess = super.finishUpdateWeatherUI(wd);
		
		if(bSuccess) {
			View v = findViewById(R.id.app_get_more);
			if(null != v) {
				// The upsell width is a fraction of the display width: 1080 px in portrait gives
				// floor(1080 × 0.25) = 270, and 1920 px in landscape gives floor(1920 × 0.18) =
				// 345.
				boolean bPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
				float percentWidth = bPortrait ? .25f : .18f;
				
				int width = (int) Math.floor(_displayWidth * percentWidth);
				v.getLayoutParams().width = width;
			}
			// the get more meow needs to be available for free users as an upsell
			if(!isPurremium()) {
				setImageViewDrawable(R.id.app_get_more, new SVGDrawable(getApplicationContext(), R.drawable.get_more_cats_03));
				setMoreCats(true);
			} else {
				setMoreCats(false);
			}
		} else {
			// A failed weather update hides the upsell as well.
			setMoreCats(false);
		}
		
		return bSuccess;
	}

	@Override
	protected void setSpecialScreen(int resIdGround, int resIdColor, int resIdSky, String sCaption, int fontSize) {
		super.setSpecialScreen(resIdGround, resIdColor, resIdSky, sCaption, fontSize);
		// Special screens never show the upsell.
		setMoreCats(false);
	}
}
