/*
 * Gathers device, app and locale details into static fields, turns them into URL query strings for
 * a remote service, and makes background HTTP calls with them. requestPBConnect stores the app ID
 * and builds the one static instance. Its constructor runs init() to fill the metadata, then
 * starts a thread that sends the connect parameters. The static builders read those shared fields,
 * so they hold empty strings until init() has run. setUserID, actionComplete and the paid-app
 * timer reuse the static connection that release() clears, and one preferences file keeps a
 * generated device ID, an install referral, a points total and elapsed paid-app time.
 */
package com.jalvatia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * 
 * Connect core used to initialize the SDK.
 *
 */

public class PBConnectCore
{
    /**
     * Log tag passed to the PBLog calls throughout this class.
     */
    public static final String JALVATIA_CONNECT   = "PBConnect";
    
    /**
     * Shared by the static helpers (getOrientation, getContext and the preference methods) and
     * overwritten by every constructor, so the newest instance's Activity wins. Those helpers
     * throw NullPointerException if no instance was ever built, and release() does not clear this
     * field.
     */
    private static Activity mActivity = null;

//=====================================================================================================================
//= private properties
//=====================================================================================================================

    private static PBConnectCore jalvatiaConnectCore = null;
    /**
     * Created by the constructor and set to null by release(). That is why the background threads
     * copy it into a local and check it for null before calling it.
     */
    private static PBURLConnection jalvatiaURLConnection = null;
    private PBReferralTracker jalvatiaReferralTracker;

    // META-DATA
    private static String androidID = "";
    /**
     * Sent as udid. init() resolves it from the telephony ID, then the hardware serial, then a
     * stored or newly generated value, and sets it to null if that lookup throws.
     */
    private static String deviceID = "";
    private static String deviceModel = "";
    private static String deviceType = "";
    private static String deviceOSVersion = "";
    private static String deviceCountryCode = "";
    private static String deviceLanguage = "";
    private static String appID = "";
    private static String appVersion = "";
    private static String libraryVersion = "";
    private static String deviceScreenDensity = "";
    private static String deviceScreenLayoutSize = "";

    /**
     * init() replaces an empty value with deviceID and setUserID overwrites it. Because it is
     * static, a value from an earlier instance carries over.
     */
    private static String userID = "";
    
    /**
     * init() sets this to "0". getConnectURLParams and getVGURLParams encode this field, while
     * getLad and getParamsWithoutAppID write the literal lad=0.
     */
    private static String lad = "";
    private static String timestamp = "";

    private static String carrierName = "";
    private static String carrierCountryCode = "";
    private static String mobileCountryCode = "";
    
    private static String clientPackage = "";
    
    /**
     * Loaded from the "InstallReferral" preference in init(). setUserID appends it without
     * encoding when it is non-empty, so it must already be in key=value query form.
     */
    private static String referralURL = "";
    
    /**
     * Static, so every instance shares one multiplier even though its setter and getter are
     * instance methods.
     */
    private static float currencyMultiplier = 1.0f;

    /**
     * Kept in a field rather than a local because the anonymous thread in actionComplete reads it
     * after the method returns. It is rebuilt from empty on each call.
     */
    private String actionURLParams = "";
    
    /**
     * Static, set by enablePaidAppWithActionID and read by the timer task when the time threshold
     * is reached.
     */
    private static String paidAppActionID = null;
    
    /**
     * Milliseconds of counted paid-app use. It is loaded from the "jalvatia_elapsed_time"
     * preference, raised by 10000 on each timer tick and written back after every tick.
     */
    private long elapsed_time = 0;
    
    /**
     * Created at most once per instance, because the null check in enablePaidAppWithActionID
     * prevents scheduling a second task.
     */
    private Timer timer = null;
    
    private Activity activity;

//=====================================================================================================================
//= constructor
//=====================================================================================================================

    public PBConnectCore(Activity activity)
    {
        // Must be assigned before init(), which reads mActivity for the package manager, the
        // content resolver and the preferences, and reads this.activity for the window manager.
        mActivity = activity;
    	this.activity = activity;

        jalvatiaURLConnection = new PBURLConnection();
        // Runs synchronously on the caller's thread, so all metadata is in place before the
        // connect thread below builds its parameters.
        init();

        PBLog.i(JALVATIA_CONNECT, "URL parameters: " + getConnectURLParams());

        // The network call runs off the calling thread, so the constructor returns before the
        // connect finishes. A null or non-matching response only means the success log is skipped.
        new Thread(new Runnable()
        {
            public void run()
            {
                PBLog.i(JALVATIA_CONNECT, "starting connect call...");

                String parametersString = getConnectURLParams();

                // call the connect
                String responseFromServer = jalvatiaURLConnection.connectToURL("http://www.sdkhost.example/click/connect?", parametersString);

                if (responseFromServer != null)
                {
                    // handle the connect response from server
                    if (handleConnectResponse(responseFromServer))
                    {
                        PBLog.i(JALVATIA_CONNECT, "Successfully connected to example site.");
                    }
                }
            }
        }).start();
    }

