/*
 * Fetches ad markup from a URL on a Timer thread and shows it inside this layout. The markup is
 * shown in a WebView. When the server answers "0" or "-1" and the AdMob switch is 1, an AdMob
 * AdView is shown instead. Results are posted to confirmHandler, where AdRunnable swaps the child
 * view and calls the notifier. In request mode, mIntervalTimer holds the one pending step, either
 * the next fetch or the hide after the duration, so that detaching can cancel it.
 */
package com.jalvatia;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.Timer;
import java.util.TimerTask;

/*
 * Display Ad View
 */
class PBDisplayAdView extends LinearLayout{
	private PBDisplayAdNotifier mNotifier;
	private String mAdSize = "";
	private Activity mActivity;	
	private boolean mRequest;
	private String mUrl = "";
	private boolean mNotifyFirst = true;
	/**
	 * Bound to the looper of the thread that builds the view, so that view changes and notifier
	 * callbacks run there and not on a Timer thread.
	 */
	Handler confirmHandler = new Handler(Looper.myLooper()); 
	private boolean mEnable = true;
	private Timer mIntervalTimer = null;
	private String mAdMobID;
	PBURLConnection mConnection;
	


	/**
	 * A null response in request mode retries after sInterval while the view is enabled. Without
	 * request mode it reports the failure once and does not retry.
	 */
	class IntervalTask extends TimerTask {
		public void run() {
			String response = mConnection.connectToURL(mUrl);
			if(response == null){
				//failed 
				if(mRequest){
					PBLog.i("PBDisplayAdView", "reQuest failed.");			
					if(mEnable){
						// A cancelled Timer rejects new tasks, so each reschedule cancels the old
						// Timer and schedules on a fresh one, keeping the field pointing at the
						// live one.
						mIntervalTimer.cancel();
						mIntervalTimer = new Timer();
						mIntervalTimer.schedule(new IntervalTask(),  PBDisplayAd.sInterval);
					}
				}else{
					//call back with no ad, on the view's thread like the other callbacks
					confirmHandler.post(new Runnable() {
						public void run() {
							mNotifier.getDisplayAdResponseFailed("Network error.");
						}
					});
				}
			}else{
				AdRunnable ad = new AdRunnable(response);
                confirmHandler.post(ad);
			}
		}
	}
	class DurationTask extends TimerTask {
		public void run() {
			// The removal is only posted here, while the next fetch is queued right away on this
			// timer thread.
			confirmHandler.post(mRemoveView);
			if(mEnable && mRequest){
				mIntervalTimer.cancel();
				mIntervalTimer = new Timer();
				mIntervalTimer.schedule(new IntervalTask(), PBDisplayAd.sInterval);
			}
		}
	};
	
	Runnable mRemoveView = new Runnable() {
		public void run() { 
			removeAllViews();
			mNotifier.getDisplayAdHide();
		}
	};

	public PBDisplayAdView(Activity context, String url, String size,  String adMobId,PBDisplayAdNotifier notifier,  boolean asyncRequest)
	{
		super(context);
		mActivity = context;
		mUrl = url;
		mNotifier = notifier;
		mAdSize = size;
		mAdMobID = adMobId;
		mRequest = asyncRequest;
		mConnection = new PBURLConnection();
		mIntervalTimer = new Timer();
		// The first fetch starts at construction with no delay, before the view is attached.
		mIntervalTimer.schedule(new IntervalTask(), 0);
	}

