/*
 * Keeps the latest battery state and logs charging sessions, as a service that both starts and
 * binds. A receiver for the system battery-changed broadcast copies its extras into public fields
 * and rebroadcasts them under ACTION_CHARGE. AC or USB power opens a RecordItem; any other plug
 * value closes it and stores it in the shared ChargeRecordDB if it lasted ten minutes. A
 * charging-to-full change posts a notification when the "remind" preference is set.
 */
package com.calvetec.optimization.specialist.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.IBinder;
import android.text.format.Time;

import com.calvetec.optimization.specialist.db.ChargeRecordDB;
import com.calvetec.optimization.specialist.db.RecordItem;

import java.sql.Date;

//主服务
public class MainService extends Service{

	private static final String TAG = "MainService";
	/**
	 * Action of the intent built by sendBroadcast() that carries the cached battery values.
	 */
	public static final String ACTION_CHARGE = "battery_charge";
	/**
	 * Preference file and key read on every battery event to decide whether the full-charge
	 * notification is posted.
	 */
	public static final String SETTING_INFOS = "battery_setting_infos";
	public static final String SETTING_REMIND = "remind";

	/**
	 * Static, so all code reading MainService.mDb shares one database object; it is opened in
	 * onCreate.
	 */
	public static ChargeRecordDB mDb = new ChargeRecordDB();  
	private MainBinder mBinder = new MainBinder();

	/**
	 * Hands a bound caller the running service itself, so it can read the public battery fields
	 * directly.
	 */
	public class MainBinder extends Binder {
		    MainService getService() {    
		            return MainService.this;    
		    }    
	}     

	@Override
	public IBinder onBind(Intent intent) {
		  return mBinder;   
	}     
	
	/**
	 * These fields hold the extras of the last battery event and stay 0 or empty until the first
	 * one arrives; mBattery_power holds "level" and mMaximum_power holds "scale".
	 */
	public int mBattery_status = 0;
	public int mBattery_plugged = 0;
	public int mBattery_health = 0;
	public int mBattery_power = 0;
	public int mBattery_temperature = 0;
	public int mBattery_voltage = 0;
	public String mBattery_technology = "";

	public int mMaximum_power = 0;
	
	public boolean mRemind = false;
	/**
	 * The open charging session; null whenever no AC or USB charge is in progress.
	 */
	public RecordItem mRecordItem = null;
	/**
	 * True until the receiver has handled its first battery event.
	 */
	public boolean mFirst = true;  
	
	@Override
	public void onCreate() 
	{
	        super.onCreate();
	        
	        // The database is created before the receiver is registered because any battery event
	        // may insert into it.
	        mDb.create(this);
	        
	        IntentFilter mIntentFilter = new IntentFilter();      
	        mIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		    // The battery-changed broadcast is sticky, so the receiver gets the current state soon
		    // after registering.
		    registerReceiver(mIntentReceiver, mIntentFilter); 	   
	}

	@Override
	public void onStart(Intent intent , int startId) 
	{
		// Skipped until real values exist, so listeners never get the zero defaults.
		if(!mFirst)
		   sendBroadcast();

	}
	
	@Override  
	public void onDestroy() {  
	        unregisterReceiver(mIntentReceiver);
	        super.onDestroy();  
	}  

	@Override  
	public boolean onUnbind(Intent intent) {     
	       return super.onUnbind(intent);    
	}   
	
	public String getSystemTime() {     
		Time t = new Time();    
		t.setToNow();
        return t.toString();
    }
	