    /**
     * Returns null until requestPBConnect has run, and again after release().
     */
    public static PBConnectCore getInstance()
    {
        return jalvatiaConnectCore;
    }
    
    
//===========================================================
    public static void requestPBConnect(Activity activity, String app_ID)
    {
        // Must be set before construction, because init() logs appID and the connect thread
        // encodes it into the app_id parameter.
        appID = app_ID;
        jalvatiaConnectCore = new PBConnectCore(activity);
    }
//===========================================================
    
    public static String getFeaturedURLParams()
    {
    	// Joins the key=value pieces with &, for example
    	// "country_code=US&language_code=en&lad=0&app_version=...&device_name=...". It includes
    	// publisher_user_id and leaves out orientation.
    	return getCountry() + "&" + getLanguage() + "&" + getLad() + "&" + getAppVersion() + "&" + getPublisherUserId() + "&" + getOsVersion() + "&"
    					+ getDeviceType() + "&" + getAppId() + "&" + getLibraryVersion() + "&" + getUdid() + "&" + getDeviceName();
    }
    
    public static String getFullScreenADParams()
    {
    	// Like getFeaturedURLParams but without publisher_user_id, and with orientation added at
    	// the end. getOrientation reads mActivity, so an instance must exist first.
    	return getCountry() + "&" + getLanguage() + "&" + getLad() + "&" + getAppVersion() + "&" + getOsVersion() + "&"
    					+ getDeviceType() + "&" + getAppId() + "&" + getLibraryVersion() + "&" + getUdid() + "&" + getDeviceName() + "&" + getOrientation();
    }
    
    
//===========================================================
    public static String getURLParams()
    {
    	// The trailing & lets callers append more pairs directly. setUserID relies on this.
    	return getGenericURLParams() + "&";
    }
//===========================================================    
    public static String getGenericURLParams()
    {
    	// Puts app_id last, after publisher_user_id, because getParamsWithoutAppID ends without a
    	// separator.
    	return getParamsWithoutAppID() + "&" + getAppId();
    }
    
//===========================================================
    private static String getCountry()
    {
    	// Uri.encode percent-escapes reserved characters so a value cannot add & or = to the
    	// query. An empty country yields just "country_code=".
    	return "country_code=" + Uri.encode( deviceCountryCode );
    }
//===========================================================
    private static String getLanguage()
    {
    	return "language_code=" +  Uri.encode( deviceLanguage );
    }
//===========================================================
    private static String getLad()
    {
    	// A constant, not the lad field, so changes to that field never reach strings built from
    	// this helper.
    	return "lad=0";
    }
    
//===========================================================
    private static String getAppVersion()
    {
    	return "app_version=" + Uri.encode( appVersion );
    }
//===========================================================
    public static String getVersion()
    {
        // The encoded version string with no key, unlike getAppVersion.
        return Uri.encode(appVersion);
    }
//===========================================================
    private static String getOsVersion()
    {
    	return "os_version=" + Uri.encode( deviceOSVersion );
    }
    
//===========================================================
    private static String getDeviceType()
    {
    	return "device_type=" + Uri.encode( deviceType );
    }
    
//===========================================================
    private static String getAppId()
    {
    	return "app_id=" + Uri.encode( appID );
    }
    

//===========================================================
    private static String getLibraryVersion()
    {
    	return "library_version=" + Uri.encode( libraryVersion );
    }

//===========================================================
    private static String getUdid()
    {
    	return "udid=" + Uri.encode( deviceID );
    }
//===========================================================
    private static String getDeviceName()
    {
    	return "device_name=" + Uri.encode( deviceModel );
    }
    
//===========================================================
    private static String getOrientation()
    {
    	String orientation;
    	// The default is vertical. Only an explicit landscape configuration changes it, so
    	// portrait and any other orientation value both report vertical.
    	orientation = "vertical";
    	
        Configuration config = mActivity.getResources().getConfiguration();
        
    	// Left empty on purpose: portrait keeps the default value.
    	if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
    	{
    	}
        else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        	orientation = "horizontal";
        }
    	
