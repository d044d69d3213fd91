/*
 * Hosts five tab screens switched by a radio group, and keeps the phone's battery readings and the
 * user's settings in static fields that other screens read and change. Battery values come from
 * MainService broadcasts caught by mIntentReceiver, which then asks StatusActivity and
 * ChargeActivity to redraw from those fields. Settings are loaded from SharedPreferences in
 * onCreate and written back one at a time by the static change methods, so onCreate must have run
 * before any of them. Startup also requests a banner ad, which is later attached through mHandler,
 * and sends a one-off statistics request on a background thread.
 */
package com.calvetec.optimization.specialist.app;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.calvetec.optimization.specialist.db.RecordItem;
import com.flurry.android.FlurryAgent;
import com.jalvatia.PBConnect;
import com.jalvatia.PBDisplayAdNotifier;
import com.jalvatia.PBDisplayAdSize;
import com.jalvatia.PBHardwareUtil;
import com.jalvatia.PBLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

public class BatteryOptimizationSpecialistActivity extends TabActivity  implements RadioGroup.OnCheckedChangeListener, TabHost.OnTabChangeListener,
																				PBDisplayAdNotifier{
	
	/**
	 * The preference file name and its keys; onCreate reads each key back with a default of false,
	 * empty string or 0 when it is absent.
	 */
	public static final String SETTING_INFOS = "battery_setting_infos", SETTING_REMIND = "remind", 
							   SETTING_SINA = "sina", SETTING_TENCENT = "tencent",
							   SETTING_SINA_ACCESS_TOKEN = "sina_access_token", SETTING_SINA_EXPIRES_IN = "sina_expires_in", SETTING_SINA_AUTH_TIME="sina_auth_time";
	/**
	 * Battery readings shared with other screens, filled by mIntentReceiver from each broadcast;
	 * all stay 0 until the first broadcast arrives.
	 */
	public static int mBattery_status = 0, mBattery_plugged = 0, mBattery_health = 0, 
					  mBattery_power = 0, mBattery_temperature = 0, mBattery_voltage = 0,
					  mMaximum_power = 0;
	public static String mBattery_technology ="";
	/**
	 * In-memory copies of the stored settings, loaded in onCreate and kept in step with the file
	 * by the change methods.
	 */
	public static boolean mRemind = false, mSina = false, mTencent = false;
	public static String mSinaAccessToken = "", mSinaExpiresIn = "";
	public static long mSinaAuthTime = 0;
	private static Context mContext;
	
	private RadioGroup mainTab;
	private TabHost mTabHost;
	private TextView mTitle;
	private Intent mStatusIntent, mChargeIntent, mRecordIntent, mPowerSavingIntent, mSettingIntent;
	/**
	 * Static and null until onCreate runs, so every change method depends on this activity having
	 * been created first.
	 */
	public static SharedPreferences mSettings;
	private MainService mMainService;
	//撩撒广告所用变量
	static View mAdView;
	//渠道号索引
	public static final int CHANNEL_INDEX = 17;
	//渠道号
	private static final String[] CHANNEL_ID = new String[]{"000002","000004","000005","000007","000009","000023","000097","000003","000008","000010","000013","000021",
			"000026","000056","000077","000092","000100","000111","000113","000212","000213","000221","000224"};

	/**记录的信息数据**/
	public RecordItem mRecordItem = null;
	   
	/**
	 * Catches MainService.ACTION_CHARGE broadcasts (registered in onCreate, unregistered in
	 * onDestroy) and copies their extras into the static fields, with a missing int extra becoming
	 * 0.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {  
	    public void onReceive(Context context, Intent intent) {  
	    	mBattery_status = intent.getIntExtra("status", 0);
	    	mBattery_health = intent.getIntExtra("health", 0);
	    	mBattery_power = intent.getIntExtra("level", 0);
	    	mMaximum_power = intent.getIntExtra("scale", 0);
	    	mBattery_plugged = intent.getIntExtra("plugged", 0);
	    	mBattery_voltage = intent.getIntExtra("voltage", 0);
	    	mBattery_temperature = intent.getIntExtra("temperature", 0);
	    	mBattery_technology = intent.getStringExtra("technology");
	    	// The refresh calls come after all the fields are set, because both screens read these
	    	// static fields while they redraw.
	    	StatusActivity.updateStatus();
	    	ChargeActivity.update();
	    }  
	}; 
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        mContext = this;
        mainTab = (RadioGroup) findViewById(R.id.main_tab);
        mainTab.setOnCheckedChangeListener(this);
        mTitle = (TextView) findViewById(R.id.title);
        // prepareIntent must run before setupIntent, because the tab specs take the intents built
        // there.
        prepareIntent();
        setupIntent();
        mSettings = getSharedPreferences(SETTING_INFOS, Context.MODE_PRIVATE);
        mRemind = mSettings.getBoolean(SETTING_REMIND, false);
        mSina = mSettings.getBoolean(SETTING_SINA, false);
        mTencent = mSettings.getBoolean(SETTING_TENCENT, false);
        mSinaAccessToken = mSettings.getString(SETTING_SINA_ACCESS_TOKEN, "");
        mSinaExpiresIn = mSettings.getString(SETTING_SINA_EXPIRES_IN, "");
        mSinaAuthTime = mSettings.getLong(SETTING_SINA_AUTH_TIME, 0);

        // The receiver is registered before the service is started and stays registered until
        // onDestroy.
        IntentFilter mIntentFilter = new IntentFilter();  
        mIntentFilter.addAction(MainService.ACTION_CHARGE);  
        registerReceiver(mIntentReceiver, mIntentFilter); 
        
        Intent i = new Intent();
        i.setClass(this, MainService.class);
        mContext.startService(i);
        //设置广告参数
		PBLog.enableLogging(true);
		// Connects first and then asks for a 320x50 banner; the view comes back through
		// getDisplayAdResponse.
		PBConnect.requestPBConnect(BatteryOptimizationSpecialistActivity.this, "YOUR_JALVATIA_APP_ID", "YOUR_JALVATIA_SECRET_KEY");
		PBConnect.getPBConnectInstance().getDisplayAd(PBDisplayAdSize.PB_AD_BANNERSIZE_320X50, true, BatteryOptimizationSpecialistActivity.this);

		//发送统计
        // Only the app name is URL-encoded. connectToURL later turns any remaining spaces into
        // %20.
        String surl = "http://api.statistics.example/common/android_statis.php?uid=" +getUid()+ "&mac=" + getMac() +"&device=" + android.os.Build.MODEL + "&os_version=" + Build.VERSION.RELEASE
        				+ "&app_version="+ getVersionName() + "&country=" + Locale.getDefault().getCountry() +
        				"&language=" +  Locale.getDefault().getLanguage() + "&appname="+ URLEncoder.encode(getString(R.string.app_name)) +"&appfrom="+ CHANNEL_ID[CHANNEL_INDEX];
        // The return value is ignored. The request runs on its own thread, so the start does not
        // wait for the network, which Android refuses on the main thread.
        new Thread() {
        	public void run() {
        		connectToURL(surl);
        	}
        }.start();
        
        // The analytics session opened here is closed in onDestroy.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        //flurry
        SharedPreferences shared = getSharedPreferences("analyse", MODE_PRIVATE);
        // The flag defaults to true, so the channel event is logged on the first launch only; the
        // flag is cleared right after logging.
        boolean first = shared.getBoolean("first", true);
        if(first) {
        	HashMap<String, String> parameters = new HashMap<String, String>();
        	parameters.put("channel", CHANNEL_ID[CHANNEL_INDEX]);
        	FlurryAgent.logEvent("analyse", parameters);
        	shared.edit().putBoolean("first", false).commit();
        }
        
    }
	
	/**
	 * Returns an empty string instead of null, so the statistics URL and getUid never get a null
	 * MAC.
	 */
	public String getMac(){
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress() == null ? "" : info.getMacAddress();
	}
	
	/**
	 * Returns an empty string when the package info cannot be found.
	 */
	private String getVersionName() {
		PackageManager pm = this.getPackageManager();  
	    PackageInfo pi = null;  
	    String apkName = "";  
	    try {  
	        pi = pm.getPackageInfo(this.getPackageName(), 0);  
	    } catch (PackageManager.NameNotFoundException e) {  
	        e.printStackTrace();  
	    }  
	    if (pi == null)  
	        return apkName;  
	    apkName = pi.versionName;  
	    return apkName;
	}

	/**
	 * Returns 0 when the package info cannot be found.
	 */
	private int getVersionCode() {
		PackageManager pm = this.getPackageManager();  
	    PackageInfo pi = null;  
	    int versionCode = 0;  
	    try {  
	        pi = pm.getPackageInfo(this.getPackageName(), 0);  
	    } catch (PackageManager.NameNotFoundException e) {  
	        e.printStackTrace();  
	    }  
	    if (pi == null)  
	        return versionCode;  
	    versionCode = pi.versionCode;  
	    return versionCode;  
	}

	/**
	 * Builds an ID through a fallback chain: the telephony device ID; if that is null and the SDK
	 * is at least 9, the hardware serial; if still null, the Wi-Fi MAC; if that is empty, a random
	 * ID kept in the "android uid" preferences so it stays the same across launches.
	 */
	private String getUid() {
        SharedPreferences shared = getSharedPreferences("android uid", Context.MODE_PRIVATE);
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        String tmDevice = null;
        if(tm!=null)
        	tmDevice = tm.getDeviceId();
        String androidId = tmDevice;
        if (tmDevice == null) {
			if (android.os.Build.VERSION.SDK_INT >= 9) {
				androidId = PBHardwareUtil.getSerial();
			}
			// Below SDK 9 androidId is still null here, so those devices go straight to the MAC.
			if (androidId == null) {
				androidId = getMac();
				if (androidId == null || androidId.equals("")) {
					StringBuffer buff = new StringBuffer();
					buff.append("EMULATOR");
					// A stored random ID is returned as is, so it is created only once.
					String type = shared.getString("uid", null);
					if(type==null||type.equals("")){
						String constantChars = "1234567890abcdefghijklmnopqrstuvw";
						int tmp = 0;
						// Math.random()*100 gives 0 to 99 and % 30 narrows it to 0 to 29, so only
						// the first 30 of the 33 characters can appear; for example 0.57 gives 57,
						// then 27, which picks 'r'.
						for (int i = 0; i < 32; i++) {
							tmp = (int) (Math.random() * 100);
							tmp = tmp % 30;
							buff.append(constantChars.charAt(tmp));
						}
						// The result is "EMULATOR" followed by 32 characters, 40 in all, committed
						// before it is returned.
						androidId = buff.toString();
						SharedPreferences.Editor editor = shared.edit();
						editor.putString("uid", androidId);
						editor.commit();
					}else{
						return type;
					}
				} 			
			} 

		}
		return androidId;
        
    }
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mIntentReceiver);
		FlurryAgent.onEndSession(this);
		super.onDestroy();
	}
	
	private void prepareIntent() {
		mStatusIntent = new Intent(this, StatusActivity.class);
		mChargeIntent = new Intent(this, ChargeActivity.class);
		mRecordIntent = new Intent(this, RecordActivity.class);
		mPowerSavingIntent = new Intent(this, PowerSavingActivity.class);
		mSettingIntent = new Intent(this, SettingActivity.class);
	}
	
	/**
	 * Adds the tabs in the order status, charge, record, power saving, setting; each tab's tag and
	 * label are the same localized string, which onCheckedChanged looks up and onTabChanged shows
	 * as the title.
	 */
	private void setupIntent() {
		mTabHost = getTabHost();
		mTabHost.addTab(buildTabSpec(R.string.main_status, mStatusIntent));
		mTabHost.addTab(buildTabSpec(R.string.main_charge, mChargeIntent));
		mTabHost.addTab(buildTabSpec(R.string.main_record, mRecordIntent));
		mTabHost.addTab(buildTabSpec(R.string.main_power_saving, mPowerSavingIntent));
		mTabHost.addTab(buildTabSpec(R.string.main_setting, mSettingIntent));
		mTabHost.setOnTabChangedListener(this);
	}

	private TabHost.TabSpec buildTabSpec(final int tag, Intent intent) {
		return mTabHost.newTabSpec(getString(tag)).setIndicator(getString(tag))
				.setContent(intent);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// A checked id that matches no case leaves the current tab as it is.
		switch (checkedId) {
		case R.id.rbt_status:
			mTabHost.setCurrentTabByTag(getString(R.string.main_status));
			break;
		case R.id.rbt_charge:
			mTabHost.setCurrentTabByTag(getString(R.string.main_charge));
			break;
		case R.id.rbt_record:
			mTabHost.setCurrentTabByTag(getString(R.string.main_record));
			break;
		case R.id.rbt_power_saving:
			mTabHost.setCurrentTabByTag(getString(R.string.main_power_saving));
			break;
		case R.id.rbt_setting:
			mTabHost.setCurrentTabByTag(getString(R.string.main_setting));
			break;
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		// The tab id is its localized label, so the title bar shows the name of the selected tab.
		mTitle.setText(tabId);
	}
	
	/**
	 * Each change method updates the static field and commits it at once, so the value survives a
	 * restart.
	 */
	public static void changeRemind(boolean onoff){
		mRemind = onoff;
		mSettings.edit().putBoolean(SETTING_REMIND, mRemind).commit();
	}

	public static void changeSina(boolean onoff){
		mSina = onoff;
		mSettings.edit().putBoolean(SETTING_SINA, mSina).commit();
	}
	
	public static void changeTencent(boolean onoff){
		mTencent = onoff;
		mSettings.edit().putBoolean(SETTING_TENCENT, mTencent).commit();
	}

	/**
	 * Token and expiry are written in one commit, so one is never stored without the other.
	 */
	public static void changeSinaAuth(String access_token, String expires_in){
		mSinaAccessToken = access_token;
		mSinaExpiresIn = expires_in;
		mSettings.edit().putString(SETTING_SINA_ACCESS_TOKEN, mSinaAccessToken).putString(SETTING_SINA_EXPIRES_IN, mSinaExpiresIn).commit();
	}
	public static void changeSinaAuthTime(long time){
		mSinaAuthTime = time;
		mSettings.edit().putLong(SETTING_SINA_AUTH_TIME, mSinaAuthTime).commit();
	}
	@Override
	public void getDisplayAdResponse(View view) {
		// The view is kept in a field and attached through mHandler, so the layout is changed on
		// the thread that owns the handler rather than on the thread of the ad callback.
		mAdView = view;
		mHandler.post(mUpdateResults);

	}

	@Override
	public void getDisplayAdResponseFailed(String error) {

	}

	@Override
	protected void onStart() {
		PBConnect.getPBConnectInstance().updateSwitching();
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Created while the activity is being built, so it posts to the main thread's looper.
	 */
	final Handler mHandler = new Handler();

	// Create runnable for posting
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateUI();
		}
	};

	/**
	 * Clearing the container first makes each new ad replace the last one instead of stacking
	 * below it.
	 */
	void updateUI() {
		LinearLayout linear_ad = (LinearLayout) findViewById(R.id.main_ad);
		linear_ad.removeAllViews();
		linear_ad.addView(mAdView);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public void getDisplayAdHide() {
		
	}

	@Override
	public void getDisplayAdUpdate() {
		
	}
	
	/**
	 * Sends a GET request and returns the response body trimmed, with its lines joined by
	 * newlines, or null when the reason phrase is not exactly "OK" or an IOException occurs; the
	 * connection is closed in every case.
	 */
	public String connectToURL(String requestURL) {
		requestURL = requestURL.replaceAll(" ", "%20");
		Log.i("connect", "requestURL: " + requestURL);
		URL web_url = null;
		HttpURLConnection conn = null;
		String response_str = null; // return value
		try {
			// get connection to http server via URL
			web_url = new URL(requestURL);
			conn = (HttpURLConnection) web_url.openConnection();
			// Waits up to 15 seconds to connect and 30 seconds for each read.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);

			/* Get Response Header */
			response_str = conn.getResponseMessage(); // Get Response Header
			// Only the reason phrase is checked; any other phrase, even with a success code,
			// yields null.
			if (response_str == null || !response_str.equals("OK"))
				response_str = null;
			else {
				/* Get Response Message Body */
				// 简单的发起请求并处理响应
				conn.connect();
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));// 发送请求并读取内容
				String line;
				StringBuilder read_string = new StringBuilder();
				while ((line = rd.readLine()) != null) {
					// Each line gets a trailing newline, and the final trim removes the last one.
					read_string.append(line + '\n');
				}
				response_str = read_string.toString().trim();
				rd.close();
			}
		} catch (IOException e) {
			Log.e("connect", "Exception: " + e.toString());
			response_str = null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return response_str;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key ends the whole process with System.exit instead of closing only this
		// activity; other keys go to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			System.exit(0);
		}
		return super.onKeyDown(keyCode, event);
	}
}
