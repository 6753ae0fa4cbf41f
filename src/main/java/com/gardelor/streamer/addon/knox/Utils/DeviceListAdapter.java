/*
 * Fills a RecyclerView with one row per device. onCreateViewHolder inflates device_row_item
 * without attaching it and caches its five text views in a DeviceViewHolder. onBindViewHolder then
 * copies the item at that position into those views. The constructor keeps the caller's list
 * itself, so the owner's later changes are read by getItemCount and binding.
 */
package com.gardelor.streamer.addon.knox.Utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gardelor.streamer.addon.knox.R;

import java.util.ArrayList;

/**
 * Shows the account's devices from a raw list of DeviceListItem. The disabledApps text ends with
 * the device's 8-character code, which DeviceActivity copies on a long press.
 */
public class DeviceListAdapter extends RecyclerView.Adapter {
    private final LayoutInflater inflater;
    /**
     * Untyped list, so each element must be a DeviceListItem, or the cast in onBindViewHolder
     * throws ClassCastException.
     */
    private final ArrayList items;
    private final Context context;

    public DeviceListAdapter(Context context, ArrayList items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new DeviceViewHolder(inflater.inflate(R.layout.device_row_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        DeviceViewHolder row = (DeviceViewHolder) holder;
        DeviceListItem device = (DeviceListItem) items.get(pos);
        row.nameView.setText(device.getName());
        row.modelView.setText(device.getModel());
        // Count, label and key are joined into one line: a count of "3" and key "AB12CD34" read "3
        // <packagesDisabled text> | <deviceCode text>: AB12CD34".
        row.disabledView.setText(device.getPackageDisableCount() + " " + context.getString(R.string.packagesDisabled)
                + " | " + context.getString(R.string.deviceCode) + ": " + device.getKey());
        row.lastOpenView.setText(device.getLastLogin());
        row.statusView.setText(device.getLastUpdate());
    }

    /**
     * Looks up each view once per inflated row, so rebinding a recycled row only sets text.
     */
    static class DeviceViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView modelView;
        final TextView disabledView;
        final TextView lastOpenView;
        final TextView statusView;

        DeviceViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.deviceName);
            modelView = itemView.findViewById(R.id.deviceModel);
            disabledView = itemView.findViewById(R.id.disabledApps);
            lastOpenView = itemView.findViewById(R.id.deviceLastOpen);
            statusView = itemView.findViewById(R.id.deviceStatus);
        }
    }
}
