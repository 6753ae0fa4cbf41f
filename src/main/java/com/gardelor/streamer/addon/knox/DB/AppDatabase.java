package com.gardelor.streamer.addon.knox.DB;

import androidx.room.RoomDatabase;

import app.data.AdDao;
import app.data.AppDescriptionDao;
import app.data.AppInfoDao;

/**
 * The app's Room database, version 3: the tables AppInfo, AppDescription, Ads, Ads_Beta and
 * Ads_Alpha. Room builds AppDatabase_Impl by name.
 */
public abstract class AppDatabase extends RoomDatabase {
    public abstract AppInfoDao appDao ();

    public abstract AppDescriptionDao appDescriptionDao ();

    public abstract AdDao adDao ();

    public abstract AdDao betaAdDao ();

    public abstract AdDao alphaAdDao ();
}
