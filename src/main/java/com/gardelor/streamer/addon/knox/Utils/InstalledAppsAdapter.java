/*
 * Fills a RecyclerView with rows for installed apps, each showing a name, a package name, an icon
 * and a running badge. Each row is inflated from app_line_view, its views are looked up once in
 * AppViewHolder, and the holder is filled in from the matching list item on each bind. Rows are
 * styled by the item's running and enabled flags, and binding a disabled app also clears its
 * running flag. updateApps swaps in a new list and redraws every row.
 */
package com.gardelor.streamer.addon.knox.Utils;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.gardelor.streamer.addon.knox.R;

import java.util.ArrayList;

/**
 * Every element of apps is expected to be an app.data.AppInfo and is cast to one on each bind.
 */
public class InstalledAppsAdapter extends RecyclerView.Adapter {

    private final Context context;

    /**
     * The constructor stores the caller's list itself, so changes made to that list show up here,
     * unlike the copy made by updateApps.
     */
    private ArrayList apps;

    public InstalledAppsAdapter (Context context, ArrayList appArrayList) {
        this.context = context;
        apps = appArrayList;
    }

    @Override
    public int getItemCount () {

        return apps.size ();
    }

    @NonNull
    @Override
    public AppViewHolder onCreateViewHolder (@NonNull ViewGroup parent, int viewType) {

        // Return a new holder instance
        View itemView = LayoutInflater
                .from ( context )
                .inflate ( R.layout.app_line_view, parent, false );

        // The inflated view is not attached here (attachToRoot is false), because RecyclerView
        // attaches it itself; the parent only supplies its layout params.
        return new AppViewHolder ( itemView );
    }

    public void bindAppView(AppViewHolder holder, int position) {

        try {
            // Each use casts the item again. An item of another type throws ClassCastException,
            // which the catch below logs.
            String packageName = ( (app.data.AppInfo) apps.get(position) ).getAppPackage();

            Drawable icon = ( (app.data.AppInfo) apps.get(position) ).getIcon();
            String appName = ( (app.data.AppInfo) apps.get(position) ).getAppName();

            holder.nameView.setText ( appName );
            holder.packageNameView.setText ( packageName );
            holder.iconView.setImageDrawable ( icon );

            // A running app gets a visible green badge; otherwise the badge is red and hidden.
            if ( ( (app.data.AppInfo) apps.get(position) ).isRunning() ) {
                holder.runningBadge
                        .setBackground ( ResourcesCompat
                                .getDrawable ( context.getResources (), R.drawable.rounded_textview_green,
                                               context.getTheme () ) );
                holder.runningBadge.setVisibility ( View.VISIBLE );
            } else {
                holder.runningBadge
                        .setBackground ( ResourcesCompat
                                .getDrawable ( context.getResources (), R.drawable.rounded_textview_red,
                                               context.getTheme () ) );
                holder.runningBadge.setVisibility ( View.INVISIBLE );
            }

            // This branch runs after the running check and overrides the badge visibility from it,
            // so an enabled app that is not running shows the red badge.
            if ( ( (app.data.AppInfo) apps.get(position) ).isEnabled () ) {

                holder.rowLayout
                        .setBackgroundColor ( ResourcesCompat
                                .getColor ( context.getResources (), R.color.colorPrimary,
                                            context.getTheme () ) );
                // Typefaces are reset to normal because holders are recycled, and a row last used
                // for a disabled app would otherwise keep bold italic.
                holder.nameView.setTypeface ( null, Typeface.NORMAL );
                holder.packageNameView.setTypeface ( null, Typeface.NORMAL );
                holder.runningBadge.setVisibility ( View.VISIBLE );

            } else  {
                // A disabled app gets a red row and a hidden badge with a plain background, and
                // its item is marked not running, which changes the list data itself.
                holder.rowLayout.setBackgroundColor ( context.getColor ( R.color.enabled_red ) );
                holder.runningBadge.setVisibility ( View.INVISIBLE );

                // make default
                holder.runningBadge
                        .setBackground ( ResourcesCompat
                                .getDrawable ( context.getResources (), R.color.colorPrimary,
                                               context.getTheme () ) );

                ( (app.data.AppInfo) apps.get(position) ).setRunning ( false );
                // Bold italic
                holder.nameView.setTypeface ( null, Typeface.BOLD_ITALIC );
                holder.packageNameView.setTypeface ( null, Typeface.BOLD_ITALIC );
            }

        } catch ( Exception e ) {
            // After a failure the row keeps whatever an earlier bind left in the recycled holder.
            CrashLog.logException ( "shieldx_installedAppsAdpter", "onBindViewHolder", e );
        }
    }

    @Override
    public void onBindViewHolder (@NonNull RecyclerView.ViewHolder aHolder, int position) {
                  // The cast holds because onCreateViewHolder only ever creates AppViewHolder
                  // instances.
                  bindAppView ( (AppViewHolder) aHolder, position );
    }

    /**
     * The items are copied into a fresh list, so later changes to newApps do not reach the
     * adapter. Every row is then redrawn.
     */
    public void updateApps (ArrayList newApps) {
        // Obliterate the old and bring in the new
        apps = new ArrayList<> (  );
        apps.addAll ( newApps );
        // notifyDataSetChanged rebinds every visible row, whether or not that row's data changed.
        notifyDataSetChanged ();
    }

    static class AppViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView packageNameView;
        ImageView iconView;
        RelativeLayout rowLayout;
        TextView runningBadge;

        AppViewHolder (@NonNull View applicationView) {
            super ( applicationView );

            // These ids must exist in app_line_view; if one is missing, its field is null and the
            // bind that uses it fails.
            nameView = applicationView.findViewById ( R.id.Apk_Name );
            packageNameView = applicationView.findViewById ( R.id.Apk_Package_Name );
            iconView = applicationView.findViewById ( R.id.packageImage );
            rowLayout = applicationView.findViewById ( R.id.item );
            runningBadge = applicationView.findViewById ( R.id.app_running );
        }
    }
}
