/*
 * Installs a shared widget configuration from the link that opened this activity. onCreate reads
 * the link from the intent data and splits it into a base URL and a UUID. It passes both to
 * pullWidget, which fetches and parses the share on a background task. setWidget then shows a
 * dialog that may ask for a password and previews the widget image. On confirmation it calls
 * downloadWidget to fetch the image and apply the settings. The install, failure and abort paths
 * all end in finish(), which reports the widget id, refreshes alarms and widgets and ends the
 * process.
 */
package com.obvidex.clockwidget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvidex.clockwidget.config.Settings;
import com.obvidex.clockwidget.net.RemoteAgent;
import com.obvidex.clockwidget.utils.ImageLoader;
import com.obvidex.clockwidget.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class DeepLinkActivity extends Activity  {

	public static int mAppWidgetDefaultId = 268435456;
	Context mContext;
	Settings mSettings;
	AlertDialog mInstallAlert;
	/**
	 * Stays INVALID_APPWIDGET_ID unless the launching intent carries EXTRA_APPWIDGET_ID; finish()
	 * returns it in the result either way.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Counts wrong passwords across both the keyboard Done action and the positive button: 0
	 * becomes 1, 1 becomes 2, and the third wrong entry closes the activity.
	 */
	int mRetryCount = 0;
	/**
	 * Becomes true only after the preview has loaded following a correct password, so the next
	 * confirmation downloads instead of reloading the preview.
	 */
	boolean widgetLoaded = false;
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep_link); 
        mContext = this;
        mSettings = new Settings(this);
        String shareUrl = "";
        
    	final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		
		int appWidgetId = mAppWidgetId;		
		Intent intent = this.getIntent();
		if (intent != null) {
			Uri data = intent.getData();
			if (data != null)
				shareUrl = data.toString();			
		}
		// Both the UUID and the request URL are derived from the adapted link, not the raw intent
		// data.
		shareUrl = Utils.getAdaptedUrl(shareUrl);
		
		String uuid = Utils.getUUIDFromUrl(shareUrl);
		// Removing the UUID leaves the base URL, and pullWidget receives the two parts separately.
		String url = shareUrl.replace(uuid, "");
		pullWidget(url, uuid);
    }
   
    private void pullWidget(final String url, final String uuid){
    	// An empty link means nothing to fetch, so the method returns without showing a dialog and
    	// without finishing.
    	if (url == null || url.equals("")) return;
    	new AsyncTask<String, Integer, Integer>() {
			Map parsed_data  = null;
			String widget_url = null;
    		ProgressDialog prog;
			@Override
			protected void onPreExecute() {
				prog = Utils.showProgessDialog(mContext);
				super.onPreExecute();
			}
    		@Override
    		protected Integer doInBackground(String...params) {
    			try{
    			// Runs off the main thread. A null response leaves parsed_data null, so
    			// onPostExecute reports failure.
    			String data = RemoteAgent.pullWidget(mContext, url, uuid);   
    			if (data!= null){
	    			Gson gson = new Gson();	
	    			try{
	    				Map resp = gson.fromJson(data, HashMap.class);
	    				// RESP, SETTINGS and FILENAME must all be present. Otherwise parsed_data
	    				// stays null and the install is reported as failed.
	    				if (resp != null && resp.containsKey("RESP") && resp.containsKey("SETTINGS") && resp.containsKey("FILENAME")) {		    						    					
	    					String settings_data = (String) resp.get("SETTINGS");
	    					String widget_image= (String) resp.get("FILENAME");
	    					// The preview and download URL is the configured server base (or the
	    					// given default) plus wshares/image/ plus the share's UUID value.
	    					widget_url = mSettings.getServerUrl("http://sharehost.example/") + "wshares/image/" + resp.get("UUID");	    					
	    					// SETTINGS holds a JSON string, so it is parsed a second time into its
	    					// own map. Gson turns JSON numbers in such maps into Double, which is
	    					// why ShareTimeGMT is later read as a Number.
	    					parsed_data = gson.fromJson(settings_data, HashMap.class);
	    				}
	    			}catch(JsonSyntaxException ex){
	    				
	    			}
    			}    			
    			
    			}catch(JsonIOException ex){
    	    			
				}
    			// The return value is unused; results reach onPostExecute through the parsed_data
    			// and widget_url fields.
    			return null;
    		}	
    		
			@Override
            protected void onPostExecute(Integer result) {
				if (prog!= null)
					prog.dismiss();
				// Non-null here only means the share was parsed; setWidget still checks the URL
				// and the settings itself.
				if (parsed_data != null){
					setWidget(parsed_data, widget_url);					
				} else {
					Utils.showInfo(mContext, R.string.widget_install_failed);
					finish();
				}
	            super.onPostExecute(result);
            }
			
    	}.execute();
    }
    
    /**
     * Loads the widget image through ImageLoader off the main thread. Settings and the background
     * URL are stored only when a bitmap came back, so a failed download leaves stored settings
     * untouched. The toast reflects that outcome, and the activity closes a second later.
     */
    private void downloadWidget(final Map settings, final String url){
    	new AsyncTask<String, String, String>()  {
			Bitmap mBmp = null;
			  @Override
	            protected String doInBackground(String... params) {
				  	mBmp  =  new ImageLoader(mContext).getBitmapCheckLocal(url);
				  	if ( mBmp != null) {
						
						mSettings.parseShareSettingsJson(settings);
						mSettings.saveBackgroundUrl(url);
					}
					return null;
			  }
	   
			  @Override
			  protected void onPostExecute(String result) {
				    Utils.showInfo(mContext, mBmp != null ? R.string.widget_installed : R.string.widget_install_failed);
					finishWithDelay();	
				  	super.onPostExecute(result);
			  }
    	}.execute();    	
    }
    /**
     * Builds the install dialog. A share without a Password key shows its preview and message at
     * once and installs on the first press. A share with one hides both until the SHA-256 of the
     * typed text matches the stored value. It then loads the preview, and a further confirmation
     * installs.
     */
    @SuppressLint("NewApi")
	private void setWidget(final Map settings, final String wigdet_url) {
		LayoutInflater li = LayoutInflater.from(this);
		final View promptView = li.inflate(R.layout.password_input_dialog, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(promptView);
		
		if (wigdet_url == null || wigdet_url.equals("")){ // Cannot install 
			Utils.showInfo(mContext, R.string.widget_install_failed);
			finish();
			return;
		}
		
		if (settings == null || settings.isEmpty())  { // Cannot install. No settings	
			Utils.showInfo(mContext, R.string.widget_install_failed);
			finish();
			return;
		}

		final boolean ask_passw = settings.containsKey("Password");
		boolean share_valid=true;
		// A share aged 24 whole hours or more keeps working but loses its message. Integer
		// division makes 23h59m give 23, still valid, while 25h (90,000,000 ms) gives 25 and is
		// not. A ShareTimeGMT that is not a Number leaves the share valid.
		if (settings.containsKey("ShareTimeGMT")){
				try{
					long share_time = ((Number) settings.get("ShareTimeGMT")).longValue();
					long now = Calendar.getInstance().getTimeInMillis();
					if ( (now-share_time)/(60*60*1000) >=24 ){ //if >=24 hours
						share_valid=false;
					}
				}catch(ClassCastException ex){
					
				}
		}
		final String message = share_valid ? (String) settings.get("message") : "";
		
		// Compared with Utils.getSha256 of the typed input, so this value is expected to hold the
		// hash rather than the plain text.
		final String password = (String) settings.get("Password");
		
		final ImageView widget = (ImageView) promptView.findViewById(R.id.ivWidget);
		
		if (!ask_passw)
			if (widget!= null)
				Picasso.with(mContext)
		            .load(wigdet_url)
		            .placeholder(R.drawable.blured)
		            .into(widget);
		
		if (ask_passw)
			promptView.findViewById(R.id.viewPassword).setVisibility(View.VISIBLE);
		
		// When a password is required the message stays blank until the password is accepted.
		if (message != null && !message.equals("")){
			if (ask_passw)
				((TextView) promptView.findViewById(R.id.textViewMessage)).setText("");
			else
				((TextView) promptView.findViewById(R.id.textViewMessage)).setText(message);
		
		}
		widgetLoaded = false;
		final EditText editTextPassword = (EditText) promptView.findViewById(R.id.edittextPassword);
		
		int btnTitle = ask_passw ? R.string.submit : R.string.install;
		
		alertDialogBuilder
		        .setCancelable(false)
		        .setPositiveButton(btnTitle, null)
		        .setNegativeButton(R.string.abort,  new DialogInterface.OnClickListener() {	            
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                finish();
            }
        });
				
		// The keyboard Done action runs the same password check and preview steps as the positive
		// button.
		editTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		            // mInstallAlert is assigned below, before the dialog is shown, so it is set by
		            // the time the user can type.
		            final Button b =  mInstallAlert.getButton(AlertDialog.BUTTON_POSITIVE);
		            final String input = editTextPassword.getText().toString();
		            String hashed = Utils.getSha256(input);
					if (hashed == null || !hashed.equals(password)){
						Utils.showInfo(mContext, R.string.wrong_password);						
			            if (mRetryCount  <2)
			            	mRetryCount++;
			            else
			            	finish();
					}else{
						// show preview
						if (message != null && !message.equals(""))
							((TextView) promptView.findViewById(R.id.textViewMessage)).setText(message);
						// A second successful Done after the preview has loaded starts the
						// install.
						if (widgetLoaded){
							downloadWidget(settings, wigdet_url);
							return true;
						}
						Picasso.with(mContext)
				            .load(wigdet_url)
				            .placeholder(R.drawable.blured)
				            .into(widget,new Callback()
				            {				                
				                @Override
				                public void onSuccess()
				                {
				                	// Switching the label to install and hiding the password field
				                	// mark the preview stage; the next confirmation takes the
				                	// widgetLoaded branch.
				                	widgetLoaded = true;
				                    b.setText(R.string.install);
				                    promptView.findViewById(R.id.viewPassword).setVisibility(View.GONE);
				                }
				                @Override
				                public void onError()
				                {
				                    
				                }
				               });
						
					}
		            
		            // Returning true consumes the Done action whatever the password result.
		            return true;
		        }
		        return false;
		    }
		});
		
		mInstallAlert =  alertDialogBuilder.create();        
        mInstallAlert.setOnShowListener(new DialogInterface.OnShowListener() {
			 @Override
	        public void onShow(DialogInterface dialog) {
	
	            // The dialog's buttons exist only once it is shown, which is why the click handler
	            // is attached here.
	            final Button b =  mInstallAlert.getButton(AlertDialog.BUTTON_POSITIVE);
	            b.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View view) {
	                	final String input = editTextPassword.getText().toString();	                	
	                	// With a password required, pressing the button on an empty field closes
	                	// the activity instead of counting a wrong attempt.
	                	if (ask_passw && input.equals("")){
	    					finish();
	                	}else  
	                		 if (!ask_passw)
	                			downloadWidget(settings, wigdet_url);
	            		else{
	            			//check password
	            			String hashed = Utils.getSha256(input);
	            			if (hashed == null || !hashed.equals(password)){
	    						Utils.showInfo(mContext, R.string.wrong_password);	
	    			            if (mRetryCount  <2)
	    			            	mRetryCount++;
	    			            else
	    			            	finish();
	    					}else{
	    						// show preview	
	    						if (message != null && !message.equals(""))
	    							((TextView) promptView.findViewById(R.id.textViewMessage)).setText(message);
	    						// Same two-stage flow as the Done action: the first correct entry
	    						// previews, the next press installs.
	    						if (widgetLoaded){
	    							downloadWidget(settings, wigdet_url);
	    							return;
	    						}
	    						Picasso.with(mContext)
	    				            .load(wigdet_url)
	    				            .placeholder(R.drawable.blured)
	    				            .into(widget,new Callback()
	    				            {
	    				                
	    				                @Override
	    				                public void onSuccess()
	    				                {
	    				                	widgetLoaded = true;
	    				                    b.setText(R.string.install);
	    				                    promptView.findViewById(R.id.viewPassword).setVisibility(View.GONE);
	    				                }
	    				                @Override
	    				                public void onError()
	    				                {
	    				                    
	    				                }
	    				               });
	    						
	    					}
	
	            		}
	                	
	                }});}
        });
		
        mInstallAlert.show();
	}
    
    /**
     * Delays finish by one second so the result toast is visible before the process ends.
     */
    private void finishWithDelay() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 1000);

	}    
    
    /**
     * The install, failure and abort paths all end here. It returns RESULT_OK with the widget id,
     * reschedules alarms and asks widgets to update before finishing.
     */
    @Override
    public void finish() {     
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
		Utils.launchAlarmManager(DeepLinkActivity.this);
		Utils.sendWidgetsUpdate(DeepLinkActivity.this);
        super.finish();
        // Ends the whole process after the activity finishes, so no state held in this process
        // survives.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    
}