    	orientation = "orientation=" + orientation;
    	
    	return orientation;
    }
//===========================================================
    private static String getPublisherUserId()
    {
    	// Reads through getUserID, so it reflects the latest setUserID value or the deviceID
    	// fallback from init().
    	return "publisher_user_id=" + Uri.encode( getUserID() );
    }
    

    public static String getStartURL()
    {
    	// Holds the leading pieces, country, language and lad. getEndURL holds the trailing ones,
    	// and the caller puts its own pairs between them.
    	return getCountry() + "&" + getLanguage() + "&" + getLad();
    }


    public static String getEndURL()
    {
    	// The same keys as getFeaturedURLParams after lad, but without publisher_user_id.
    	return getAppVersion() + "&" + getOsVersion() + "&" + getDeviceType() + "&" + getAppId() + "&" + getLibraryVersion() + "&"
    		  + getUdid() + "&" + getDeviceName();
    }
    
    
    
//===========================================================
    private static String getParamsWithoutAppID()
    {
    	// Builds every key except app_id in a fixed order. Each pair ends with & except the final
    	// publisher_user_id, so callers add their own separator before or after app_id.
    	String params = "";
    	
    	String country = "country_code=";
    	country += Uri.encode( deviceCountryCode );
    	country += "&";
    	params += country;

    	String language = "language_code=";
    	language += Uri.encode( deviceLanguage );
    	language += "&";
    	params += language;

    
    	// This local shadows the lad field. Here the value is the literal 0, not the field.
    	String lad = "lad=0";
    	lad += "&";
    	params += lad;
    	
    
    	String app_version = "app_version=";
    	app_version += Uri.encode( appVersion );
    	app_version += "&";
    	params += app_version;
    	
        
    	String os_version = "os_version=";
    	os_version += Uri.encode( deviceOSVersion );
    	os_version += "&";
    	params += os_version;
    	
 
    	String device_type = "device_type=";
    	device_type += Uri.encode( deviceType );
    	device_type += "&";
    	params += device_type;
    	
		
    	String library_version = "library_version=";
    	library_version += Uri.encode( libraryVersion );
    	library_version += "&";
    	params += library_version;

    	String udid = "udid=";
    	udid += Uri.encode( deviceID );
    	udid += "&";
    	params += udid;
    	
    	String device_name = "device_name=";
    	device_name += Uri.encode( deviceModel );
    	device_name += "&";
    	params += device_name;
    	
    	String publisher_user_id = "publisher_user_id=";
    	publisher_user_id += Uri.encode( getUserID() );

    	params += publisher_user_id;
    	
    	return params;
    }



//===========================================================
    public static String getSignStr(long timestamp, String play_id, int pay_point)
    {
    	// Joins encoded values with no keys or separators, then the raw timestamp, play_id and
    	// pay_point. For example, timestamp 12345, play_id "p1" and pay_point 5 end the string
    	// with "12345p15". The order of the pieces is the string's only structure, so reordering
    	// them changes every result. A null play_id is added as the text "null" by Java string
    	// concatenation.
    	return Uri.encode( deviceCountryCode ) + Uri.encode( deviceLanguage ) + Uri.encode( lad ) + Uri.encode( appVersion )
				+ Uri.encode( deviceOSVersion ) + Uri.encode( deviceType ) + Uri.encode( appID ) + Uri.encode( libraryVersion )
				+ Uri.encode( deviceID ) + Uri.encode( deviceModel ) + timestamp + play_id + pay_point;
    }

//===========================================================
    public static String getVGURLParams(long timestamp)
    {
    	// Same layout as getConnectURLParams but with a timestamp pair after lad. There is no
    	// publisher_user_id, and it ends at device_name with no trailing &.
    	String params = "";
    	
    	String country = "country_code=";
    	country += Uri.encode( deviceCountryCode );
    	country += "&";
    	params += country;

    	String language = "language_code=";
    	language += Uri.encode( deviceLanguage );
    	language += "&";
    	params += language;

    
    	String lad = "lad=";
    	// The local variable is also named lad, so the field has to be qualified with the class
    	// name.
    	lad += Uri.encode( PBConnectCore.lad );
    	lad += "&";
    	params += lad;
    	
    	String timestampparam = "timestamp=";
    	timestampparam += timestamp;
    	timestampparam += "&";
    	params += timestampparam;
    	
    
    	String app_version = "app_version=";
    	app_version += Uri.encode( appVersion );
    	app_version += "&";
    	params += app_version;
    	
        
    	String os_version = "os_version=";
    	os_version += Uri.encode( deviceOSVersion );
    	os_version += "&";
    	params += os_version;
    	
 
    	String device_type = "device_type=";
    	device_type += Uri.encode( deviceType );
    	device_type += "&";
    	params += device_type;

    	String app_id = "app_id=";
    	app_id += Uri.encode( appID );
    	app_id += "&";
    	params += app_id;
    	
		
    	String library_version = "library_version=";
    	library_version += Uri.encode( libraryVersion );
    	library_version += "&";
    	params += library_version;

    	String udid = "udid=";
    	udid += Uri.encode( deviceID );
    	udid += "&";
    	params += udid;
    	
    	String device_name = "device_name=";
    	device_name += Uri.encode( deviceModel );
    	
    	params += device_name;
    	
    	return params;
    }    
    
    
    
    
    
    