	/**
	 * Acts only on a real change. Because mEnable starts true, the first attach does nothing,
	 * since the constructor already queued a fetch. A re-attach after a detach fetches at once.
	 */
	private void changeEnable(boolean b) {
		if(b != mEnable){
			mEnable = b;
			if(mRequest){
				if(mEnable){				
					mIntervalTimer.cancel();
					mIntervalTimer = new Timer();
					mIntervalTimer.schedule(new IntervalTask(),  0);
				}else{
					if(mIntervalTimer!=null)
						mIntervalTimer.cancel();
				}
			}
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		changeEnable(true);
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		changeEnable(false);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	class AdRunnable implements Runnable {  
		String mResponse;
        public  AdRunnable(String html) { 
                mResponse = html; 
        }  
        public void run() { 
        	View adView = null;
        	//"0" or "-1" response means no ad
			if (mResponse.equals("0") || mResponse.equals("-1")) {
				// For any other switch value adView stays null, so the current child is kept, but
				// the notifier is still called.
				if(PBDisplayAd.sSwitchAdMob == 1){
					AdSize adSize = AdSize.BANNER;
					if(mAdSize.equals(PBDisplayAdSize.PB_AD_BANNERSIZE_728X90)){
						adSize = AdSize.IAB_LEADERBOARD;
					}
					AdView ad = new AdView(mActivity, adSize ,mAdMobID);	
					AdRequest adRequest = new AdRequest();
					ad.loadAd(adRequest);
					adView = ad;
				}
			}else{
	        	WebView wv = new WebView(mActivity);
	        	
	        	int viewWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
	    		int viewHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
	    		
	    		float scale = getResources().getDisplayMetrics().density;
	    		    		
	    		if(mAdSize.equals(PBDisplayAdSize.PB_AD_BANNERSIZE_320X50)){
	    			// Converts dp to pixels with rounding. At density 2.0, 320*2+0.5 = 640.5 gives
	    			// 640, and 50*2+0.5 = 100.5 gives 100. Unknown sizes keep WRAP_CONTENT.
	    			viewWidth    =  (int) (320.0f*scale+0.5f);
	    			viewHeight   =  (int) (50.0f*scale+0.5f);
	    		}else if(mAdSize.equals(PBDisplayAdSize.PB_AD_BANNERSIZE_728X90)){
	    			viewWidth    =  (int) (728.0f*scale+0.5f);
	    			viewHeight   =  (int) (90.0f*scale+0.5f);
	    		}
	    	
	    		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(viewWidth, viewHeight); 
	    		
	    		wv.setLayoutParams(layout);
	    		wv.setBackgroundColor(Color.TRANSPARENT);
	    		
	    		WebSettings webSetting = wv.getSettings();
	    		
	    		webSetting.setJavaScriptEnabled(true);
	    	
	    		webSetting.setJavaScriptCanOpenWindowsAutomatically(true);	    		
	    	
	    		webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
	    		wv.setHorizontalScrollBarEnabled(false);
	    		wv.setVerticalScrollBarEnabled(false);
	    		// The response is loaded as HTML against a fixed base URL, so its relative links
	    		// resolve there.
	    		wv.loadDataWithBaseURL("http://www.banner-host.example/click/", mResponse, "text/html", "utf-8", null);
	    		adView = wv;
        	}
			
			if(adView!=null){
    			removeAllViews();
    			addView(adView);
			}
    		//Call back client
    		if(mNotifier != null){
    			// The first result hands this view to the client, and later results only signal an
    			// update.
    			if(mNotifyFirst){
    				mNotifier.getDisplayAdResponse(PBDisplayAdView.this);
    				mNotifyFirst = false;
    			}else{
    				mNotifier.getDisplayAdUpdate();
    			}
    		}
    		if(mRequest){
    			// A shown ad is hidden after sDuration. With no ad, the next fetch runs after
    			// sInterval, but only while enabled.
    			if(adView!=null){
	    			//start duration timer, kept in mIntervalTimer so that detaching cancels it
	    			mIntervalTimer.cancel();
	    			mIntervalTimer = new Timer();
	    			mIntervalTimer.schedule(new DurationTask(), PBDisplayAd.sDuration);
    			}else{
    				if(mEnable){
						mIntervalTimer.cancel();
						mIntervalTimer = new Timer();
						mIntervalTimer.schedule(new IntervalTask(),  PBDisplayAd.sInterval);
					}
    			}
    		}
        }  

	};
	

}
