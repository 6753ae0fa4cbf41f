package com.gardelor.streamer.addon.knox.Utils;

import android.content.Context;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

// Holds the user data that is loaded from and saved to the app preferences

@Keep
public class UserData {
    private static final String LOG_TAG = "shieldx_UserData";
    private boolean isError;                    //Lets the application know if the load failed
    private String 
    		result,
    		username,
    		postCount,
    		userColor, 					// The hex color of the users name
		    userAvatar,
		    error,
		    token,						// Auth token
		    user_regdate,
		    user_passchg, 				// Last password change
		    user_email,
		    model,
		    helpURL,
		    knox, 
		    knoxNew,
		    packages,
		    adminMessage,
		    adminTitle,
		    deviceMaxCount, 			// Max number of devices allowed
		    deviceCounts, 				// Number of devices assigned
		    maintKey,
		    mod,
		    showAd,
		    admin,
		    deviceName,
		    deviceOver,			// Over device limit
		    debugKey,
		    prodKey,
		    attest,
		    buildgroup;
    
    private AppLogger Logs;   

    // Constructor for Class
   public UserData(Context c, ShieldPreferences preferences){       
       // The logger is created before load() so that a failure while loading can be logged.
       Logs = new AppLogger(c.getApplicationContext());        		
       load(preferences); // Load user info    		
   }

    // Loads user data from the app preferences to variables
    private void load(ShieldPreferences preferences) {
        // Once one read throws, the fields after it stay null and isError is set. Fields read
        // before the failure keep their values.
        try {
            // Load result
            result = preferences.getString("result");
            // Obtain username
            username = preferences.getUsername();
            // Load post count
            postCount = preferences.getString("postCount");
            // Load color data
            userColor = preferences.getString("userColor");
            // Load user avatar
            userAvatar = preferences.getString("userAvatar");
          // Loads Knox status
            knox = preferences.getString("knox");
          // Loads extra Knox status
            knoxNew = preferences.getString("knoxNew");
            // Load packages
            packages = preferences.getString("packages");
            // Load device model
            model = preferences.getString("model");           
            // Load login error
            error = preferences.getString("loginError");
            // Obtain token
            token = preferences.getAuthToken();
            // Obtain user_regdate
            user_regdate = preferences.getString("user_regdate");
            // Obtain user_passchg
            user_passchg = preferences.getString("user_passchg");           
            // Obtain user_email
            user_email = preferences.getString("user_email");
            // Obtain help URL
            helpURL = preferences.getHelpUrl();
           
            deviceCounts = preferences.getDeviceCounts();
           
            deviceMaxCount = preferences.getDeviceMaxCount();
           
            // showAd is kept as "1" or "0" so that save() and isShowAd() can compare it with "1".
            if (preferences.isShowAd()) {
            		showAd="1";
            }else {
            		showAd="0";
            }
            buildgroup = preferences.getBuildgroup();

        }catch (Exception e){
            Logs.logException(LOG_TAG, "load", e);
            isError = true;
        }        
    }
    
    // Returns the stored result, or an empty string
    public String getResult() {
	   	Logs.logDebug(LOG_TAG, "GetResult: "+result);
        return result != null ? result : "";
    }

