/*
 * Shows settings in a list, building each row from three parallel arrays indexed by row position:
 * the label, the value text and a default flag string. The row icon depends on which of two string
 * resources the label matches.
 */
package mc.demo.apps.remconfig.classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mc.demo.apps.remconfig.R;

public class SettingArrayAdapter extends ArrayAdapter<String> {
    private final Context context;
    /**
     * labels also backs the superclass, so its length sets the row count; values and defaults must
     * be at least that long.
     */
    private final String[] labels;
    private final String[] values;
    private final String[] defaults;

    public SettingArrayAdapter(Context context, String[] labels, String[] values, String[] defaults) {
        super(context, R.layout.layout_settings, labels);
        this.context = context;
        this.labels = labels;
        this.values = values;
        this.defaults = defaults;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.layout_settings, parent, false);

        TextView label = (TextView) rowView.findViewById(R.id.settingName);
        ImageView image = (ImageView) rowView.findViewById(R.id.settingImage);

        label.setText(labels[position]);

        TextView value = (TextView) rowView.findViewById(R.id.settingValue);
        value.setText(values[position]);

        TextView def = (TextView) rowView.findViewById(R.id.settingDefault);
        // Labels are compared with the localized resource text, so a row is matched by its
        // displayed name; rows matching neither keep the layout's own image and default-marker
        // visibility.
        if (labels[position].equals(context.getResources().getString(R.string.text_settings_remlink_address))) {
            image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_remlink));
        } else if (labels[position].equals(context.getResources().getString(R.string.text_settings_remlink_user))) {
            image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_remlink_user));
            // parseBoolean is true only for "true" in any letter case, so "TRUE" shows the marker
            // while null, "yes" or "1" hide it.
            if (Boolean.parseBoolean(defaults[position])) {
                def.setVisibility(View.VISIBLE);
            } else {
                def.setVisibility(View.GONE);
            }
        }

        return rowView;
    }
}