//===========================================================
//===========================================================
    public static String getConnectURLParams()
    {
    	// The string the constructor's thread sends. It has no publisher_user_id and no trailing
    	// &, and lad comes from the field that init() sets to "0".
    	String params = "";
    	
    	String country = "country_code=";
    	country += Uri.encode( deviceCountryCode );
    	country += "&";
    	params += country;

    	String language = "language_code=";
    	language += Uri.encode( deviceLanguage );
    	language += "&";
    	params += language;

    
    	String lad = "lad=";
    	lad += Uri.encode( PBConnectCore.lad );
    	lad += "&";
    	params += lad;
    	
    
    	String app_version = "app_version=";
    	app_version += Uri.encode( appVersion );
    	app_version += "&";
    	params += app_version;
    	
        
    	String os_version = "os_version=";
    	os_version += Uri.encode( deviceOSVersion );
    	os_version += "&";
    	params += os_version;
    	
 
    	String device_type = "device_type=";
    	device_type += Uri.encode( deviceType );
    	device_type += "&";
    	params += device_type;

    	String app_id = "app_id=";
    	app_id += Uri.encode( appID );
    	app_id += "&";
    	params += app_id;
    	
		
    	String library_version = "library_version=";
    	library_version += Uri.encode( libraryVersion );
    	library_version += "&";
    	params += library_version;

    	String udid = "udid=";
    	udid += Uri.encode( deviceID );
    	udid += "&";
    	params += udid;
    	
    	String device_name = "device_name=";
    	device_name += Uri.encode( deviceModel );
    	
    	params += device_name;
    	
    	return params;
    }
    
