/*
 * Takes a donation amount and runs it through the PayPal MEP checkout, then hands a message back
 * to the activity that started it. onCreate shows a loading layout and starts two low-priority
 * threads. One initializes the library and builds the checkout button. The other polls for the
 * paypalLibraryInit flag, then has the UI thread swap in the donate layout and add that button. A
 * tap on the button parses the amount and starts the checkout activity. onActivityResult turns the
 * result code into a message, and each handled outcome ends in returnResult.
 */
package com.aldalix.readtome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalPayment;

import java.math.BigDecimal;

public class DonateActivity extends Activity {
    private static final String PAYPAL_APP_ID = "YOUR_PAYPAL_APP_ID";
    private static final String PAYPAL_RECIPIENT = "donations@merchant.example";
    private static final int PAYPAL_ENVIRONMENT = 1;
    private static final int PAYPAL_BUTTON_ID = 10032;

    /**
     * Volatile because the init thread writes it and the polling thread reads it; it is set only
     * as the last step of initPayPal, after launchPayPalButton is built.
     */
    private volatile boolean paypalLibraryInit = false;
    /**
     * Lets only the first valid tap start a checkout; nothing in this class resets it, so later
     * taps do nothing.
     */
    private boolean launchedPayment = false;

    private CheckoutButton launchPayPalButton = null;    
    private final static int PAYPAL_INTENT_RETURN_CODE = 4242979;
    /**
     * Static, so it outlives this activity; a later DonateActivity takes the getInstance branch
     * instead of initializing again.
     */
    private static PayPal ppObj = null;        

    public static final String RESULT_MESSAGE = "message";

    final Runnable showPayPalButtonRunnable = new Runnable() {
        public void run() {
          setControls();
       }
    };
	
    final Runnable checkforPayPalInitRunnable = new Runnable() {
       public void run() {
          checkForPayPalLibraryInit();
       }
    };

    final Runnable initPayPalRunnable = new Runnable() {
       public void run() {
          initPayPal();
       }
    };
    
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donate_loading);
		// Preset so that leaving without returnResult reports RESULT_CANCELED with no data, which
		// ConfigActivity shows as "Donation cancelled."
		setResult(Activity.RESULT_CANCELED);

		Thread thread = new Thread(initPayPalRunnable);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
		
		// This thread only waits for the flag set by the first thread, then hands off to the UI
		// thread.
		thread = new Thread(checkforPayPalInitRunnable);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();		
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
        case (PAYPAL_INTENT_RETURN_CODE) :
            switch (resultCode) {
                case (Activity.RESULT_OK) :
                    returnResult("Thank you for your donation!");
                    break;
                case (Activity.RESULT_CANCELED) :
                   returnResult("Your transaction has been canceled.");
                   break;
                // PayPal failure result
                case 2 :
                    // Reading the extra inside try means a null data intent leaves this fallback
                    // text in place.
                    String errorID = "unknown error";
                    try {                                               
                        errorID = data.getStringExtra("com.paypal.android.ERROR_MESSAGE");
                    }
                    catch (Exception e) {}
  
                    returnResult("Your transaction has failed: " + errorID);
                    break;
        }
    }	
	}
	
	
    /**
     * Posted through runOnUiThread because it replaces the content view and adds a view; by then
     * launchPayPalButton has been built.
     */
    private void setControls() {
        setContentView(R.layout.donate);        	

        Button buttonCancel = findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	returnResult("Your transaction has been canceled.");
            } 
        });            

        LinearLayout layout = findViewById(R.id.layoutPaypal);
        layout.addView(launchPayPalButton);

		launchPayPalButton.setVisibility(View.VISIBLE);
    }		
    
    private void initPayPal()  
    {
	    if (ppObj == null) {
	        ppObj = PayPal.initWithAppID(getBaseContext(), PAYPAL_APP_ID, PAYPAL_ENVIRONMENT);
	    } else {
	        ppObj = PayPal.getInstance();          
	    }
	    ppObj.setLanguage("en_US");
	    ppObj.setShippingEnabled(false); 
	        
	    // Create the checkout button
	    launchPayPalButton = ppObj.getCheckoutButton(this, 2, 0);
	            
	    // Sets the layout configuration
	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    // Alignment of the Logo within the parent view
	    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    params.bottomMargin = 10;
	    launchPayPalButton.setLayoutParams(params);
	    launchPayPalButton.setId(PAYPAL_BUTTON_ID);   
		launchPayPalButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Stays 0 when the field is empty or not a number, so the check below rejects
            	// those cases: "5.50" passes, while "abc", "0" or "-1" shows the toast.
            	float paypalPrice = 0F; 
    			try {
    		    	paypalPrice = Float.parseFloat(((EditText)DonateActivity.this.findViewById(R.id.editAmount)).getText().toString());
    			}catch( Exception e) {
    			}
            	
        		if( paypalPrice > 0F) {                          
        	        // Create a basic PayPal payment        
        			DonateActivity.this.launchPaypalActivity(paypalPrice, "Donate to ReadToMe and the National MS Society");
        			
        		}else{
        			Toast.makeText(DonateActivity.this, "Amount must be > 0", Toast.LENGTH_LONG).show();
        		}
            }   
        });     		    

	    paypalLibraryInit = true;
    }
	
    private void launchPaypalActivity(float donation_amount, String description ) {
    	if( launchedPayment == false) {		
    		launchedPayment = true;
    		// Float.toString gives the short decimal form, so 5.5f becomes exactly 5.5 rather than
    		// a long binary expansion.
    		BigDecimal bd = new BigDecimal(Float.toString(donation_amount));
    		PayPalPayment newPayment = new PayPalPayment();
    		newPayment.setSubtotal(bd);
    		newPayment.setCurrencyType("USD");
    		newPayment.setRecipient(PAYPAL_RECIPIENT);
    		newPayment.setMerchantName("Sample Merchant");
    		newPayment.setDescription(description);   
    		ppObj.setShippingEnabled(false);

    		// The result of this checkout comes back to onActivityResult under
    		// PAYPAL_INTENT_RETURN_CODE.
    		Intent paypalIntent = PayPal.getInstance().checkout(newPayment, this);
    		startActivityForResult(paypalIntent, PAYPAL_INTENT_RETURN_CODE);	    	
        }
	}
	
	private void checkForPayPalLibraryInit() {
		// Polls every half second until initPayPal sets the flag; an interrupt shows the alert and
		// the loop keeps waiting.
		while(paypalLibraryInit == false) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Error initializing PayPal Library")
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				AlertDialog alert = builder.create();
				alert.show();                		
			}
		}

		runOnUiThread(showPayPalButtonRunnable);
	}

	/**
	 * Sends RESULT_OK even for cancels and failures, so callers must read the message to tell the
	 * outcomes apart.
	 */
	private void returnResult(String Message) {
		// Start that this was OK
		Intent ResultIntent = new Intent();
		
		// Now add various data elements.
		ResultIntent.putExtra(RESULT_MESSAGE, Message);
		
		// Indicate it was good
		setResult(RESULT_OK, ResultIntent );
		
		finish();
	}       

}
