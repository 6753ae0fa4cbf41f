/*
 * Keeps a locally stored list of ad host entries in sync with a server and applies it to a domain
 * firewall. startAdService either starts AdUpdateService or, in foreground mode, sends a GET on a
 * background thread. The HttpRequester reply comes back through onResponse, which passes it to
 * handleResponse and then storeAds; storeAds parses the JSON, replaces one of three tables and
 * reapplies the block rules. The request URL decides which table is written, while getAllAds reads
 * the table chosen in preferences and falls back to a built-in host list when that table is nearly
 * empty. Database work is skipped on the main thread, so the callers here run on AsyncTask
 * threads. The adUpdateInProgress and adRemoteUpdate preference flags coordinate calls across
 * instances.
 */
package com.gardelor.streamer.addon.knox.Utils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.gardelor.streamer.addon.knox.Service.AdUpdateService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data.AdEntry;
import app.data.AppDatabaseProvider;
import app.data.AlphaAdEntry;
import app.data.BetaAdEntry;
import app.firewall.DomainFirewall;

/**
 * Stores and Modifies ads capturing the contents from the HTTP response
 */
public class AdUpdater implements HttpRequester.ResponseListener {
    /**
     * Log tag shared by every message from this class, whether it goes through CrashLog or
     * AppLogger.
     */
    private static final String TAG_AD = "shieldx_ad";
    /**
     * Key of the JSON array in the server reply that holds one object per ad entry.
     */
    private static final String AD_KEY = "ADS";
    private final Context context; 				// Application context
    private final AppLogger logger;
 	/**
 	 * Holds the update flags and the ad-list and mode settings; these are read and written through
 	 * preferences, so separate AdUpdater instances see the same values.
 	 */
 	private final ShieldPreferences prefs;
 	
    public AdUpdater(Context context) {
    	// Keeping the application context rather than the caller's context means this long-lived
    	// helper doesn't hold on to an Activity.
    	this.context = context.getApplicationContext();  
        logger = new AppLogger(this.context);
        prefs = new ShieldPreferences(this.context);
    }
 	
    /**
     * Copies id, domain and system from each AdEntry into an AlphaAdEntry. Every element must be an
     * AdEntry, or a ClassCastException is thrown.
     */
    private List toAlphaAds(List ads) {
   	 	List newAds = new ArrayList<>();
   	 	for (int i = 0; i < ads.size(); i++) {
   	 		AlphaAdEntry newAdsLiteEntry = new AlphaAdEntry();
   	 		newAdsLiteEntry.id = ((AdEntry) ads.get(i)).id;
   	 		newAdsLiteEntry.domain = ((AdEntry) ads.get(i)).domain;
   	 		newAdsLiteEntry.system = ((AdEntry) ads.get(i)).system;
   	 		newAds.add(newAdsLiteEntry);
   	 	}
   	 	return newAds;   	
    }

    /**
     * Same copy as toAlphaAds, but into BetaAdEntry objects.
     */
    private List toBetaAds(List ads) {
        List newAds = new ArrayList<>();
        for (int i = 0; i < ads.size(); i++) {
            BetaAdEntry newAdsLiteEntry = new BetaAdEntry();
            newAdsLiteEntry.id = ((AdEntry) ads.get(i)).id;
            newAdsLiteEntry.domain = ((AdEntry) ads.get(i)).domain;
            newAdsLiteEntry.system = ((AdEntry) ads.get(i)).system;
            newAds.add(newAdsLiteEntry);
        }
        return newAds;
    }

    /**
     * Accepts only replies whose URL contains adUpdate.php and that pass isValidResponse.
     * Non-ASCII characters are stripped from the body before it is parsed. Any failure is logged
     * and the method returns normally.
     */
    private void handleResponse(NetworkResponse response) {
        try {
            if(response != null && response.getUrl() != null) {
                if (response.getUrl().contains("adUpdate.php") && response.isValidResponse(20)) {
                    DeviceSecurityUtils security = new DeviceSecurityUtils(context.getApplicationContext());
                    CrashLog.logDebug(TAG_AD, "Starting Ads Update");
                    JSONObject obj = security.parseJson(NetworkResponse.stripNonAscii(response.decodeBody()));

                    if (obj != null) {

                        // The URL picks the target table: a URL containing b=y gives type 1
                        // (beta), one containing a=y gives type 2 (alpha), and any other URL gives
                        // type 0 (the main table). When a URL contains both, b=y is checked first
                        // and wins.
                        int type = 0;
                        if (response.getUrl().contains("b=y")) {
                            type = 1;
                        } else if (response.getUrl().contains("a=y")) {
                            type = 2;
                        }
                        CrashLog.logDebug(TAG_AD, "Before Store Ads");
                        storeAds(obj, security, type);
                    } else {
                        CrashLog.logDebug(TAG_AD, "sendData: obj was null: " + response.decodeBody());
                    }
                } else {
                    CrashLog.logDebug(TAG_AD, "Malformed response: " + response.decodeBody());
                }
            } else {
                CrashLog.logDebug(TAG_AD, "Reply was null");
            }
        } catch(Exception e) {
            CrashLog.logException(TAG_AD, "sendData error: ", e);
        }
        // A reply that never reaches storeAds still releases the guard set in updateAdsForeground.
        prefs.putBoolean(false, "adUpdateInProgress");
    }

