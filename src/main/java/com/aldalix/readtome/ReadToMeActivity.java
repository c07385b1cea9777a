package com.aldalix.readtome;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.itwizard.mezzofanti.OCR;
import com.aldalix.threads.DownloadDataThread;
import com.aldalix.threads.RecognizeTextThread;
import com.aldalix.threads.SleepThread;

import java.io.IOException;
import java.util.List;

/**
 * Main screen. It switches between a camera preview for capturing text and a text view that shows
 * and speaks the OCR result. It also downloads the English OCR data on start.
 */
public class ReadToMeActivity extends Activity implements TextToSpeech.OnInitListener, SurfaceHolder.Callback {

    /** Debug identifier */
    public static final String TAG = "ReadToMe";

    /** Defines Download Step Enumeration */
    private enum DownloadStep {
        /** Marks step where data files are downloaded */
        Downloading,
        /** Marks step where data files are unpacked */
        Unpacking }

    /** Stores different text sizes that can be cycled through */
    private static final float[] textSizes = { 18, 24, 36, 48, 64, 72, 96 };

    /** Default rate for text to speach */
    private static final float SPEECH_RATE = .5f;

    /** Code to identify config activity request */
    public static final int CONFIG_REQUEST_CODE = 424221;

    /** Surface view displaying the camera image when taking pictures */
    private R2MSurfaceView surfacePreview;

    /** View for go button */
    private Button buttonGo;

    /**Surface holder for surface view */
    private SurfaceHolder surfaceHolder = null;

    /** Camera object for taking pictures */
    private Camera camera;
    /** Thread object for delayed start of the camera preview */
    private SleepThread sleepThread;
    /** Width, in pixels, of camera preview */
    private int previewWidth = 0;
    /** Height, in pixels, of camera preview */
    private int previewHeight = 0;

    /** View for showing any output */
    private TextView textOutput;
    /** Index in textSizes array of current text size setting */
    private int textSizeIndex = 2;

    /** Thread object for download */
    private DownloadDataThread downloadDataThread;
    /** Thread object for recognizing text */
    private RecognizeTextThread recognizeTextThread;

    /** Handler receiving download progress messages */
    private Handler downloadProgressHandler;
    /** Handler receiving download status messages */
    private Handler downloadUpdateHandler;

    /**Text to Speech object */
    private TextToSpeech tts;
    /**Progress dialog for displaying download and ocr progress */
    private ProgressDialog progressDialog;
    /**Flag indicating if speech is on or off */
    private boolean speechIsOn = true;
    /**Flag indicating if text-to-speech is ready to use */
    private boolean ttsActive = false;
    /**Text string to speak on creation */
    private String startupText = null;
    /**Flag indicating if this is an initial program run */
    private boolean isFirstRun = true;
    /** Flag indicating if captured image should be cropped on OCR */
    private boolean useLineMode = false;
    /** Flag indicating if camera flash should be used during scan */
    private boolean useFlash = true;

    /** Flag set to indicate if speech should be skipped on next event */
    private boolean skipNextReading = false;

    /** Enum value for current download step */
    private DownloadStep currentDownloadStep = DownloadStep.Downloading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Set content view to main
        setContentView(R.layout.main);

        // get saved preference information
        SharedPreferences prefs = getSharedPreferences("com.aldalix.readtome.prefs", Context.MODE_PRIVATE);
        // Used directly as an index into textSizes, so the stored value has to stay within 0 to 6.
        // The click handler only ever stores values in that range.
        textSizeIndex = prefs.getInt("textSizeIndex", textSizeIndex); //user set text size
        // The key must match, spelling included, the one used when saving, or the stored setting
        // is silently replaced by the default.
        speechIsOn = prefs.getBoolean("speachIsOn", speechIsOn); //user set speech setting
        // Read before the flag is overwritten with false below, so only the very first launch sees
        // true.
        isFirstRun = prefs.getBoolean("isFirstRun", true); //was previous run the first?

        //invert value for readability... this used to be "isFullImageMode"
        useLineMode = !prefs.getBoolean("isLineMode", true); //should we use a restricted capture view