    // Save user data from the variables into local app storage
    public void save(ShieldPreferences preferences) {
        // A field is written only when it is non-null, and through setValue also non-empty, so a
        // null field never clears a stored value. The first write that throws is logged and skips
        // all later writes.
        try{         	
            setValue(preferences, knox, "knox");
            setValue(preferences, knoxNew, "knoxNew");
            setValue(preferences, packages, "packages");
         // Current maintKey needs to be pushed to last used, update new with incoming
           if (maintKey != null) {
           	// Order matters: the current new key must be moved to the last-used slot before it is
           	// overwritten. Swapping these two lines would lose it.
           	preferences.setMaintKey(preferences.getMaintKeyNew());
           	preferences.setMaintKeyNew(maintKey); 
           }                    
           // Save result
            setValue(preferences, result,"result");
            // Save username
            if (username != null){
                preferences.setUsername(username);
            }
           // Save token
            if (token != null){
                preferences.setAuthToken(token);
            }           
            
            // Save post count
            setValue(preferences, postCount, "postCount");
            // Save color data
            setValue(preferences, userColor, "userColor");
            // Save user avatar
            setValue(preferences, userAvatar, "userAvatar");                      
            
            setValue(preferences, model, "model");
            
            // Save login error
            setValue(preferences, error,"loginError");          
          
            // Save user_email
            setValue(preferences, user_email,"user_email");

            // Save user_passchg
            setValue(preferences, user_passchg,"user_passchg");
           
            // Save user_regdate
            setValue(preferences, user_regdate,"user_regdate");

            // The admins' notice: Main shows it once while adminMsgShow is set.
            setValue(preferences, adminTitle, "adminTitle");
            setValue(preferences, adminMessage, "adminMessage");
            if (adminMessage != null && !adminMessage.equals("")) {
                preferences.setDisplayAdminMessage(true);
            }

            if (deviceCounts != null) {
                preferences.setDeviceCounts(deviceCounts);            
                Logs.logDebug(LOG_TAG, "deviceCounts: "+deviceCounts);
            }

            if (deviceMaxCount != null) {
                preferences.setDeviceMaxCount(deviceMaxCount);               
                Logs.logDebug(LOG_TAG, "deviceMaxCount: "+deviceMaxCount);
            }
           
            if (helpURL != null) {
           	preferences.setHelpUrl(helpURL);
            }
            
            if (mod != null) {
           	preferences.setMod(mod);            
           	Logs.logDebug(LOG_TAG, "mod: "+mod);
            }
            
            if (admin != null) {
           	preferences.setWebAdmin(admin);          
           	Logs.logDebug(LOG_TAG, "admin: "+admin);
            }
            
            // setShowAd stores the boolean form, so only "1" turns the preference on.
            if (showAd != null) {
            		setShowAd(showAd, preferences);
            }
                      
            if (buildgroup != null) {
            		preferences.setBuildgroup(buildgroup);
            }          
           
            Logs.logDebug(LOG_TAG, "Device name: "+preferences.getDeviceName());

            
            
        }catch(Exception e){
            Logs.logException(LOG_TAG, "save", e);

        }
        
    }

    // Check values before saving them
    private void setValue(ShieldPreferences preferences, String value, String pref) {
        // Null and "" are both skipped, so save() cannot set a preference to "".
        if ((value != null) && (!value.equals(""))){
            preferences.putString(value, pref);
        }
    }

    public void setAdmin(String admin) {
        this.admin = admin;
    }

    public void setError(boolean error) {
        isError = error;
    }

    /**
     * Null and "-" are ignored, and the previous name stays.
     */
    public void setDeviceName(String deviceName) {
        if (deviceName != null) {
            if (!"-".equals(deviceName))
                this.deviceName = deviceName;
        }
    }

    /**
     * A null argument is ignored and the current value stays.
     */
    public void setKnox(String knox) {
        if (knox != null) {
            this.knox = knox;
        }
    }

    public void setLogs(AppLogger logs) {
        Logs = logs;
    }

    public void setModel(String model) {
        if (model != null) {
            this.model = model;
        }
    }

    /**
     * Accepts null. getPackages() needs a non-null value.
     */
    public void setPackages(String packages) {
        this.packages = packages;
    }
   
    public void setResult(String result) {
        this.result = result;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUsername(String username) {
        if (username != null) {
            this.username = username;
        }
    }

    /**
     * showAd must be non-null. Only exactly "1" stores true; "0", "true" or "yes" store false.
     */
    public void setShowAd(String showAd, ShieldPreferences preferences) {
    		this.showAd = showAd;
    		preferences.setShowAd(showAd.equals("1"));
    }

    /**
     * Same flag as isError().
     */
    public boolean error() {
        return isError;
    }

    public String getAdmin() {
            return admin;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceOver() {
        return deviceOver;
    }

    /**
     * A null error reads as "".
     */
    public String getError() {
            return Objects.requireNonNullElse(error, "");
    }

  
    public String getKnox() {
        return knox;
    }

    String getKnoxNew() {
        return knoxNew;
    }
    
 
    public String getModel() {
        return model;
    }

    /**
     * packages must be non-null. For example, "a,b" gives [a, b], "a,b," also gives [a, b], and ""
     * gives one empty entry.
     */
    public ArrayList<String> getPackages() {
        return new ArrayList<>(Arrays.asList(packages.split(",")));
    }

    public String getToken() {
        return token;
    }

    public String getUsername() {
        return username != null ? username : "";
    }

       
      
    public boolean isError(){
        return isError;
    }
   
    /**
     * showAd must be non-null. Only "1" counts as true.
     */
    public boolean isShowAd() {
   		return showAd.equals("1");
    }


}
