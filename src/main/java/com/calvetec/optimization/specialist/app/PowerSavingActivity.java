/*
 * Power-saving screen: six toggles for Wi-Fi, brightness, sync, GPS, audio and Bluetooth, plus a
 * list of running apps. init() sets each toggle from PowerSavingControl or the brightness setting,
 * once in onCreate and again on every onResume. One click listener toggles settings or opens the
 * brightness dialog, which resyncs its toggle on close. onResume also clears the list and starts a
 * LoadDataAsyncTask; its finish listener fills the list, and tapping a row opens that app's
 * installed details.
 */
package com.calvetec.optimization.specialist.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.calvetec.optimization.specialist.tool.BrowseRunningAppAdapter;
import com.calvetec.optimization.specialist.tool.LoadDataAsyncTask;
import com.calvetec.optimization.specialist.tool.PowerSavingControl;
import com.calvetec.optimization.specialist.tool.RunningAppInfo;
import com.calvetec.optimization.specialist.tool.Tools;
import com.calvetec.optimization.specialist.view.BrightnessDialog;

import java.util.List;

//省电
public class PowerSavingActivity extends Activity {
	/**
	 * Indexes into mToggleButton; each must stay in 0..5 because the array has six slots.
	 */
	static final int TB_WIFI = 0;
	static final int TB_BRIGHTNESS = 1;
	static final int TB_SYNC = 2;
	static final int TB_GPS = 3;
	static final int TB_AUDIO = 4;
	static final int TB_BLUETOOTH = 5;
	ToggleButton[] mToggleButton=new ToggleButton[6];
	 
	/**
	 * init() calls its init(this) before reading any state from it.
	 */
	PowerSavingControl mPowerSavingControl = new PowerSavingControl();

	/**
	 * Id shared by showDialog, onCreateDialog and removeDialog.
	 */
	static final int DIALOG_BRIGHTNESS = 0;
	
    private ListView  listview = null;   
    /**
     * Null until a load finishes; row clicks index it by position, matching the adapter built from
     * the same list.
     */
    private List<RunningAppInfo> mlistAppInfo = null;
    private LoadDataAsyncTask mLoadDataAsyncTask;
	
	LoadDataAsyncTask.OnLoadFinishListener mOnLoadFinishListener = new LoadDataAsyncTask.OnLoadFinishListener(){
		
		public void onFinish(List<RunningAppInfo> infos) {
			// Kept so the row click handler can map a position to a package name.
			mlistAppInfo = infos;

			BrowseRunningAppAdapter browseAppAdapter = new BrowseRunningAppAdapter(PowerSavingActivity.this, mlistAppInfo);
			listview.setAdapter(browseAppAdapter);			
		}		
	};
	
