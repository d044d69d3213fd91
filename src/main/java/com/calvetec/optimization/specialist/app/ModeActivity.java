/*
 * Shows the main_mode layout; both getDisplayAdResponse callbacks have empty bodies and do
 * nothing.
 */
package com.calvetec.optimization.specialist.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class ModeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_mode);
    }

	public void getDisplayAdResponse(View view) {
		
	}

	public void getDisplayAdResponseFailed(String error) {
	}

	
}
