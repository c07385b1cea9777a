package com.aldalix.readtome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class ConfigActivity extends Activity {

	   // Prefs
	public static final String PREFS_NAME = "com.aldalix.readtome.prefs";
	
	public static final String PREFS_IS_FIRST_RUN = "isFirstRun";
	public static final String PREFS_TEXT_SIZE_INDEX = "textSizeIndex";
	/**
	 * These string values are the stored key names. Changing one loses settings already saved
	 * under the old name.
	 */
	public static final String PREFS_SPEECH_IS_ON = "speachIsOn";
	public static final String PREFS_IS_FULL_SCREEN_MODE = "isLineMode";
	public static final String PREFS_USE_FLASH = "useFlash";
	
	// Paypal and Result Codes
	private static final int DONATE_INTENT_RETURN_CODE = 4242129;
	/**
	 * DonateActivity reads and writes its own RESULT_MESSAGE, so both strings must stay equal.
	 */
	public static final String RESULT_MESSAGE = "message";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Default result for leaving with Back: this code and no data. Every button path replaces
		// it with RESULT_OK and a message through returnResult.
		setResult(ReadToMeActivity.CONFIG_REQUEST_CODE);
		setContentView(R.layout.config);

		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    	    		
		// Set Full Screen Button
		// An unsaved setting counts as full screen on. The click handler uses the same default so
		// the first toggle flips the right way.
		boolean is_full_screen = prefs.getBoolean(PREFS_IS_FULL_SCREEN_MODE, true);
		if( is_full_screen) {
			((Button)this.findViewById(R.id.btnFullScreen)).setText(R.string.prefsFullScreenOn);
		}else{
			((Button)this.findViewById(R.id.btnFullScreen)).setText(R.string.prefsFullScreenOff);
		}		
		this.findViewById(R.id.btnFullScreen).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Toggle view
	    		// Reads the stored value on each tap rather than the local from onCreate, so
	    		// repeated taps keep alternating.
	    		boolean is_full_screen = ! prefs.getBoolean(PREFS_IS_FULL_SCREEN_MODE, true );
	    	
		    	SharedPreferences.Editor edit = prefs.edit();		    	
		    	edit.putBoolean( PREFS_IS_FULL_SCREEN_MODE, is_full_screen);
		    	// commit writes synchronously, so the new value is saved before finish hands
		    	// control back to the caller.
		    	edit.commit();
		    	if( is_full_screen) {
		    		((Button)ConfigActivity.this.findViewById(R.id.btnFullScreen)).setText(R.string.prefsFullScreenOn);
		    		// returnResult finishes this activity, so every toggle closes the screen.
		    		returnResult("Full Screen Mode now on.");
		    	}else{
		    		((Button)ConfigActivity.this.findViewById(R.id.btnFullScreen)).setText(R.string.prefsFullScreenOff);
		    		returnResult("Slot Mode now on.");
		    	}
			}
		});

		// Set flash button
		boolean use_flash =  prefs.getBoolean(PREFS_USE_FLASH, false);
		if( use_flash) {
			((Button)this.findViewById(R.id.btnUseFlash)).setText(R.string.prefsUseFlash);
		}else{
			((Button)this.findViewById(R.id.btnUseFlash)).setText(R.string.prefsNoFlash);
		}		
		this.findViewById(R.id.btnUseFlash).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Toggle view
				boolean use_flash = ! prefs.getBoolean(PREFS_USE_FLASH, false);
	    	
		    	SharedPreferences.Editor edit = prefs.edit();		    	
		    	edit.putBoolean( PREFS_USE_FLASH, use_flash );
		    	edit.commit();
		    	if( use_flash ) {
		    		((Button)ConfigActivity.this.findViewById(R.id.btnUseFlash)).setText(R.string.prefsUseFlash);
		    		returnResult("Flash On");
		    	}else{
		    		((Button)ConfigActivity.this.findViewById(R.id.btnUseFlash)).setText(R.string.prefsNoFlash);
		    		returnResult("Flash Off");
		    	}
			}
		});

		// Refresh flash button label from the stored setting
		use_flash = prefs.getBoolean(PREFS_USE_FLASH, false);
		if( use_flash) {
			((Button)this.findViewById(R.id.btnUseFlash)).setText(R.string.prefsUseFlash);
		}else{
			((Button)this.findViewById(R.id.btnUseFlash)).setText(R.string.prefsNoFlash);
		}
	    	
		// Set dedication Button
		this.findViewById(R.id.btnDedicate).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
	    		returnResult(getString(R.string.dedication));
			}
		});
	    

		// Set donation button
		this.findViewById(R.id.btnDonate).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	// PayPal Activity
		    	Runnable r = new Runnable() {
			        public void run() {
				    	Intent startDonateActivity = new Intent(ConfigActivity.this, DonateActivity.class);
				    	startActivityForResult(startDonateActivity, DONATE_INTENT_RETURN_CODE); 	
			        } 
			    };

			    // Runs on the click thread; no new thread is started.
			    r.run();
			}
		});
	}
	    
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only the donate request is handled; other request codes are ignored.
		switch(requestCode) {
	    case (DONATE_INTENT_RETURN_CODE) : {
	    	String message;
	      // DonateActivity sets RESULT_CANCELED with no Intent at start, so leaving it with Back
	      // arrives here with null data.
	      if (data != null) {
	    	  message = data.getStringExtra(RESULT_MESSAGE);
	      }else{
	    	  message = "Donation cancelled.";
	      }
		  // Forwards the donate screen's message and closes this screen as well.
		  returnResult(message);                	
	    }
	    break; 
	    }
	}
	   
	// Pass the message back to the caller and close this screen.
	private void returnResult(String Message)
	{
		// Start that this was OK
		Intent ResultIntent = new Intent();
		
		// Now add various data elements.
		ResultIntent.putExtra(RESULT_MESSAGE, Message);
		
		// Indicate it was good
		setResult(RESULT_OK, ResultIntent );
		
		finish();
	}

}