        useFlash = prefs.getBoolean("useFlash", false); //should we use a camera flash during the capture

        //set first run value before it's "forgotten"
        SharedPreferences.Editor editor = prefs.edit();
        // Committed immediately so a crash later in startup still counts as a run.
        editor.putBoolean("isFirstRun", false);
        editor.commit();

        // Grab references to user interface items
        this.buttonGo = this.findViewById(R.id.btnGo);
        this.textOutput = this.findViewById(R.id.txtOutput);
        this.surfacePreview = this.findViewById(R.id.surfacePreview);
        //Initialize the surface view in full image mode or line mode
        surfacePreview.setLineMode(useLineMode);

        //Set surface preview dimension values
        surfacePreview.setWidth(getWindowManager().getDefaultDisplay().getWidth());
        surfacePreview.setHeight(getWindowManager().getDefaultDisplay().getHeight());

        //Set surface preview listeners
        surfaceHolder = surfacePreview.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        //Set initial text size
        this.buttonGo.setTextSize(textSizes[textSizeIndex]);
        this.textOutput.setTextSize(textSizes[textSizeIndex]);

        // Set handler for responding to message from DownloadDataThread signaling progress
        this.downloadProgressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg != null) {
                    if (msg.getData() == null) return;

                    int bytesDownloaded = msg.getData().getInt("BytesRead");
                    int bytesTotal = msg.getData().getInt("TotalBytes");
                    boolean downloadFinished = msg.getData().getBoolean("Finished");

                    // A finished message during the Downloading step only relabels the dialog for
                    // unpacking. In any other step it closes the dialog.
                    if (downloadFinished) {
                        if (currentDownloadStep == DownloadStep.Downloading) {
                            if (progressDialog != null) {
                                progressDialog.setMessage("Unpacking files.");
                            }
                        } else {
                            if (progressDialog != null) progressDialog.dismiss();
                        }
                    } else {
                        progressDialog.setMax(bytesTotal);
                        progressDialog.setProgress(bytesDownloaded);
                    }
                }
            }
        };

        this.downloadUpdateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                //Set display text
                if (msg != null && msg.getData().getString("Message") != null) {
                    setText(cleanForSpeach(msg.getData().getString("Message")));
                }
                //Download step complete
                boolean complete = false;
                if (msg != null && msg.getData().containsKey("StepComplete")) {
                    complete = msg.getData().getBoolean("StepComplete");
                }
                //Get available languages
                String[] languages = null;
                if (msg != null && msg.getData().containsKey("LanguagesInstalled")) {
                    languages = msg.getData().getStringArray("LanguagesInstalled");
                }
                // With at least one language installed, OCR is initialised for English. With none,
                // the Go button is disabled so no scan is started without data.
                if (complete) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.hide();
                    }
                    if (languages != null && languages.length > 0) {
                        OCR.Initialize();
                        OCR.get().SetLanguage("eng");
                    } else {
                        buttonGo.setEnabled(false);
                    }
                }
            }
        };

        //On output text view click, cycle through available text sizes
        this.textOutput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                //Use next font size, wrapping around to the first
				textSizeIndex++;
				// Wraps after the last entry, so the stored index stays in 0 to 6.
				if (textSizeIndex >= textSizes.length) textSizeIndex = 0;

				textOutput.setTextSize(textSizes[textSizeIndex]);

        		// get saved preference information
        		SharedPreferences prefs = getSharedPreferences("com.aldalix.readtome.prefs", Context.MODE_PRIVATE);

        		//set text size index
        		SharedPreferences.Editor editor = prefs.edit();
        		editor.putInt("textSizeIndex", textSizeIndex);
        		editor.commit();

            }
        });

        //On button click, stop speech and capture picture
        this.buttonGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                //Shutdown speech if currently speaking
                if (tts!=null && tts.isSpeaking()) tts.stop();

                beginCameraPreview();
            }

        });

        //On surface click listener, trigger picture capture
        this.surfacePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }

        });

        startupText = getString(R.string.welcome_message);
        if (isFirstRun) startupText += getString(R.string.download_message);

        //Start download of recognize text data files if not already available
        this.createProgressDialogForDownload("eng");
        downloadDataThread = new DownloadDataThread(downloadUpdateHandler, downloadProgressHandler, new String[] { "eng"});
        downloadDataThread.start();
    }

    @SuppressWarnings("deprecation")
    private void createProgressDialogForDownload(String language) {
        // An existing dialog is reused rather than stacked. Unknown language codes leave
        // languageName empty.
        if (progressDialog == null) {
            String languageName = "";
            if (language.equalsIgnoreCase("deu")) languageName = "German";
            else if (language.equalsIgnoreCase("eng")) languageName = "English";
            else if (language.equalsIgnoreCase("fra")) languageName = "French";
            else if (language.equalsIgnoreCase("ita")) languageName = "Italian";
            else if (language.equalsIgnoreCase("spa")) languageName = "Spanish";

            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Downloading...");
            progressDialog.setMessage("Downloading " + languageName + " files.");
            progressDialog.setCancelable(false);
            // Placeholder maximum until the first progress message supplies the real byte total.
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        } else {
            progressDialog.setMessage("Downloading language " + language);
        }
        progressDialog.setProgress(0);

    }

    public void beginCameraPreview() {
        //Show camera preview image
        this.textOutput.setVisibility(View.GONE);
        this.buttonGo.setVisibility(View.GONE);
        this.surfacePreview.setVisibility(View.VISIBLE);

        surfaceHolder = this.surfacePreview.getHolder();
        surfaceHolder.addCallback(this);
        // The callback is re-added so surfaceCreated and surfaceChanged fire again once the
        // preview becomes visible.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        sleepThread = new SleepThread(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Runs on the main thread once SleepThread signals after the 50 ms delay. The camera
                // is reopened here if surfaceDestroyed released it.
                if (camera == null) camera = Camera.open();
					Camera.Parameters params = camera.getParameters();

					if (useLineMode) {
						// Line mode halves both preview dimensions, e.g. an 800x480 surface gives
						// a 400x240 preview.
						params.setPreviewSize (previewWidth/2, previewHeight/2);
					} else {
						params.setPreviewSize (previewWidth, previewHeight);
					}
					params.set("orientation", "landscape");

                    if (useFlash) {
                        // Torch keeps the light on for the whole preview, not only while the
                        // picture is taken.
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    } else {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }

        			params.setColorEffect(Camera.Parameters.EFFECT_MONO);
        			// Must run after the preview size is set above, because setPictureSize reads
        			// the requested preview size back out of params.
        			params = setPictureSize(params);

                // A rejected parameter set is only logged, and the preview still starts with the
                // camera's current settings.
                try {
                    camera.setParameters(params);

                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                Log.v(ReadToMeActivity.TAG, params.flatten());

                if (surfaceHolder != null) {
                    try {
                        camera.setPreviewDisplay(surfaceHolder);
                    } catch (IOException exception) {
                        Log.v(ReadToMeActivity.TAG, exception.toString());
                    }
                }

                camera.startPreview();
                // A null callback starts focusing without waiting for the result.
                camera.autoFocus(null);

                super.handleMessage(msg);
            }

        }, 50);

        sleepThread.start();
    }

  	@SuppressWarnings("deprecation")
  	private Camera.Parameters setPictureSize(Camera.Parameters params) {
      	List<Camera.Size> sizes = params.getSupportedPictureSizes();

		int requestWidth = params.getPreviewSize().width;
		int requestHeight = params.getPreviewSize().height;

      	int bestWidth = 5000, bestHeight = 5000;

  		//Pick the smallest picture size larger than the preview size
  		for (Camera.Size size : sizes) {
  			// Keeps the smallest supported size that is strictly larger than the preview in both
  			// width and height. For example, a 640x480 preview with 800x600, 1024x768 and
  			// 2048x1536 available picks 800x600. If no size is larger in both dimensions,
  			// 5000x5000 is requested unchanged.
  			if (size.width < bestWidth && size.width > requestWidth && size.height < bestHeight && size.height > requestHeight) {
                  bestWidth = size.width;
                  bestHeight = size.height;
  			}
  		}
  		params.setPictureSize(bestWidth, bestHeight);
  		return params;

  	}

    public void takePicture() {
		//If camera is not null and camera preview is shown, take picture
        if (camera != null && surfacePreview.getVisibility() == View.VISIBLE) {
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera callbackCamera) {
                    //Clear skip next reading flag
                    skipNextReading = false;


                    //Shutdown the camera
                    camera.stopPreview();

                    //Create bitmap
                    if (data == null) {
                        Log.i(ReadToMeActivity.TAG, "data is null");
                    } else {
                        Bitmap rawBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
						Bitmap imgBitmap = rawBitmap;

						//If using line mode, crop the bitmap
						if (useLineMode) {
                            //Get the dimensions of the area we want to read from image
							Rect cropRect = surfacePreview.getMaskRect(rawBitmap.getWidth(), rawBitmap.getHeight());
							float ratioWidth = rawBitmap.getWidth() / previewWidth;
							float ratioHeight = rawBitmap.getHeight() / previewHeight;

                            //Create a cropped bitmap
                            imgBitmap = Bitmap.createBitmap(rawBitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
							System.gc(); //memory clean up
						}

                        //Grab pixel array from bitmap
                        int width = imgBitmap.getWidth();
                        int height = imgBitmap.getHeight();
                        // One int per pixel, e.g. 800x600 needs 480,000 ints, about 1.9 MB.
                        int[] pixelmap = new int[width* height];
                        Log.v(ReadToMeActivity.TAG, "allocated img buffer: " + width + ", " + height);
                        imgBitmap.getPixels(pixelmap , 0, width, 0, 0, width, height);

                        //Clean up bitmaps not being used
                        System.gc();

                        //Show text output and plug in text from OCR
                        surfacePreview.setVisibility(View.GONE);
                        // Views are switched back before OCR so the progress dialog appears over
                        // the text screen.
                        textOutput.setVisibility(View.VISIBLE);
                        buttonGo.setVisibility(View.VISIBLE);

                        //Perform OCR steps
                        ocrImage(pixelmap, width, height);
                    }
                }
            });
        }
    }

    /**
     * set text and speak the text in TextView
     *
     * @param textToDisplay
     */
    public void setText(String textToDisplay) {
        setText(textToDisplay, false);
    }

    /**
     * Utility method used whenever text needs to be displayed on the screen
     *   and read using TTS.
     *
     * If set to true, <code>skipNextReading</code> flag will cause method to
     *    exit early... this prevents TTS output from overlapping each other
     *    in certain situations.
     *
     * @param textToDisplay
     * @param skipReading
     */
    public void setText(String textToDisplay, boolean skipReading) {
        // While skipNextReading is set, both the display and the speech are suppressed, not only
        // the speech.
        if (!skipNextReading) {
        	//Set text to text view and speech on
            this.textOutput.setText(textToDisplay);
            if (speechIsOn && ttsActive && !skipReading) {
                // QUEUE_FLUSH cuts off any ongoing speech with the new text.
                tts.speak(textToDisplay, TextToSpeech.QUEUE_FLUSH, null);
            }
        }
    }

    private String cleanForSpeach(String uncleanedText) {
        String returnVal = "";
        if (uncleanedText != null) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < uncleanedText.length(); i++) {
            	char c = uncleanedText.charAt(i);

                // Only ASCII A-Z, a-z and space survive. For example, "Hi, 2 you!" becomes "Hi
                // you". Null input, or input where every character is dropped, yields "".
                if ((c >= 65 && c <= 90) ||  //Upper case letters
                	(c >= 97 && c <= 122) || //Lower case letters
                	(c == 32) ) // Space ' '
                	builder.append(c);
            }

			//Return appended string
            if (builder.length() > 0) {
            	returnVal = builder.toString();
            }
         }

         return returnVal;
    }

    private String cleanOCRResult(String uncleanedText) {
        String returnVal = "";
        if (uncleanedText != null) {
            //Remove each period together with the two characters following it
            returnVal = uncleanedText.replaceAll("\\...", "");
         }

         return returnVal;
    }

    /**
     * Performs OCR of passed in image data. Using dialogs and threads for
     *   added purpose.
     *
     * @param image Image to read
     * @param imgWidth Width of image
     * @param imgHeight Height of image
     */
    public void ocrImage(int[] image, int imgWidth, int imgHeight) {
        // Clears the display without speaking anything.
        setText("", true);

        // Only one recognition runs at a time, so a still-running thread is interrupted before a
        // new one starts.
        if (recognizeTextThread != null && recognizeTextThread.isAlive()) {
            try {
                recognizeTextThread.interrupt();
            }
            catch (Exception ex) {
                //TODO: Add meaning, event, error handling
            }
        }

        // The previous dialog is closed before this field is replaced by the spinner dialog.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setMessage("Recognizing Text...");
        this.progressDialog.setTitle("Recognizing Text...");
        this.progressDialog.setCancelable(true);
        this.progressDialog.show();

        this.recognizeTextThread = new RecognizeTextThread(image, imgWidth, imgHeight, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg != null && msg.getData() != null) {

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    String message = msg.getData().getString("Message");
                	// The result is first stripped of period sequences, then of every character
                	// except letters and spaces.
                	setText(cleanForSpeach(cleanOCRResult(message)));
                }
            }
        });
        this.recognizeTextThread.start();

        this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelRecognition();
            }
        });

        this.progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cancelRecognition();
            }
        });

     }

    /**
     * Used to cancel ocr process if selected by user
     *
     */
    private void cancelRecognition() {
        if (this.recognizeTextThread != null && this.recognizeTextThread.isAlive()) {
            try {
                this.recognizeTextThread.interrupt();
            }
            catch (Exception ex) {

            }
        }

        // Stays set until the next picture is taken, blocking late output from the interrupted
        // thread.
        skipNextReading = true;
        this.setText("Cancelled.", true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new engine is created on every resume. Speech stays off until onInit reports success.
        tts = new TextToSpeech(getApplicationContext(), ReadToMeActivity.this);
        tts.setSpeechRate(SPEECH_RATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (tts != null) {
                tts.shutdown();
                tts = null;
            }
        }
        catch (Exception ex) {
            //TODO: Add in error handling, logging, meaning
        }
    }

    @Override
    public void onInit(int initStatus) {
    	if (initStatus == TextToSpeech.SUCCESS) {
    		this.ttsActive = true;

        	//On activity creation read startup text and pause
            if (this.startupText != null) {
            	// The startup text is always displayed but spoken only on the first run. It is
            	// then cleared so later engine inits don't repeat it.
            	this.setText(this.startupText, !isFirstRun);
            	this.startupText = null;
            }
    	}

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format,
            int width, int height) {
        // Kept so beginCameraPreview can size the preview after the camera is reopened.
        previewWidth  = width;
        previewHeight = height;
        if (camera != null) {

            Camera.Parameters parameters = camera.getParameters();

            if (useLineMode) {
        		parameters.setPreviewSize (width / 2, height / 2);
            }
            else {
        		parameters.setPreviewSize (width, height);
            }

			// Here the picture size is set equal to the preview size, unlike beginCameraPreview,
			// which picks a larger supported size.
			parameters.setPictureSize (parameters.getPreviewSize().width, parameters.getPreviewSize().height);

            try {
                camera.setParameters(parameters);

            } catch (Exception e) {
                // TODO: Add error handling, logging, meaning
                e.printStackTrace();
            }

            camera.startPreview();
            camera.autoFocus(null);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            surfaceHolder = holder;
            if (camera == null) camera = Camera.open();
            if (camera != null) camera.setPreviewDisplay(holder);
        }
        catch (IOException exception) {
            // If attaching the display fails, the camera field is set to null so later calls
            // reopen the camera.
            camera = null;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
            // Releasing the camera when the surface goes away frees it for other apps.
            // beginCameraPreview reopens it.
            camera.release();
            camera = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean returnVal = false;

        if (keyCode == KeyEvent.KEYCODE_CAMERA
        		|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER
        		|| keyCode == KeyEvent.KEYCODE_ENTER
        		|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
        		|| keyCode == KeyEvent.KEYCODE_TAB ) {
            takePicture();
        	returnVal = true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
			//Back key was pushed
			if (this.surfacePreview.getVisibility() == View.VISIBLE) {
				if (camera != null) camera.stopPreview();
				System.gc(); //Clean unneeded objects from memory

				//Turn off surface preview and show canned text
                surfacePreview.setVisibility (View.GONE);
                textOutput.setVisibility (View.VISIBLE);
                buttonGo.setVisibility (View.VISIBLE);

				returnVal = true;
			} else if (tts != null && tts.isSpeaking()) {
				//Stop TTS and pause output
				tts.stop();
				returnVal = true;
			} else {
				//Normal activity back button was pressed, so finish activity
				this.wrapUpAndFinish();
				returnVal = true;
			}
        } else {
        	returnVal = super.onKeyDown(keyCode, event);
        }

        return returnVal;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	boolean handled = false;

    	// Menu is handled on key up, after leaving the preview, so the config screen opens over
    	// the text view.
    	if (keyCode == KeyEvent.KEYCODE_MENU) {
			//If necessary, turn off surface preview mode
			if (this.surfacePreview.getVisibility() == View.VISIBLE) {
				if (camera != null) camera.stopPreview();
				System.gc(); //Clean unneeded objects from memory

				//Turn off surface preview and show canned text
                surfacePreview.setVisibility (View.GONE);
                textOutput.setVisibility (View.VISIBLE);
                buttonGo.setVisibility (View.VISIBLE);
			}

			//Turn on config activity
			this.launchConfigActivity();

			handled = true;
        } else {
        	handled = super.onKeyUp(keyCode, event);
        }

        return handled;
    }

    /**
     * Utility method used to launch configuration activity
     *
     */
    private void launchConfigActivity() {
        Intent intent = new Intent(this, ConfigActivity.class);
        this.startActivityForResult(intent, CONFIG_REQUEST_CODE);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == CONFIG_REQUEST_CODE) {
			// Settings are reloaded only when the config screen returns an intent.
			if (data != null) {
				String message = data.getStringExtra("message");
            	setText(cleanForSpeach(message));

			    // get saved preference information
			    SharedPreferences prefs = this.getSharedPreferences("com.aldalix.readtome.prefs", Context.MODE_PRIVATE);

			    //invert value for readability... this used to be "isFullImageMode"
	            this.useLineMode = !prefs.getBoolean("isLineMode", true);

	            //Reset properties in surface preview
	            this.surfacePreview.setLineMode(this.useLineMode);

	            //set camera flash value
	            this.useFlash = prefs.getBoolean("useFlash", false);


	            //adjust camera flash setting if already looking at camera preview
	            if (this.camera != null) {
	                Camera.Parameters params = this.camera.getParameters();
	                if (this.useFlash) {
	                	params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
	                } else {
		                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
	                }
	                camera.setParameters(params);
	            }

                //If already scanning image (with camera preview) reset
	            if (this.surfacePreview.getVisibility() == View.VISIBLE) {
			        beginCameraPreview();
		        }
	        }
		}
	}

	private void wrapUpAndFinish() {
		//End threads
		try {
		     //If currently downloading data files, cancel it.
            if (downloadDataThread != null && downloadDataThread.isAlive()) {
               downloadDataThread.interrupt();
            }

           //If currently recognizing text, cancel it.
           if ( recognizeTextThread != null && recognizeTextThread.isAlive()) {
              recognizeTextThread.interrupt();
           }

           //close camera
           if (camera != null) camera.release();
           
        }
		catch (Exception ex) { 	        
		}
		
		//bail
        Intent canceledIntent = new Intent("Complete");
	    // The activity always reports RESULT_OK with an action named "Complete".
	    setResult(RESULT_OK, canceledIntent);
	    finish();
	}
}