    /**
     * Builds the whole list before touching the database. A missing ADS key or a non-numeric id
     * throws during parsing, before clearAds runs, so the existing table is left untouched.
     */
    private void storeAds(JSONObject obj, DeviceSecurityUtils security, int type) {
    	try {   
    		List ads = new ArrayList<AdEntry>();
    		JSONArray jsonArray = obj.getJSONArray(AD_KEY);

            for (int i = 0; i < Objects.requireNonNull(jsonArray).length(); i++) {
            	AdEntry entry = new AdEntry();
            	
                JSONObject subB = jsonArray.getJSONObject(i);

                // Integer.parseInt throws NumberFormatException on an id such as "12a". The
                // general catch below logs it.
                entry.id = Integer.parseInt(security.getJsonValue(subB, "id"));
                entry.domain = security.getJsonValue(subB, "domain");
                entry.system = security.isTruthyString(security.getJsonValue(subB, "system"));

                ads.add(entry);
             }

            AdUpdater update = new AdUpdater(context); 
            // clearAds and insertAds both pick the table from type, so other lists stay.
            update.clearAds(type);
            CrashLog.logDebug(TAG_AD, "Insert Ad Table Size: " + ads.size());
            update.insertAds(ads, type);
            update.refreshAdTables();
            update.refreshAdTables();
        } catch(JSONException e) {
            CrashLog.logDebug(TAG_AD, "storeAds error with the JSON: "+e);
        } catch(Exception e)
        {
            CrashLog.logError(TAG_AD,"storeAds: "+e.toString());
        }
        CrashLog.logDebug(TAG_AD, "Store Ads complete");
        prefs.putBoolean(false, "adUpdateInProgress");
       
    }
    
    /**
     * Uses the same mapping as insertAds: 1 is the beta table, 2 is the alpha table, and any other
     * value is the main table. On the main thread nothing is deleted.
     */
    public void clearAds(int listB) {
    	if (! isOnMainThread()) {
            if (listB == 1) {
                AppDatabaseProvider
                        .getInstance(context)
                        .getDatabase()
                        .betaAdDao()
                        .deleteAll();
            } else if (listB != 2) {
		   AppDatabaseProvider
    				.getInstance(context)
    				.getDatabase()
    				.adDao()
    				.deleteAll();
           } else {
                AppDatabaseProvider
                         .getInstance(context)
                         .getDatabase()
                         .alphaAdDao()
                         .deleteAll();
           }
                			
    	}
    	
    }
    
    /**
     * Returns ten built-in host names as a fallback and also starts an update. If startAdService
     * throws, the catch runs before any host is added, so the list is empty.
     */
    public List defaultAdHosts() {
        List adHosts = new ArrayList<>();
        try {
            startAdService();
        	adHosts.add("sspapi-prd.samsungrs.com");
        	adHosts.add("ad-maven.com");
        	adHosts.add("google-analytics.com");
        	adHosts.add("googleadapis.l.google.com");
        	adHosts.add("googleadservices.com");
        	adHosts.add("tpc.googlesyndication.com");
        	adHosts.add("adtools.facebook.com");
        	adHosts.add("ad.doubleclick.net");
        	adHosts.add("g.doubleclick.net");
        	adHosts.add("static.doubleclick.net");	        	
        } catch (Exception e) {
        	logger.logException(TAG_AD, "errorAds", e);
        }
        return adHosts;
    }

    // Returns a list of all ads
    public List getAllAds() {
    	if (! isOnMainThread()) {
    		try {    			
    			List adList;
                // The table is chosen from preferences, not from the type that storeAds just
                // wrote. A fetch into the beta table is only read back here when getAdList returns
                // 1.
                int listB = prefs.getAdList();
                if (listB == 1) {
                    adList = AppDatabaseProvider
                            .getInstance(context)
                            .getDatabase()
                            .betaAdDao()
                            .getAll();
                } else if (listB != 2) {
		    adList = AppDatabaseProvider
            			    .getInstance(context)
            			    .getDatabase()
            			    .adDao()
            			    .getAll();
        	    } else {
                    adList = AppDatabaseProvider
                            .getInstance(context)
                            .getDatabase()
                            .alphaAdDao()
                            .getAll();
                }
    			  			    			    		    			    			       

			    // A table needs at least six rows to be used. With three rows, for example, the
			    // size 3 is logged and the method returns the built-in hosts from defaultAdHosts,
			    // which also triggers another update.
			    if (adList.size() > 5) {
                    return adList;
			    } else {
			    	logger.logDebug(TAG_AD, "getAllAds size: " + adList.size());
			    }
			} catch (Exception e) {
				logger.logException(TAG_AD, "getAllAds", e);
		    }	    
            return defaultAdHosts();  
    	} else {
         	logger.logWarning(TAG_AD, "Trying to access database on UI thread");
         	return null;
        }
     }
         
