package com.gardelor.streamer.addon.knox.Utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DeepLinkScanner {

    // Reads the package's manifest and collects the links of its <data> entries
    private List readDeepLinks(PackageInfo info, Context context) {

        // Attributes such as scheme and host sit in the android XML namespace, so every
        // getAttributeValue lookup must pass this exact URI to find them.
        String namesp = "http://schemas.android.com/apk/res/android";
        ArrayList<String> deepLinks = new ArrayList<> ();

        try {
            // The package context exposes the other package's assets, which lets its compiled
            // manifest be opened; an unknown package name throws NameNotFoundException, and the
            // catch below turns that into an empty result.
            Context cont = context.createPackageContext ( info.packageName, 0 );
            final XmlResourceParser xml = cont.getAssets ().openXmlResourceParser ( "AndroidManifest.xml" );
            ArrayList<String> stack = new ArrayList<> ();

            // next() moves the parser to the following event, and the checks below then read that
            // event's type; the loop stops at the end of the document.
            while ( xml.next () != XmlPullParser.END_DOCUMENT ) {

                // Tag names are pushed on each start tag and popped on each end tag, so the stack
                // follows the current nesting; the isEmpty check keeps a stray end tag from
                // popping an empty list.
                if ( xml.getEventType () == XmlPullParser.END_TAG && !stack.isEmpty () ) {
                    stack.remove ( stack.size () - 1 );
                }

                if ( xml.getEventType () == XmlPullParser.START_TAG ) {
                    String tag = xml.getName ();
                    stack.add ( tag );

                    // Only data tags whose scheme has at least two characters are used, so a
                    // missing or one-letter scheme produces no link.
                    if ( "data".equals ( tag )
                            && xml.getAttributeValue ( namesp, "scheme" ) != null
                            && xml.getAttributeValue ( namesp, "scheme" ).length () > 1 ) {

                        String host = xml.getAttributeValue ( namesp, "host" );
                        String path = "";

                        // Inside the event loop, continue skips to the next parser event, so a
                        // data tag with a scheme but no host adds nothing.
                        if ( TextUtils.isEmpty ( host ) ) {
                            continue;
                        }

                        String protocol = xml.getAttributeValue ( namesp, "scheme" );
                        String pathprefix = xml.getAttributeValue ( namesp, "pathPrefix" );
                        if ( pathprefix != null ) {
                            path = pathprefix;
                        }

                        // The scheme is normalised so the separator appears exactly once, whether
                        // or not the manifest value already ends in "://".
                        if ( !protocol.endsWith ( "://" ) ) {
                            protocol = protocol + "://";
                        }

                        String deeplink = protocol + host;
                        if ( !host.endsWith ( "/" ) && !path.startsWith ( "/" ) ) {
                            deeplink = deeplink + "/" + path;
                        } else {
                            deeplink = deeplink + path;
                        }

                        CrashLog.logDebug ( "shieldx_FindSecretCodes", "DeepLink: " + deeplink );

                        // Duplicates are kept here, so a host declared in several filters appears
                        // once for each declaration.
                        deepLinks.add ( deeplink );
                    }
                }

            }
            xml.close ();
        } catch ( PackageManager.NameNotFoundException | IOException | XmlPullParserException e ) {
            // A failure part-way through the manifest ends the scan for this package, and the
            // method returns the links collected up to that point.
            CrashLog.logDebug ( "shieldx_FindSecretCodes", "getDeepLink: " + e.toString () );
        }
        return deepLinks;
    }

   /**
    * Read installed app manifest files from android and grab intent filters (secret codes/deeplinks)
    */
    public List findSecretCodes(Activity activity) {
        Context context = activity.getApplicationContext();
        ShieldPreferences sharedPrefs = new ShieldPreferences(context);

        ArrayList<SecretCode> secretCodes = new ArrayList<> ();
        PackageManager pm = context.getPackageManager ();

        String namesp = "http://schemas.android.com/apk/res/android";
        Set<String> seenHosts = new HashSet<> ();

        // GET_INTENT_FILTERS is passed, but filters are read from the raw manifest below. Each
        // package has its own try, so one unreadable package does not stop the scan of the others.
        for ( PackageInfo fileInfo: pm.getInstalledPackages ( PackageManager.GET_INTENT_FILTERS ) ){

            try {
                StringWriter sw = new StringWriter ();
                // Every package writes to the same file path, so lines from all packages build up
                // in one file.
                File ext = new File( context.getApplicationContext().getExternalCacheDir(), "/SecretCodes.txt");

                String host;
                // These hold resource ids, with 0 meaning none. They are reset for each package
                // but not on end tags, so a data tag uses the values from the most recent
                // application, component and intent-filter tags seen before it.
                int component_label = 0, component_icon = 0, intent_label = 0, intent_icon = 0, app_label = 0, app_icon = 0;

                Context sysContext = context.createPackageContext ( fileInfo.packageName, 0 );
                final XmlResourceParser xml = sysContext.getAssets ().openXmlResourceParser ( "AndroidManifest.xml" );
                ArrayList<String> stack = new ArrayList<> ();

                while ( xml.next () != XmlPullParser.END_DOCUMENT ) {

                    if ( xml.getEventType () == XmlPullParser.END_TAG && !stack.isEmpty () ) {
                        stack.remove ( stack.size () - 1 );
                    }
                    if ( xml.getEventType () == XmlPullParser.START_TAG ) {
                        String tag = xml.getName ();
                        stack.add ( tag );

                        // Only the four component kinds below update the component values; any
                        // other tag falls to the default branch and changes nothing.
                        switch ( tag ) {
                            case "application":
                                app_label = xml.getAttributeResourceValue ( namesp, "label", 0 );
                                app_icon = xml.getAttributeResourceValue ( namesp, "icon", 0 );
                                break;

                            case "activity":
                            case "activity-alias":
                            case "service":
                            case "receiver":
                                component_label = xml.getAttributeResourceValue ( namesp, "label", 0 );
                                component_icon = xml.getAttributeResourceValue ( namesp, "icon", 0 );
                                break;

                            case "intent-filter":
                                intent_label = xml.getAttributeResourceValue ( namesp, "label", 0 );
                                intent_icon = xml.getAttributeResourceValue ( namesp, "icon", 0 );
                                break;

                            case "data":
                                // Inside the switch, continue applies to the enclosing while loop,
                                // so non-https or skipped data tags go straight to the next parser
                                // event.
                                if ( "https".equals ( xml.getAttributeValue ( namesp, "scheme" ) ) ) {
                                    host = xml.getAttributeValue ( namesp, "host" );
                                    // seenHosts is shared across all packages, so each host is
                                    // recorded only once, for the first package that declares it.
                                    if ( TextUtils.isEmpty ( host ) || seenHosts.contains ( host ) ) {
                                        continue;
                                    }
                                } else {
                                    continue; // Not https
                                }

                                seenHosts.add ( host );

                                // The label and the icon both prefer the intent-filter value, then
                                // the component value, then the application value.
                                String label = resolveLabel ( fileInfo, pm, app_label, component_label, intent_label );
                                Uri icon = buildIconUri ( fileInfo, app_icon, component_icon, intent_icon );
                                sw.append ( label );
                                sw.append ( " " );
                                sw.append ( host );
                                sw.append ( "\n" );

                                sharedPrefs.appendToFile( ext, sw.toString() );
                                // The buffer is cleared after each write, so the next append
                                // passes only the new line and not the lines before it.
                                sw.getBuffer ().setLength ( 0 ); // each code goes to the file once

                                SecretCode s =
                                        new SecretCode ( host,//url
                                                icon, //Uri
                                                label ); //label

                                secretCodes.add ( s );

                                break;

                            default: break;
                        }
                    }
                }
                xml.close ();
            } catch(  PackageManager.NameNotFoundException  |  IOException  |  XmlPullParserException excep){
                excep.printStackTrace ();
            }
        }

        return secretCodes;
    }

    /**
     * Return the deep links of one package, or of all installed packages
     *
     * @param activity that instantiated calls
     * @param packageName for the package to find, empty for all packages
     * @return the package's deep links, or one "package: links" entry per package that has any
     */
    public List getDeepLinks(Activity activity, String packageName) {
        ArrayList packageLinks = new ArrayList<> ();

        try {
            Context context = activity.getApplicationContext ();

            PackageManager pm = context.getPackageManager ();
            List<String> links;

            // An empty name selects every installed package. A null name throws here, the catch
            // below handles it, and the method returns the empty list.
            if (!packageName.equals ("")) {
                PackageInfo packinfo = pm.getPackageInfo ( packageName, PackageManager.GET_INTENT_FILTERS );

                // For a single package the links come back as-is, without the "package: " prefix
                // used for the full scan.
                return readDeepLinks( packinfo, context );

            } else {
                for (PackageInfo pf: pm.getInstalledPackages ( PackageManager.GET_INTENT_FILTERS )) {

                    links = readDeepLinks( pf, context );
                    if ( links.size () > 0 ) {
                        packageLinks.add ( pf.packageName + ": " + links );
                    }
                }
            }
        } catch( Exception e) {
            CrashLog.logDebug ( "shieldx_FindSecretCodes", "getDeepLinks: " + e );
        }
        // Always returns a list but may be empty
        return packageLinks;
    }

    /**
     * Picks the intent-filter label first, then the component label, then the application label.
     * With intent 0, component 7 and app 3, the result uses id 7; when all three are 0, the id
     * stays 0.
     */
    private static String resolveLabel( PackageInfo fileInfo, PackageManager pm, int app_label,
                      int component_label, int intent_label ) {

        int resId = app_label;

        if ( intent_label != 0 ) {
            resId = intent_label;

        } else if ( component_label != 0 ) {
            resId = component_label;

        } else if ( app_label != 0 ) {
            resId = app_label;
        }

        // The label text is loaded from the owning package's resources, not from this app's.
        // A literal or absent label has no id; the package's own label (or its name) stands in then.
        CharSequence text = pm.getText ( fileInfo.packageName, resId, fileInfo.applicationInfo );
        // When no text is found for the chosen id, the package's application label is used
        // instead, so a String is always returned.
        return String.valueOf ( text != null ? text : pm.getApplicationLabel ( fileInfo.applicationInfo ) );
    }

    /**
     * Uses the same order as resolveLabel, intent-filter first, then component, then application;
     * if all three are 0, the URI carries id 0.
     */
    private static Uri buildIconUri ( PackageInfo fileInfo, int app_icon, int component_icon,
                    int intent_icon ) {

        int resId = app_icon;

        if ( intent_icon != 0 ) {
            resId = intent_icon;

        } else if ( component_icon != 0 ) {
            resId = component_icon;

        } else if ( app_icon != 0 ) {
            resId = app_icon;
        }

        return new Uri.Builder ()
                .scheme ( ContentResolver.SCHEME_ANDROID_RESOURCE )
                .authority ( fileInfo.packageName )

                .appendPath ( Integer.toString ( resId ) )
                .build ();
    }
}
