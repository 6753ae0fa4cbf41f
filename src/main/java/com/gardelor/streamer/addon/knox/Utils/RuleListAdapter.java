/*
 * Shows a list of PhoneRule objects in a RecyclerView, one phone_row_item row each.
 * onCreateViewHolder inflates the row and RuleViewHolder looks up its four views once.
 * onBindViewHolder casts the holder and hands off to bindRow, which fills the value text, a green
 * or red enabled badge, and a label and icon chosen by the rule's id and type. Row clicks call
 * getRuleListener, which returns null.
 */
package com.gardelor.streamer.addon.knox.Utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.gardelor.streamer.addon.knox.R;

import java.util.ArrayList;

public class RuleListAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    /**
     * Raw list held by reference, not copied; every element must be a PhoneRule because bindRow
     * casts it.
     */
    private ArrayList items;
    private final Context context;

    public RuleListAdapter(Context context, ArrayList items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        // The cast holds because onCreateViewHolder only ever creates RuleViewHolder instances.
        bindRow((RuleViewHolder) holder, pos);
    }

    /**
     * No listener is kept, so this always returns null.
     */
    static RuleListAdapter.RuleListener getRuleListener(RuleListAdapter adapter) {
        return null;
    }

    public void bindRow(RuleViewHolder holder, int pos) {
        PhoneRule rule = (PhoneRule) items.get(pos);

        holder.valueView.setText(rule.getValue());
        if (rule.isEnabled()) {
            holder.enabledView.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.rounded_textview_green,context.getTheme()));
        } else {
            holder.enabledView.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.rounded_textview_red, context.getTheme()));
        }
        // Worked case: id 1 with type 2 shows the incoming_call_allow label and the phone-enabled
        // icon, while id 2 with type 1 shows incoming_text_block with the disabled-SMS icon; a
        // type other than 1 or 2 leaves the label and icon as an earlier bind of this holder set
        // them.
        if (rule.getId() == 1) {
            if (rule.getType() == 1) {
                holder.secondTextView.setText(context.getString(R.string.incoming_call_block));
                holder.iconView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_baseline_phone_disabled_24, context.getTheme()));
            } else if (rule.getType() == 2) {
                holder.secondTextView.setText(context.getString(R.string.incoming_call_allow));
                holder.iconView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_baseline_phone_enabled_24, context.getTheme()));
            }
        } else if (rule.getId() == 2) {
            if (rule.getType() == 1) {
                holder.secondTextView.setText(context.getString(R.string.incoming_text_block));
                holder.iconView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_baseline_textsms_disabled_24, context.getTheme()));
            } else if (rule.getType() == 2) {
                holder.iconView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_baseline_textsms_24, context.getTheme()));
                holder.secondTextView.setText(context.getString(R.string.incoming_text_allow));
            }
        } else {
            // Any id besides 1 and 2 clears the label and sets a transparent icon, so nothing from
            // a recycled row stays visible.
            holder.secondTextView.setText("");
            holder.iconView.setImageResource(android.R.color.transparent);
        }
    }

    @Override
    public RuleViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // attachToRoot is false because RecyclerView adds the row to its parent itself; passing
        // viewGroup still lets the layout params be resolved against it.
        View view = inflater.inflate(R.layout.phone_row_item, viewGroup, false);

        return new RuleViewHolder(view);
    }


    public class RuleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView valueView;
        TextView secondTextView;
        ImageView iconView;
        TextView enabledView;
        RuleViewHolder(View itemView) {
            super(itemView);
            valueView = itemView.findViewById(R.id.phoneRuleValue);
            secondTextView = itemView.findViewById(R.id.phoneRuleSecondText);
            iconView = itemView.findViewById(R.id.img_phoneRuleType);
            enabledView= itemView.findViewById(R.id.phoneRuleEnabled);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The returned listener is discarded, so a row click has no further effect here.
            getRuleListener(RuleListAdapter.this);
        }
    }

    public interface RuleListener{
    }
}
