/*
 * Robolectric tests that drive several of the app's screens. Each test builds an activity through
 * its whole lifecycle with setup(), then checks its views, the intent it started or the values it
 * stored. Before each test a ShieldPreferences over the test application is marked as logged in as
 * "tester", which is the state these screens start from. The WebView shadow keeps the arguments of
 * the last postUrl call, so the sign-in page's POST target and body can be checked.
 */
package com.gardelor.streamer.addon.knox.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.util.TypedValue;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardelor.streamer.addon.knox.R;
import com.gardelor.streamer.addon.knox.Utils.ShieldPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreensTest.PostRecordingWebView.class)
public class ScreensTest {
    /**
     * Every activity built here runs inside this same application, so they read and write the same
     * preferences as prefs.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShieldPreferences prefs = new ShieldPreferences(app);

    /** Records WebView.postUrl, which Robolectric's WebView does not keep. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Last URL given to postUrl; it stays null until the page posts.
         */
        String postedUrl;
        byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    /**
     * JUnit runs this before every test, so each screen starts logged in.
     */
    @Before
    public void logIn() {
        prefs.setLoggedIn(true);
        prefs.setUsername("tester");
    }

    /**
     * Casts the view with the given id to TextView, so a missing id throws NullPointerException
     * and another view type throws ClassCastException.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsNameAndVersion() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals(about.getString(R.string.app_name), text(about, R.id.about_name));
        // The expected text is the version label, one space, then the version string "8.0.39".
        assertEquals(about.getString(R.string.label_version) + " 8.0.39", text(about, R.id.about_version));
    }

    @Test
    public void darkThemeGivesTheNightColours() {
        // putString takes the value first and the key second, so this stores "1" under pref_theme
        // before the activity starts and applies its theme.
        prefs.putString("1", "pref_theme");
        TypedValue screenColor = new TypedValue();
        // resolveRefs is true, so data ends up holding the final colour value rather than a
        // reference to another resource.
        Robolectric.buildActivity(About.class).setup().get().getTheme().resolveAttribute(R.attr.screenColor, screenColor, true);

        // parseColor turns "#303030" into an opaque ARGB int, which is the form the resolved
        // attribute data takes.
        assertEquals(Color.parseColor("#303030"), screenColor.data);
    }

    @Test
    public void titledScreensShowTheirTitle() {
        assertEquals(app.getString(R.string.title_admin), text(Robolectric.buildActivity(AdminActivity.class).setup().get(), R.id.titled_title));
        assertEquals(app.getString(R.string.title_features), text(Robolectric.buildActivity(FeaturesActivity.class).setup().get(), R.id.titled_title));
        assertEquals(app.getString(R.string.title_ai), text(Robolectric.buildActivity(AiActivity.class).setup().get(), R.id.titled_title));
        // ChatActivity has no title check here; the test only expects it not to finish itself as
        // soon as it starts.
        assertFalse(Robolectric.buildActivity(ChatActivity.class).setup().get().isFinishing());
    }

    @Test
    public void helpOpensTheServersHelpPage() {
        // With no help URL stored, the screen starts nothing and stays open.
        HelpActivity stays = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertNull(shadowOf(stays).getNextStartedActivity());
        assertFalse(stays.isFinishing());

        // Once a help URL is stored, a new HelpActivity passes it on in an ACTION_VIEW intent and
        // then finishes.
        prefs.setHelpUrl("https://help.example/shield/app-manager/");
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        Intent opened = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://help.example/shield/app-manager/"), opened.getData());
        assertTrue(help.isFinishing());
    }

    @Test
    public void preferencesSwitchLanguageAndStoreSettings() {
        ActivityController<PreferencesActivity> controller = Robolectric.buildActivity(PreferencesActivity.class).setup();
        PreferencesActivity screen = controller.get();
        // The settings fragment is found through the container id it is placed in, not through a
        // tag.
        PreferenceFragment settings = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.preferences_container);
        ((TwoStatePreference) settings.findPreference("logToFile")).setChecked(true);
        ((EditTextPreference) settings.findPreference("SecurityMSGTries")).setText("3");
        // Setting the preferences in the fragment writes through to the store prefs reads, and the
        // text "3" comes back as the int 3.
        assertTrue(prefs.isLogToFile());
        assertEquals(3, prefs.getInt("SecurityMSGTries"));
        // requireBioAuth is not among this screen's preferences, so findPreference returns null.
        assertNull(settings.findPreference("requireBioAuth"));

        Spinner language = screen.findViewById(R.id.spn_language);
        // The language spinner starts at position 0, and position 1 is expected to store "ru".
        assertEquals(0, language.getSelectedItemPosition());
        language.setSelection(1);
        // The spinner reports a selection through a message on the main looper, so the looper must
        // idle before the stored language can change.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ru", prefs.getLanguage());
        assertTrue(prefs.isLangChange());
    }

    @Test
    public void pageViewSignsInWithTheStoredCredentials() {
        // The password is stored under the key "password"; its '&' has to be escaped in the body.
        prefs.putString("s3cret&pass", "password");
        PageView page = Robolectric.buildActivity(PageView.class).setup().get();
        // Shadow.extract returns the recording shadow above for the page's WebView.
        PostRecordingWebView web = Shadow.extract(page.findViewById(R.id.web_screen));
        assertEquals("https://www.forum.example/auth/shieldx_loginv3.php", web.postedUrl);
        // The body is form-encoded: the password's '&' becomes %26, and the return URL has ':',
        // '/', '?', '=' and '&' escaped. The body also starts with '&'.
        assertEquals("&uname=tester&pword=s3cret%26pass&url=https%3A%2F%2Fwww.forum.example%2Fucp.php%3Fi%3Ducp_profile%26mode%3Davatar",
                new String(web.postedData, StandardCharsets.UTF_8));
    }
}
