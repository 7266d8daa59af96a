/*
 * An Android screen and a set of static helpers that keep a plain-text log in log.txt under the
 * app's private files directory and show that log in a scrolling text view. WriteLog can be called
 * from any component, including RemoteService. It always writes to logcat, appends a timestamped
 * line to the file only while the saved flag is on, and then refreshes the view. The view, the
 * flag and the path are static fields shared by the screen and the static callers. The switch
 * saves the flag, and the clear button deletes the file and reloads the view.
 */
package com.almevel.afw;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.almevel.util.ArrayHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;

public class LogActivity extends Activity {

	private static final String TAG = "LogActivity";
	private static final String PREFS_ADDON_LOG = "log_activated";
	/**
	 * The static helpers and the screen share this view. It is set in onCreate and cleared in
	 * onDestroy, so a refresh started by another component changes text only while the screen
	 * exists.
	 */
	private static TextView mTvLog = null;
	/**
	 * Boxed so that null can mean the flag is not loaded yet. WriteLog loads it on first use,
	 * onCreate reloads it from storage, and setLogActivated replaces it.
	 */
	private static Boolean isLogActivated = null;
	private Button mBtnClear = null;
	private Switch mSwitch= null;
	private static String mLogFile = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// This runs before setContentView, while mTvLog can still be null. refreshLogView checks
		// for null, so this call only writes the file.
		WriteLog(getApplicationContext(),"INFO Log Activity Create");

		setContentView(R.layout.activity_log);
		

		SetFileName(getApplicationContext());
		
		mTvLog = findViewById(R.id.log_text_view_log);
		mTvLog.setMovementMethod(new ScrollingMovementMethod());
		
		mBtnClear = findViewById(R.id.log_button_clear);
		mBtnClear.setOnClickListener(new View.OnClickListener() 
		{          
			
				@Override
			    public void onClick(View v) 
			    {
			    	deleteLogFile();
			    	refreshLogView(getApplicationContext());
			    }   
		});
		
		ArrayHelper arrayHelper = new ArrayHelper(getApplicationContext());
		// The saved value is reread here, so the switch shows the stored setting even if the
		// cached flag was loaded earlier by WriteLog.
		isLogActivated = arrayHelper.getBoolean(PREFS_ADDON_LOG, false);
		
		mSwitch = findViewById(R.id.log_switch_activate);
		mSwitch.setChecked(isLogActivated);
		mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
            	setLogActivated(isChecked);
            }
        });
		
	}
	
	/**
	 * The flag is stored before logging. Turning it on therefore puts "INFO Logs activated = true"
	 * in the file. Turning it off leaves only the logcat line, because WriteLog then skips the
	 * file.
	 */
	private void setLogActivated(Boolean value) {
		
		// sauvegarde la nouvelle valeur
		isLogActivated = value;
		ArrayHelper arrayHelper = new ArrayHelper(getApplicationContext());
		arrayHelper.saveBoolean(PREFS_ADDON_LOG, value);
		
		// des sfois qu on active , on ecrit la valeur, mais qui nes era affichée que si on l'active .
		WriteLog(getApplicationContext(), "INFO Logs activated = " + value);
	}
	
	private static void SetFileName(Context context) {
		mLogFile = context.getFilesDir().getAbsolutePath() + "/log.txt";
	}

	public static void WriteLog(Context context, String log) {
		
		Log.d(TAG,"writeLog : " + log);
		
		// the saved setting is read once per process, even when this screen is never opened
		if (isLogActivated == null)
			isLogActivated = new ArrayHelper(context).getBoolean(PREFS_ADDON_LOG, false);
		if (isLogActivated == true) {
			
			// on sinitialise si besoin
			if (mLogFile == null)
				SetFileName(context);
			
			if (mLogFile != null)
			{
				File file = new File(mLogFile); 
				if (file != null)
				{
					try 
					{
						// The true argument opens the file in append mode, so earlier lines are
						// kept. Each call opens and closes the file once.
						FileOutputStream fOut = new FileOutputStream(file,true);
						if (fOut != null)
						{
							// Each entry begins with a line break, so the file starts with an
							// empty line. In Android's DateFormat, kk is the hour from 01 to 24.
							String ligne = "\n" + DateFormat.format("yyyy/MM/dd kk:mm:ss", new Date()) + " " +  log;
							fOut.write(ligne.getBytes());
							fOut.flush(); 
							fOut.close(); 
						}
					
					} catch (FileNotFoundException e) 
					{                   
						Log.d("ExitCodeAndroid", " FileNotFoundException");              
					} 
					catch (IOException e) 
					{                   
						Log.d("ExitCodeAndroid", "IOException");              
					}
				}
			}
		}
		// The refresh runs even when nothing was written, so with logging off the view still shows
		// the current file.
		refreshLogView(context);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		WriteLog(getApplicationContext(),"INFO log Activity Resume");
		refreshLogView(getApplicationContext());
		
	}
	
	@Override
    protected void onPause() 
	{
        super.onPause();
        
        WriteLog(getApplicationContext(),"INFO log Activity Pause");
        
	}
	

	@Override
    protected void onDestroy() 
	{
        super.onDestroy();
        
        WriteLog(getApplicationContext(),"INFO log Activity Destroy");
        // Drops the static view reference so that later WriteLog calls from the service no longer
        // touch this destroyed screen.
        mTvLog = null;
	}
    
	// lecture du log
    public static void refreshLogView(Context context) {
    	
    	try
    	{
    	
	    	SetFileName(context);
	    	if (mLogFile != null) {
	    		
	    		File file = new File(mLogFile);
		    	if (file.exists() == false) {
		    		if (mTvLog != null)
		    			mTvLog.setText("");
		    	}
		    	else {
		    	    StringBuilder text = new StringBuilder();
		    	    
		    	    try 
		    	    {
		    	        BufferedReader br = new BufferedReader(new FileReader(file));
		    	        String line;
		    	        while ((line = br.readLine()) != null) 
		    	        {
		    	            text.append(line);
		    	            text.append('\n');
		    	        }
		    	        br.close();
		    	    }
		    	    catch (IOException e) 
		    	    {
		    	    	e.printStackTrace();
		    	    	mTvLog.setText("");
		    	    }
		    	    
		    		if (mTvLog != null)
		    			mTvLog.setText(text);
		    	}
	    	}
	    	else
	    	{
	    		if (mTvLog != null)
	    			mTvLog.setText("");
	    	} 	
    	
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Only removes the file. The caller's following refreshLogView finds no file and empties the
     * text.
     */
    private void deleteLogFile() {
    	SetFileName(getApplicationContext());
    	if (mLogFile != null) {
    		File file = new File(mLogFile);
	    	if (file.exists() == true)
	    		file.delete();
    	}
    }

}