	View.OnClickListener mOnClickListener = new View.OnClickListener() 
	{
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {

			case R.id.tb_wifi:
				// The message is picked from the state before toggling: if Wi-Fi is on, it says it
				// is turning off.
				if(mPowerSavingControl.getWifi())
	    			Tools.showInfo(PowerSavingActivity.this, "正在关闭wifi...");
				else
	        	    Tools.showInfo(PowerSavingActivity.this, "正在打开wifi...");
				
				// The ToggleButton has already flipped its own checked state on click; this case
				// leaves it so.
				mPowerSavingControl.toggleWifi();
				
				break;

			case R.id.tb_brightness:		
				// The button is reset to the real setting instead of the flipped state, because
				// the dialog decides the change.
				mToggleButton[TB_BRIGHTNESS].setChecked(getBrightness());
				showDialog(DIALOG_BRIGHTNESS);				
				break;

			case R.id.tb_sync:	
				if(mPowerSavingControl.getSync(PowerSavingActivity.this))
	    			Tools.showInfo(PowerSavingActivity.this, "正在关闭同步...");
				else
	        	    Tools.showInfo(PowerSavingActivity.this, "正在打开同步...");
				
				mPowerSavingControl.toggleSync(PowerSavingActivity.this);
				break;

			case R.id.tb_gps:
				// The button is set from the GPS state read before toggleGPS is called.
				mToggleButton[TB_GPS].setChecked(mPowerSavingControl.getGPS(PowerSavingActivity.this));				
				mPowerSavingControl.toggleGPS(PowerSavingActivity.this);	
				break;
				
			case R.id.tb_audio:	
				mPowerSavingControl.toggleAudio(PowerSavingActivity.this);
				// Read after toggling, so the button shows the new audio state; checked when
				// getAudio returns more than 0.
				mToggleButton[TB_AUDIO].setChecked(mPowerSavingControl.getAudio(PowerSavingActivity.this) > 0);
				break;

			case R.id.tb_bluetooth:
				if(mPowerSavingControl.getBluetooth())
	    			Tools.showInfo(PowerSavingActivity.this, "正在关闭蓝牙...");
				else
	        	    Tools.showInfo(PowerSavingActivity.this, "正在打开蓝牙...");
				
				mPowerSavingControl.toggleBluetooth();
				break;
			}
		}
	};



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_powser_saving);
        
		mToggleButton[TB_WIFI] = (ToggleButton) findViewById(R.id.tb_wifi);
		mToggleButton[TB_BRIGHTNESS] = (ToggleButton) findViewById(R.id.tb_brightness);
		mToggleButton[TB_SYNC] = (ToggleButton) findViewById(R.id.tb_sync);
		mToggleButton[TB_GPS] = (ToggleButton) findViewById(R.id.tb_gps);
		mToggleButton[TB_BLUETOOTH] = (ToggleButton) findViewById(R.id.tb_bluetooth);
		mToggleButton[TB_AUDIO] = (ToggleButton) findViewById(R.id.tb_audio);
		
	    // Runs after all six buttons are found, since it calls setChecked on each.
	    init();

		mToggleButton[TB_WIFI].setOnClickListener(mOnClickListener);
		mToggleButton[TB_BRIGHTNESS].setOnClickListener(mOnClickListener);
		mToggleButton[TB_SYNC].setOnClickListener(mOnClickListener);
		mToggleButton[TB_GPS].setOnClickListener(mOnClickListener);
		mToggleButton[TB_BLUETOOTH].setOnClickListener(mOnClickListener);
		mToggleButton[TB_AUDIO].setOnClickListener(mOnClickListener);
        // Found here because onResume, which always runs after onCreate, resets its adapter.
        listview = (ListView) findViewById(R.id.main_powser_saving_list); 
        listview.setOnItemClickListener(mOnItemClickListener);     
    }
    
    private void init()
    {
		mPowerSavingControl.init(this);
		mToggleButton[TB_WIFI].setChecked(mPowerSavingControl.getWifi());
		mToggleButton[TB_BRIGHTNESS].setChecked(getBrightness());
		mToggleButton[TB_SYNC].setChecked(mPowerSavingControl.getSync(this));
		mToggleButton[TB_GPS].setChecked(mPowerSavingControl.getGPS(this));	
		mToggleButton[TB_BLUETOOTH].setChecked(mPowerSavingControl.getBluetooth());
		mToggleButton[TB_AUDIO].setChecked(mPowerSavingControl.getAudio(this) > 0);    	
    }
    
	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	// Relies on mlistAppInfo, which onFinish sets together with the adapter.
        	Tools.showInstalledAppDetails(PowerSavingActivity.this, mlistAppInfo.get(position).getPkgName());
        }
    };
	
	/**
	 * Both dismiss and cancel resync the toggle and remove the dialog, so the next showDialog
	 * builds a fresh one through onCreateDialog.
	 */
	DialogInterface.OnDismissListener mOnDismissListener = new DialogInterface.OnDismissListener(){
		@Override
		public void onDismiss(DialogInterface dialog) {
			mToggleButton[TB_BRIGHTNESS].setChecked(getBrightness());
			PowerSavingActivity.this.removeDialog(DIALOG_BRIGHTNESS);
		}	};
		
	DialogInterface.OnCancelListener mOnCancelListener = new DialogInterface.OnCancelListener(){
		@Override
		public void onCancel(DialogInterface dialog) {
			mToggleButton[TB_BRIGHTNESS].setChecked(getBrightness());
			PowerSavingActivity.this.removeDialog(DIALOG_BRIGHTNESS);
		}	};	
		
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog = null;

		switch (id) {
		case DIALOG_BRIGHTNESS:
			// Only DIALOG_BRIGHTNESS is handled; any other id returns null.
			dialog = new BrightnessDialog(PowerSavingActivity.this, R.style.dlg_brightness);
			dialog.setOnDismissListener(mOnDismissListener);
			dialog.setOnCancelListener(mOnCancelListener);
			break;
		}
		return dialog;
	}
	
	/**
	 * Stores SCREEN_BRIGHTNESS minus 30 in the static BrightnessDialog.mBrightness and returns
	 * whether it is above 0: a setting of 100 gives 70 and true, 30 gives 0 and false. If the
	 * setting is missing, the previous value is kept.
	 */
	private boolean getBrightness()
	{
        try {
        	BrightnessDialog.mBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);  
        	BrightnessDialog.mBrightness = BrightnessDialog.mBrightness - 30;
			
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		
		 return BrightnessDialog.mBrightness > 0;
	}
	
	@Override    
    protected void onResume() 
	{    
		// Rerun on each resume so the toggles show changes made while the screen was away.
		init();
        // Cleared so the old list isn't shown while the new load runs.
        listview.setAdapter(null);
		// A new task each time, because one AsyncTask instance can run only once.
		mLoadDataAsyncTask = new LoadDataAsyncTask(PowerSavingActivity.this);
		mLoadDataAsyncTask.setOnLoadFinishListener(mOnLoadFinishListener);
		
		mLoadDataAsyncTask.execute(0);
        super.onResume();    
    }
}