//=====================================================================================================================
//= private methods
//=====================================================================================================================

    /**
     * Initializes any necessary class variables here (App Version, etc.)
     */
    private void init()
    {

    	// Reads from mActivity, so the constructor must assign that field before calling init().
    	PackageManager manager = mActivity.getPackageManager();
    	
    	// An exception in this outer block stops every later assignment. Because the fields are
    	// static, those fields keep whatever an earlier instance left, or their initial empty
    	// strings.
    	try
    	{
            // Only logged below; no parameter builder includes it.
            androidID = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            
            PackageInfo info = manager.getPackageInfo(mActivity.getPackageName(), 0);

            appVersion = info.versionName;
            
            lad = "0";
            
            
            
            
    		// Estimates the screen diagonal in inches as sqrt(w² + h²) / densityDpi. For example,
    		// 1280x800 at 160 dpi gives 8 and 5 inches, a diagonal of about 9.43, so it is a pad.
    		// 480x800 at 240 dpi gives 2 and 3.33, about 3.89, so it is a phone.
    		DisplayMetrics dm = new DisplayMetrics();   
    		    		
    		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);   
    		int screenWidth = dm.widthPixels;    
    		int screenHeight = dm.heightPixels;    		
            
            float x = (float)screenWidth / dm.densityDpi;
            float y = (float)screenHeight / dm.densityDpi;
            float panelSize = (float)Math.sqrt(x*x + y*y);
            
            
            
            
            if (panelSize >= 6.0)
            {
            	deviceType = "android_pad";
            }
            else
            {
            	deviceType = "android";
            }
            
            
            
            
            
            
            
            deviceModel = Build.MODEL;
            deviceOSVersion = Build.VERSION.RELEASE;
            
            // Taken from the default Locale rather than the SIM or network. Either value can be
            // empty when the locale does not define it.
            deviceCountryCode = Locale.getDefault().getCountry();
            deviceLanguage = Locale.getDefault().getLanguage();
            
            libraryVersion = "1.9.0";
            
            // The same preferences file is used by setDebugDeviceID, the tap-points methods and
            // the paid-app timer.
            SharedPreferences prefs = mActivity.getSharedPreferences("pbPrefrences", Context.MODE_PRIVATE);
            
            
            
            // Failures here are contained: any exception leaves deviceID null, and init() carries
            // on with the remaining fields.
            try
            {
                TelephonyManager telephonyManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
                
                if (telephonyManager != null)
                {
                    // Without the phone-state permission the ID is null, and the fallbacks below
                    // apply.
                    try
                    {
                        deviceID = telephonyManager.getDeviceId();
                    }
                    catch (SecurityException e)
                    {
                        deviceID = null;
                    }

                    // These carrier values are only logged, and carrierName is exposed through
                    // getCarrierName. None of them goes into a parameter string.
                    carrierName = telephonyManager.getNetworkOperatorName();
                    carrierCountryCode = telephonyManager.getNetworkCountryIso();
                    mobileCountryCode = telephonyManager.getNetworkOperator();
                }
            
                PBLog.i(JALVATIA_CONNECT, "deviceID: " + deviceID);
                
                boolean generateSN = false;
                
                // A null ID, an empty ID, or one of the all-zero placeholder values marks the
                // telephony ID as unusable. Any other value is kept and lowercased.
                if (deviceID == null)
                {
                    PBLog.e(JALVATIA_CONNECT, "Device id is null.");
                    generateSN = true;
                }
                else if ((deviceID.length() == 0) || deviceID.equals("000000000000000") || deviceID.equals("0"))
                {
                    PBLog.e(JALVATIA_CONNECT, "Device id is empty or an emulator.");
                    generateSN = true;
                }
                else
                {
                    deviceID = deviceID.toLowerCase();
                }
                
                PBLog.i(JALVATIA_CONNECT, "ANDROID SDK VERSION: " + Build.VERSION.SDK);
                
                // Build.VERSION.SDK is parsed as an integer, and API level 9 corresponds to
                // Android 2.3. A parse failure falls to the catch below and leaves deviceID null.
                if ((generateSN) && (Integer.parseInt(Build.VERSION.SDK) >= 9))
                {
                    PBLog.i(JALVATIA_CONNECT, "TRYING TO GET SERIAL OF 2.3+ DEVICE...");
                    
                    String serial = PBHardwareUtil.getSerial();
                    
                    PBLog.i(JALVATIA_CONNECT, "====================");
                    PBLog.i(JALVATIA_CONNECT, "SERIAL: deviceID: [" + serial + "]");
                    PBLog.i(JALVATIA_CONNECT, "====================");
                    
                    if (serial == null)
                    {
                        PBLog.e(JALVATIA_CONNECT, "SERIAL: Device id is null.");
                        generateSN = true;
                    }
                    else if ((serial.length() == 0) || serial.equals("000000000000000") || serial.equals("0") || serial.equals("unknown"))
                    {
                        PBLog.e(JALVATIA_CONNECT, "SERIAL: Device id is empty or an emulator.");
                        generateSN = true;
                    }
                    else
                    {
                        deviceID = serial.toLowerCase();
                        generateSN = false;
                    }
                }
                
                // A generated ID is stored in preferences, so an ID-less device reports the same
                // value on later launches until the app's data is cleared.
                if (generateSN)
                {
                    StringBuffer buff = new StringBuffer();
                    buff.append("EMULATOR");
                    
                    String emulatorId = prefs.getString("emulatorDeviceId", null);
                    
                    if ((emulatorId == null) || emulatorId.equals(""))
                    {
                        int randomNumber;
                        String randomSet = "1234567890abcdefghijklmnopqrstuvw"; 

                        // Appends 32 characters taken from randomSet after the "EMULATOR" prefix.
                        for (int i = 0; i < 32; i++)
                        {
                            randomNumber = (int)((Math.random() * 100) % 30);
                            buff.append(randomSet.charAt(randomNumber));
                        }
                        
                        // Lowercasing turns the prefix into "emulator", giving "emulator" followed
                        // by the 32 random characters.
                        deviceID = buff.toString().toLowerCase();
                        
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("emulatorDeviceId", deviceID);
                        // commit() writes synchronously, so the ID is stored before init()
                        // continues.
                        editor.commit();
                    }
                    else
                    {
                        // The stored value is used as is, without lowercasing, so an ID set
                        // through setDebugDeviceID keeps its case.
                        deviceID = emulatorId;
                    }
                }
            }
            catch (Exception e)
            {
                PBLog.e(JALVATIA_CONNECT, "Error getting deviceID." + " e: " + e.toString());
                deviceID = null;
            }
            
            
            
            
            
            
            
            // fall back to the device ID when no user ID was set
            if ((userID == null) || (userID.length() == 0))
            {
                userID = deviceID;
            }


            try
            {
                // density/layout - SDK 4+
                
                if (Integer.parseInt(Build.VERSION.SDK) > 3)
                {
                    PBDisplayMetricsUtil displayMetricsUtil = new PBDisplayMetricsUtil(mActivity);

                    // Concatenating with "" turns whatever the getters return into text. These
                    // values are only logged here.
                    deviceScreenDensity = displayMetricsUtil.getScreenDensity() + "";
                    deviceScreenLayoutSize = displayMetricsUtil.getScreenLayoutSize() + "";
                }
            }
            catch (Exception e)
            {
                PBLog.e(JALVATIA_CONNECT, "Error getting screen density/dimensions/layout: " + e.toString());
            }

            
            
            
            // stored install referral, if any
            String tempReferralURL = prefs.getString("InstallReferral", null);

            // Only a non-empty stored referral replaces the field. Otherwise referralURL keeps its
            // earlier value.
            if (!(tempReferralURL == null) && !(tempReferralURL.equals("")))
            {
                referralURL = tempReferralURL;
            }
            
            
            
            clientPackage = mActivity.getPackageName();
            
            PBLog.i(JALVATIA_CONNECT, "Metadata successfully loaded");
            PBLog.i(JALVATIA_CONNECT, "APP_ID = [" + appID + "]");
            PBLog.i(JALVATIA_CONNECT, "ANDROID_ID: [" + androidID + "]");
            PBLog.i(JALVATIA_CONNECT, "CLIENT_PACKAGE = [" + clientPackage + "]");
            PBLog.i(JALVATIA_CONNECT, "deviceID: [" + deviceID + "]");
            PBLog.i(JALVATIA_CONNECT, "deviceName: [" + deviceModel + "]");
            PBLog.i(JALVATIA_CONNECT, "deviceType: [" + deviceType + "]");
            PBLog.i(JALVATIA_CONNECT, "libraryVersion: [" + libraryVersion + "]");
            PBLog.i(JALVATIA_CONNECT, "deviceOSVersion: [" + deviceOSVersion + "]");
            PBLog.i(JALVATIA_CONNECT, "COUNTRY_CODE: [" + deviceCountryCode + "]");
            PBLog.i(JALVATIA_CONNECT, "LANGUAGE_CODE: [" + deviceLanguage + "]");
            PBLog.i(JALVATIA_CONNECT, "density: [" + deviceScreenDensity + "]");
            PBLog.i(JALVATIA_CONNECT, "screen_layout: [" + deviceScreenLayoutSize + "]");
            PBLog.i(JALVATIA_CONNECT, "carrier_name: [" + carrierName + "]");
            PBLog.i(JALVATIA_CONNECT, "carrier_country_code: [" + carrierCountryCode + "]");
            PBLog.i(JALVATIA_CONNECT, "mobile_country_code: [" + mobileCountryCode + "]");
            PBLog.i(JALVATIA_CONNECT, "referralURL: [" + referralURL + "]");
            
            
    	}
		catch (Exception e) 
		{
			PBLog.e(JALVATIA_CONNECT, "Error initializing PB parameters.");
			PBLog.e(JALVATIA_CONNECT, e.toString());
		} 
    }
    
    /**
     * Parses the response from the connect call and handles it accordingly
     */
    private static boolean handleConnectResponse(String responseFromServer)
    {
        
        // Succeeds only on an exact match that includes the trailing newline, so "ok" alone or
        // "ok\r\n" counts as failure.
        return responseFromServer.equals("ok\n");
    }
    
    /**
     * Parses the response from the pay-per-action call and handles it accordingly
     */
    private boolean handlePayPerActionResponse(String responseFromServer)
    {
        boolean bSuccess = false;
        // A null document, for example from text that does not parse, leaves bSuccess false.
        Document doc = PBUtil.buildDocument(responseFromServer);
        
        if (doc != null)
        {            
            NodeList nodeList = doc.getElementsByTagName("Success");
            String valueOfNode = PBUtil.getNodeTrimValue(nodeList);
            
            // Success requires the trimmed text of the Success element to be exactly "true". A
            // missing element or any other text is logged as a failure.
            if ((valueOfNode != null) && (valueOfNode.equals("true")))
            {
            	PBLog.i(JALVATIA_CONNECT, "Successfully sent completed Pay-Per-Action to PB server.");
                bSuccess = true;
            }
            else
            {
            	PBLog.e(JALVATIA_CONNECT, "Completed Pay-Per-Action call failed.");
            }
        }
        
        return bSuccess;
    }
    

