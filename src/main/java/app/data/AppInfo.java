/*
 * Holds one installed app's metadata. It is filled through setters and read through getters,
 * including by AppInfoDaoImpl, which maps every field except the icon to a column. Install and
 * update times are clamped so they are never null or negative.
 */
package app.data;

import android.graphics.drawable.Drawable;

public class AppInfo {
    /**
     * Starts as an empty string rather than null. Reading a row whose appPackage is NULL replaces
     * this default with null through setAppPackage.
     */
    private String appPackage = "";
    private String appName;
    /**
     * AppInfoDaoImpl neither writes nor reads this field, so objects returned by getAll have no
     * icon.
     */
    private Drawable icon;
    private String sourceDir;
    private String version;
    private boolean isEnabled;
    private boolean isRunning;
    private boolean isSystem;
    private boolean isExStorage;
    private String developer;
    private String description;
    /**
     * lastUse and useDuration are stored exactly as given, null included, unlike the install and
     * update times.
     */
    private Long lastUse;
    private Long useDuration;
    private Long appInstall;
    private Long appUpdate;
    private String installSource;

    /**
     * Clamps on read as well, which covers the field's initial null: an object never given an
     * install time returns 0L. AppInfoDaoImpl therefore always binds a number for this column.
     */
    public Long getAppInstall () {
        if (appInstall == null || appInstall <= 0) {
            return 0L;
        } else {
            return appInstall;
        }
    }

    public Long getAppUpdate () {
        if (appUpdate == null || appUpdate <= 0) {
            return 0L;
        } else {
            return appUpdate;
        }
    }

    /**
     * Null or non-positive input is stored as 0L. For example, setAppInstall(-5L) and
     * setAppInstall(null) both leave 0, while positive values are kept unchanged.
     */
    public void setAppInstall (Long appInstall) {
        if (appInstall == null || appInstall <= 0) {
            this.appInstall = 0L;
        } else {
            this.appInstall = appInstall;
        }
    }

    /**
     * Same clamping as setAppInstall: null, 0 or negative input becomes 0L.
     */
    public void setAppUpdate (Long appUpdate) {
        if (appUpdate == null || appUpdate <= 0) {
            this.appUpdate = 0L;
        } else {
            this.appUpdate = appUpdate;
        }
    }

    public void setLastUse (Long lastUse) {
        this.lastUse = lastUse;
    }

    public void setRunning (boolean running) {
        isRunning = running;
    }

    public void setSourceDir (String sourceDir) {
        this.sourceDir = sourceDir;
    }

    public void setSystem (boolean system) {
        isSystem = system;
    }

    public void setUseDuration (Long useDuration) {
        this.useDuration = useDuration;
    }

    public void setVersion (String version) {
        this.version = version;
    }

    public Drawable getIcon () {
        return icon;
    }

    public String getAppName () {
        return appName;
    }

    public String getAppPackage () {
        return appPackage;
    }

    public String getDescription () {
        return description;
    }

    public String getDeveloper () {
        return developer;
    }

    public String getInstallSource () {
        return installSource;
    }

    public Long getLastUse () {
        return lastUse;
    }

    public String getSourceDir () {
        return sourceDir;
    }

    public Long getUseDuration () {
        return useDuration;
    }

    public String getVersion () {
        return version;
    }

    public boolean isEnabled () {
        return isEnabled;
    }

    public boolean isExStorage () {
        return isExStorage;
    }

    public boolean isRunning () {
        return isRunning;
    }

    public boolean isSystem () {
        return isSystem;
    }

    public void setIcon (Drawable icon) {
        this.icon = icon;
    }

    public void setAppName (String appName) {
        this.appName = appName;
    }

    public void setAppPackage (String appPackage) {
        this.appPackage = appPackage;
    }

    public void setDescription (String description) {
        this.description = description;
    }

    public void setDeveloper (String developer) {
        this.developer = developer;
    }

    public void setEnabled (boolean enabled) {
        isEnabled = enabled;
    }

    public void setExStorage (boolean exStorage) {
        isExStorage = exStorage;
    }

    public void setInstallSource (String installSource) {
        this.installSource = installSource;
    }
}