	/**
	 * Uses the same extra keys as the system battery intent, so listeners can parse both the same
	 * way.
	 */
	public void sendBroadcast()
	{
		Intent it = new Intent(ACTION_CHARGE);
		 it.putExtra("status",  mBattery_status);
		 it.putExtra("health",  mBattery_health);
         it.putExtra("level",   mBattery_power);
         it.putExtra("scale",   mMaximum_power);
         it.putExtra("plugged", mBattery_plugged);
         it.putExtra("voltage", mBattery_voltage);
         it.putExtra("temperature", mBattery_temperature);
         it.putExtra("technology", mBattery_technology);
         
		 sendBroadcast(it); 
	}
	
	
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) 
		{			
			// Read again on each event, so a changed setting applies from the next battery update.
			SharedPreferences mSettings =  getSharedPreferences(SETTING_INFOS, Context.MODE_PRIVATE);
			mRemind = mSettings.getBoolean(SETTING_REMIND, false);

			// Saved before the fields are overwritten so the charging-to-full change can be
			// detected below.
			int old_status = mBattery_status;			
			
			mBattery_status = intent.getIntExtra("status", 0);
			mBattery_health = intent.getIntExtra("health", 0);           
			mBattery_power = intent.getIntExtra("level", 0);
			mMaximum_power = intent.getIntExtra("scale", 0);
			mBattery_plugged = intent.getIntExtra("plugged", 0);		  
			mBattery_voltage = intent.getIntExtra("voltage", 0);
			mBattery_temperature = intent.getIntExtra("temperature", 0);
            // getStringExtra returns null if the extra is absent, so this field can become null.
            mBattery_technology = intent.getStringExtra("technology");
                               
			// Only the AC and USB plug types count as charging. Any other value, including 0 for
			// unplugged, ends an open charging session.
			if( mBattery_plugged == BatteryManager.BATTERY_PLUGGED_AC || mBattery_plugged == BatteryManager.BATTERY_PLUGGED_USB)
			{
				// Only the first plugged event opens a session; later ones keep the original start
				// time and level.
				if(mRecordItem == null)
				{
					mRecordItem = new RecordItem();
					mRecordItem.mStartTime = System.currentTimeMillis();
		    	    mRecordItem.mStartLevel = mBattery_power;
		    	    
		    	    // java.sql.Date prints as yyyy-mm-dd, so the session keeps only its calendar
		    	    // day as text.
		    	    Date mDate = new Date(mRecordItem.mStartTime);
					mRecordItem.mDate = mDate.toString();
				}
				
			}
			else 
			{
				// An unplugged event with no open session changes nothing.
				if(mRecordItem != null)
				{
			        mRecordItem.mEndTime = System.currentTimeMillis();
			        mRecordItem.mEndLevel = mBattery_power;
			        
			        // 10 * 60000 ms is ten minutes; plugged at 9:00:00 and unplugged at 9:08:30
			        // gives 510000 ms, so that session is dropped.
			        if( mRecordItem.mEndTime - mRecordItem.mStartTime >= 10 * 60000 )
			        {
			            mDb.insert(mRecordItem);
			        }
			        			        
			        // Cleared whether or not it was saved, so the next plug starts a new session.
			        mRecordItem = null;
				}
			}
			
			// Only a change from charging to full fires, so repeated full events don't notify
			// again; the first event can't fire because the status starts at 0.
			if(old_status == BatteryManager.BATTERY_STATUS_CHARGING 
					&& mBattery_status == BatteryManager.BATTERY_STATUS_FULL  && mRemind)
			{
				NotificationManager  mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = new Notification(R.drawable.ic_launcher, "电池优化专家", System.currentTimeMillis());
					    notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.defaults = Notification.DEFAULT_ALL; 

				Intent notificationIntent = new Intent(MainService.this, BatteryOptimizationSpecialistActivity.class);
				PendingIntent pt = PendingIntent.getActivity(MainService.this, 0, notificationIntent, 0);
				notification.setLatestEventInfo(MainService.this, "温馨提醒", "充电已完成", pt);
				// The fixed id 1 makes each new notification replace the previous one.
				mNotificationManager.notify(1, notification);  // 发Notification 
			}
				
			// Every battery event is forwarded; clearing mFirst afterwards lets onStart
			// rebroadcast from then on.
			sendBroadcast();   // send to activity
			mFirst = false;
		}
	};
	
}