//=====================================================================================================================
//= internal methods
//=====================================================================================================================

    /**
     * Resets the static core object for use with a new Activity.
     */
    public void release()
    {
        // Clears only the instance and the connection. mActivity and all metadata stay set, and
        // any thread that reads the connection after this skips its network call.
        jalvatiaConnectCore = null;
        jalvatiaURLConnection = null;

        PBLog.i(JALVATIA_CONNECT, "Releasing core static instance.");
    }
    
    public static String getAppID()
    {
        return appID;
    }

    public static String getDeviceID()
    {
        return deviceID;
    }
    
    public static String getUserID()
    {
        return userID;
    }
    
    public static String getCarrierName()
    {
        return carrierName;
    }
    
    public static String getClientPackage()
    {
        return clientPackage;
    }
    
    public static Context getContext()
    {
        // The Activity given to the most recent constructor, returned as a Context, or null if
        // none was built.
        return mActivity;
    }
    
    public static String getVerifier(long timestamp)
    {
        return "";
    }


    public static String getAwardPointsVerifier(long timestamp, int pay_point, String transaction_id)
    {
        return "";
    }


    
    
//=====================================================================================================================
//= public methods
//=====================================================================================================================
    
    
    /**
     * Sets the user ID and calls back to the server to associate the user with their SDK ID.
     * 
     * @param userID_ the user ID of the publisher's customer.
     */
    public static void setUserID(String userID_)
    {
    	// Assigned right away on the calling thread, so parameters built anywhere after this
    	// already carry the new ID, even before the network call runs.
    	userID = userID_;

        PBLog.i(JALVATIA_CONNECT, "URL parameters: " + getURLParams());

       new Thread(new Runnable()
        {
            public void run()
            {
                PBLog.i(JALVATIA_CONNECT, "setUserID...");
                
                // Starts from the generic parameters, which end with & and already contain
                // publisher_user_id. A second publisher_user_id pair is then added, followed by
                // the raw referral when one exists.
                String parametersString = getURLParams();
                
                parametersString += "&publisher_user_id=" + Uri.encode( getUserID() );
                
                if (!(referralURL.equals("")))
                {
                	parametersString += "&" + referralURL;
                }
                // call the setUserID, unless release() has let the connection go
                PBURLConnection connection = jalvatiaURLConnection;
                String responseFromServer = (connection == null) ? null : connection.connectToURL("http://www.sdkhost.example/click/set_publisher_user_id?", parametersString);
                
                if (responseFromServer != null)
                {
                    // handle the connect response from server
                    if (handleConnectResponse(responseFromServer))
                    {
                    	
                    }

                    PBLog.i(JALVATIA_CONNECT, "setUserID successful...");
                }

            }
        }).start();
    }
    
    /**
     * Sets the device ID (useful for testing on emulators).
     */
    public static void setDebugDeviceID(String deviceID_)
    {
        // Replaces the in-memory ID at once and stores it as "emulatorDeviceId". The next init()
        // reads that key only when neither the telephony ID nor the serial is usable.
        deviceID = deviceID_;
        
        SharedPreferences prefs = mActivity.getSharedPreferences("pbPrefrences", Context.MODE_PRIVATE);
        
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("emulatorDeviceId", deviceID);
        editor.commit();
    }
    
    public static void saveTapPointsTotal(int points)
    {
        SharedPreferences prefs = mActivity.getSharedPreferences("pbPrefrences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("last_tap_points", points);
        editor.commit();
    }

    /**
     * Returns -9999 when saveTapPointsTotal has never stored a value, which separates "never
     * saved" from a real total of zero.
     */
    public static int getLocalTapPointsTotal()
    {
        SharedPreferences prefs = mActivity.getSharedPreferences("pbPrefrences", Context.MODE_PRIVATE);
        return prefs.getInt("last_tap_points", -9999);
    }
    
    /**
     * Completes the Pay-Per-Action, sends action ID for given app, to server.
     * 
     * @param actionID    the action ID for the given app
     */
    public void actionComplete(String actionID)
    {
        actionURLParams = "";
        
        // The action ID goes into app_id without Uri.encode, so it must already be URL-safe. The
        // shared parameters follow it.
        actionURLParams += "app_id=" + actionID;
        actionURLParams += "&";
        actionURLParams += getParamsWithoutAppID();
        actionURLParams += "&";
        
        // currentTimeMillis is in milliseconds, so dividing by 1000 gives whole seconds.
        long timestamp = System.currentTimeMillis() / 1000;
        
    	actionURLParams += "timestamp=" + timestamp; 
    	
    	actionURLParams += "&";

    	// The timestamp sent is the same one passed to getVerifier, which keeps the two values in
    	// step.
    	actionURLParams += "verifier=" + getVerifier(timestamp); 

    	
        
        PBLog.i(JALVATIA_CONNECT, "PPA URL parameters: " + actionURLParams);

        new Thread(new Runnable()
        {
            public void run()
            {
            	// call the complete action, unless release() has let the connection go
            	PBURLConnection connection = jalvatiaURLConnection;
            	// Posts to the same connect endpoint the constructor uses, with the action
            	// parameters instead of the connect ones.
            	String responseFromServer = (connection == null) ? null : connection.connectToURL("http://www.sdkhost.example/click/connect?", actionURLParams);
            	
            	if (responseFromServer != null)
            	{
            		handlePayPerActionResponse(responseFromServer);
            	}
            }
        }).start();
    }

    
//===========================================================

    public void enablePaidAppWithActionID(String pp_action_id)
    {
        PBLog.i(JALVATIA_CONNECT, "enablePaidAppWithActionID: " + pp_action_id);

        paidAppActionID = pp_action_id;

        // Restores the time counted in earlier sessions, so progress toward the threshold survives
        // restarts.
        elapsed_time = mActivity.getSharedPreferences("pbPrefrences", Context.MODE_PRIVATE).getLong("jalvatia_elapsed_time", 0);
        PBLog.i(JALVATIA_CONNECT, "paidApp elapsed: " + elapsed_time);
        
        // 1000 * 60 * 15 = 900000 ms. Once the stored time reaches this, each later call completes
        // the action again, because the stored value never goes back down.
        if (elapsed_time >= (1000 * 60 * 15))  // 15 minutes in milliseconds
        {
            if ((paidAppActionID != null) && (paidAppActionID.length() > 0))
            {
                // complete pay per action
                PBLog.i(JALVATIA_CONNECT, "Calling PPA actionComplete...");
                actionComplete(paidAppActionID);
            }
        }
        else 
        {
            if (timer == null)
            {
                timer = new Timer();
                // The first tick comes after 10 s and then every 10 s. Starting from 0, it takes
                // 90 ticks to reach 900000.
                timer.schedule( new PaidAppTimerTask(), 10000, 10000 );  // #1 start delay for first task, #2 repeat time for subsequent tasks
            }
        }
    }

    /**
     * Runs on the Timer's own background thread and updates the enclosing instance's elapsed_time
     * and timer fields.
     */
    private class PaidAppTimerTask extends TimerTask
    {
        @Override
        public void run() 
        {
            // Adds a fixed 10000 per tick whatever the real time between ticks, and saves the
            // total each tick. For example, a stored 890000 reaches 900000 on the first tick and
            // completes.
            elapsed_time += 10000;
            PBLog.i(JALVATIA_CONNECT, "elapsed_time: " + elapsed_time + " (" + ((elapsed_time/1000)/60) + "m " + ((elapsed_time/1000)%60) + "s)");
            
            SharedPreferences prefs = mActivity.getSharedPreferences("pbPrefrences", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefs.edit();
            
            editor.putLong("jalvatia_elapsed_time", elapsed_time);
            editor.commit();
            
            if (elapsed_time >= (1000 * 60 * 15))  // 15 minutes in milliseconds
            {
                PBLog.i(JALVATIA_CONNECT, "timer done...");
                if ((paidAppActionID != null) && (paidAppActionID.length() > 0))
                {
                    // complete pay per action
                    PBLog.i(JALVATIA_CONNECT, "Calling PPA actionComplete...");
                    actionComplete(paidAppActionID);
                }

                // Stops further ticks. The timer field is not reset to null, so later calls on
                // this instance do not schedule a new task.
                timer.cancel();
            }

        }
    }

    
//===========================================================

    public void setCurrencyMultiplier(float multiplier)
    {
        PBLog.i(JALVATIA_CONNECT, "setVirtualCurrencyMultiplier: " + multiplier);

        // Updates the static field, so the new multiplier applies to every instance.
        currencyMultiplier = multiplier;
    }

    public float getCurrencyMultiplier()
    {
        return currencyMultiplier;
    }

}
