/*
 * Holds the display-ad state, builds the ad request URL for a new ad view, and on a background
 * thread fetches timing and network-switch settings into static fields. Most state is static, so
 * every instance shares the ad size, width, notifier, URL params and timing values. The
 * constructor sets a default size and starts the first settings fetch. After that, updateSwitching
 * limits fetches to one per ten minutes. A base64-style decoder fills a byte buffer that the
 * instance keeps.
 */
package com.jalvatia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PBDisplayAd{
	final String JALVATIA_DISPLAY_AD = "Display Ad";
	
	private static PBDisplayAdNotifier displayAdNotifier;
	public static String displayAdURLParams;
	private static String displayAdSize;
	private static int displayAdWidth;
	private static PBURLConnection jalvatiaURLConnection = null;
	
	Handler mHandler = new Handler();
    Timer mTimer = new Timer();
    TimerTask mTimerTask = new TimerTask() {
		
		@Override
		public void run() {
			updateSwitching();
		}
	};	
	
	private static String adClickURL;

	Activity activity;
	
	Bitmap bitmapImage;
	
	/**
	 * The constructor calls updateSwitching last. Because mLastUpdateSwitching is still 0, that
	 * call always starts a fetch at once.
	 */
	public PBDisplayAd(Activity activity){
		displayAdSize = PBDisplayAdSize.PB_AD_BANNERSIZE_320X50;
		mActivity = activity;
		jalvatiaURLConnection = new PBURLConnection();
		
		updateSwitching();
	}
    /**
     * setBannerAdSize
     * @param size
     * @param width
     */
    public void setBannerAdSize(String size, int width) {
    	displayAdSize = size;
    	displayAdWidth = width;
    }
    
    public String getBannerAdSize() {
    	return displayAdSize;
    }
    
    /**
	 * Instantiates a display ad object
	 * @param adSize the display ad size
	 * @param adName the display ad name
	 * @param notifier the notifier object
	 * @param adMobId the admob id
	 * @param request the request flag
	 */
	 public void getDisplayAd(String adSize, String adName, PBDisplayAdNotifier notifier, String adMobId, boolean request){
    	displayAdSize = adSize;
    	displayAdNotifier = notifier;
    	
    	displayAdURLParams = PBConnectCore.getStartURL();
    	displayAdURLParams += "&size=" + displayAdSize;
    	displayAdURLParams += "&" + PBConnectCore.getEndURL();
    	displayAdURLParams += "&publisher_user_id=" + Uri.encode(PBConnectCore.getUserID());
    	displayAdURLParams += "&adname=" + Uri.encode(adName);
    	// Width is 0 until setBannerAdSize sets it, and a zero width is left out of the query.
    	if (displayAdWidth != 0) {
    		displayAdURLParams += "&width=" + displayAdWidth;
    	}
    	new PBDisplayAdView(mActivity, "http://www.adnetwork.example/click/display_ad?"
    			+ displayAdURLParams, adSize, adMobId, notifier, request);
    	
		
    }    
    
    private static final byte DECODE_TABLE[] = {
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 62, -1, 62, -1, 63,
        52, 53, 54, 55, 56, 57, 58, 59, 60, 61, -1, -1, -1, -1, -1, -1,
        -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
        17, 18, 19, 20, 21, 22, 23, 24, 25, -1, -1, -1, -1, 63,
        -1, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39,
        40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51,
    };
    
    private static final byte PAD = '=';
    private static final int MASK_8BITS = 0xff;

    private byte[] buffer;
    private int pos;
    
    
    private boolean eof; // Has the end of the encoded input been reached?
    private int x; // Access to the contents of the current block.
    private int modulus; // Tells us into which byte x we're presently writing.
    
    /**
     * Each accepted symbol adds 6 bits to x. Every 4th symbol makes modulus 0 and writes the last
     * 24 bits as 3 bytes, so 8 symbols give 6 bytes. The buffer is sized to the full input length,
     * which is never smaller than the output. A negative inAvail only sets eof. Bytes outside the
     * table, or mapped to -1, are skipped without counting.
     */
    void decodeBase64(final byte[] in, int inPos, final int inAvail) {
    		buffer = new byte[in.length];
    		pos = 0;
    		eof = false;
    		modulus = 0;
    	

        int localPos = inPos;
        int localAvail  = inAvail;

        if (localAvail < 0) {
            eof = true;
        }
        for (int i = 0; i < localAvail; i++) {
            final byte b = in[localPos++];

            if (b == PAD) {
                // We're done.
                eof = true;
                break;
            } else {
                if (b >= 0 && b < DECODE_TABLE.length) {
                    final int result = DECODE_TABLE[b];
                    if (result >= 0) {
                        modulus = (++modulus) % 4;
                        x = (x << 6) + result;
                        if (modulus == 0) {
                            buffer[pos++] = (byte) ((x >> 16) & MASK_8BITS);
                            buffer[pos++] = (byte) ((x >> 8) & MASK_8BITS);
                            buffer[pos++] = (byte) (x & MASK_8BITS);
                        }
                    }
                }
            }
            
            
        }

        // Two forms of EOF as far as base64 decoder is concerned: actual
        // EOF (-1) and first time '=' character is encountered in stream.
        // This approach makes the '=' padding characters completely optional.

        if (eof && modulus != 0) {

            // After the extra shifts, 2 leftover symbols (12 bits) give one byte and 3 leftover
            // symbols (18 bits) give two bytes.
            x = x << 6;
            switch (modulus) {
                case 2 :
                    x = x << 6;
                    buffer[pos++] = (byte) ((x >> 16) & MASK_8BITS);
                    break;
                case 3 :
                    buffer[pos++] = (byte) ((x >> 16) & MASK_8BITS);
                    buffer[pos++] = (byte) ((x >> 8) & MASK_8BITS);
                    break;
            }
            
        }
    }
    
    /**
     * Held in milliseconds. The setters convert values given in seconds.
     */
    protected static int sInterval = 75 * 1000;
    protected static int sDuration = 15 * 1000;
    protected static int sSwitchAdMob = 0;
    protected static int sSwitchInMobi = 0; 
    
    private static final int DEFAULT_INTERVAL = 75;//second
    private static final int DEFAULT_DURATION = 15;//second
    private Runnable mUpdateSwitching = new Runnable() {
		
		@Override
		public void run() {
			
			// The network call runs on a new thread. Any JSONException stops parsing at the
			// failing key, so values already set (for example the interval) stay while later ones
			// keep their old values.
			new Thread((new Runnable() {
				public void run() {
					
					String url = "http://switching.atm.adnetwork.example/v1/?appid=" + PBConnectCore.getAppID() + "&ver=" + PBConnectCore.getVersion();
					String builder = jalvatiaURLConnection.connectToURL(url);
					
					// A null or empty response leaves all settings unchanged.
					if(builder == null || builder.equals(""))
						return;
					try {
						JSONObject TotalJSONObject = new JSONObject(builder);
						JSONObject JSONPunchBoxdObj = TotalJSONObject.getJSONObject("JalvaTia");

						JSONObject other_sdksJSONObj = TotalJSONObject.getJSONObject("other-sdks");
						int timeInterval = JSONPunchBoxdObj.getInt("Impress-Interval");
						// Values outside 10–300 fall back to 75, so 400 becomes 75 and then 75000
						// ms.
						if(timeInterval < 10 || timeInterval > 300)
							timeInterval = DEFAULT_INTERVAL;
						setInterval(timeInterval);

						int timeDuration = JSONPunchBoxdObj.getInt("Impress-Duration");
						
						PBLog.i("interval的值是：", String.valueOf(timeInterval));
						PBLog.i("duration的值是：", String.valueOf(timeDuration));
						// The duration is logged before it is clamped to 5–30. A value of 40 is
						// logged as 40 but stored as 15000 ms.
						if(timeDuration < 5 || timeDuration > 30)
							timeDuration = DEFAULT_DURATION;
						setDuration(timeDuration);
						
						sSwitchAdMob = other_sdksJSONObj.getInt("AdMob");
						sSwitchInMobi = other_sdksJSONObj.getInt("InMobi");
						
					
					} catch (JSONException e) {
						e.printStackTrace();					
					}
					
				}
			})).start();
			
			
		}
	};
    
	
	/**
	 * A zero input falls back to the default before the seconds are scaled. For example, 120
	 * becomes 120000.
	 */
	protected void setInterval(int timeInterval){
		sInterval = timeInterval;
		if(timeInterval == 0)
			sInterval = DEFAULT_INTERVAL;
		sInterval = sInterval *1000;
	}
	
	protected void setDuration(int timeDuration){
		sDuration = timeDuration;
		if(timeDuration == 0)
			sDuration = DEFAULT_DURATION;
		sDuration = sDuration *1000;
	}	
	
	private long mLastUpdateSwitching = 0;
	
	private Activity mActivity;
	
	/**
	 * Runs only if more than 10 minutes (600000 ms) have passed since the last accepted call. It
	 * first removes any pending delayed run, then posts one fetch for 30 minutes later. The posted
	 * runnable does not post itself again, so further fetches depend on later calls here.
	 */
	public void updateSwitching() {
		long time = System.currentTimeMillis();
		if(mLastUpdateSwitching + 60*10*1000 < time) {
			mUpdateSwitching.run();
			mHandler.removeCallbacks(mUpdateSwitching);
			mLastUpdateSwitching = time;
			mHandler.postDelayed(mUpdateSwitching, 30*60*1000);			
		} 
		
	}
}