    // Inserts ads into the list selected by type
    public void insertAds(List ads, int type) {
    	if (! isOnMainThread()) {
    		try {
                // Type 1 stores BetaAdEntry copies in the beta table, type 2 stores AlphaAdEntry
                // copies in the alpha table, and any other type stores the AdEntry list as is.
                if (type == 1) {
                    logger.logDebug(TAG_AD, "insertAll Beta Size: " + ads.size());
                    AppDatabaseProvider
                            .getInstance(context)
                            .getDatabase()
                            .betaAdDao()
                            .insertAll(toBetaAds(ads));
		         } else if (type != 2) {
                    logger.logDebug(TAG_AD, "insertAll Size: " + ads.size());
                    AppDatabaseProvider
                            .getInstance(context)
                            .getDatabase()
                            .adDao()
                            .insertAll(ads);
        	     } else {
                    logger.logDebug(TAG_AD, "insertAll Alpha Size: " + ads.size());
                    AppDatabaseProvider
                            .getInstance(context)
                            .getDatabase()
                            .alphaAdDao()
                            .insertAll(toAlphaAds(ads));
                }

	       
	     		// forceAdUpdate sets adRemoteUpdate. This block applies the new list to the
	     		// firewall and then clears the flag, so the extra apply happens only once per
	     		// forced update.
	     		if (prefs.getBool("adRemoteUpdate")) {	     			
	     			DomainFirewall firewall = new  DomainFirewall(context);
	     			firewall.applyAdBlock(false, getAllAds());
	     			firewall.applyAdBlock(true, getAllAds());	     			
	     			prefs.putBoolean(false, "adRemoteUpdate");
	     			
	     		}                
	        		       		   		   
    		} catch(Exception e) {
                 logger.logException(TAG_AD, "insertAll", e);
    		}
    	}
    }  
    
    /**
     * Does nothing unless ad blocking is enabled. It reads the list once and applies it with both
     * flag values.
     */
    public void refreshAdTables() {
    	if (prefs.isAdBlock()) {
    		DomainFirewall firewall = new  DomainFirewall(context);
    		List allAds = getAllAds();
    		firewall.applyAdBlock(false, allAds);
    		firewall.applyAdBlock(true, allAds);
    	}    	
    }
    
    /**
     * The update runs asynchronously, so the refresh that follows still uses the current table.
     * The newly fetched list reaches the firewall later, through insertAds and storeAds.
     */
    public void forceAdUpdate() {
    	prefs.putBoolean(true, "adRemoteUpdate");
    	startAdService();
    	refreshAdTables();   	
    }
    
    /**
     * The preference chooses between fetching directly from this object and starting
     * AdUpdateService with the extra "ad" set to "yes".
     */
    public void startAdService() {
    	if (prefs.isForegroundAdUpdate()) {
    		updateAdsForeground();
    	} else {
    	 // Background update
             logger.logDebug(TAG_AD, "Starting Service");
            Intent intent = new Intent(context.getApplicationContext(), AdUpdateService.class);
            intent.putExtra("ad", "yes");
            context.startService(intent);           
    	}
    }


    
    // Fetches the ad list from the server on a background thread
    public void updateAdsForeground() {
        try {

            // adUpdateInProgress stops a second fetch from starting while one is pending. Its reply
            // clears it.
            if (!prefs.getBool("adUpdateInProgress")) {
                prefs.putBoolean(true, "adUpdateInProgress");
                logger.logDebug(TAG_AD, "Starting updateAdsForeground");
                final HttpRequester post = new HttpRequester(context, this);
                // The request URL is the requester's base URL followed by the path from
                // preferences. Its query string later decides the target table in handleResponse.
                String adUrl = post.getBaseUrl() + prefs.getAdUrl();
                CrashLog.logDebug(TAG_AD, "Ad URL: " + adUrl);
                // The GET runs off the calling thread, and its reply arrives through onResponse
                // because this object was passed to HttpRequester as the listener.
                AsyncTask.execute(() -> runAdFetch(post, adUrl));
            }
        } catch (Exception e) {
            CrashLog.logException(TAG_AD, "updateAds", e);
        }
    }
    
    /**
     * The database methods here check this and skip their work when it returns true.
     */
    public static boolean isOnMainThread(){
        return Looper.getMainLooper().isCurrentThread();
    }

    private static void runAdFetch(HttpRequester post, String adUrl) {
        post.get(adUrl, true);
    }

    @Override
    public void onResponse(NetworkResponse response) {
        // Moves the reply handling onto an AsyncTask thread, so the main-thread checks in clearAds
        // and insertAds let the database work run.
        AsyncTask.execute(() -> handleResponse(response));
    }
}
