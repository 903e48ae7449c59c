package mc.demo.apps.remconfig.classes;

import android.content.Context;
import android.widget.ArrayAdapter;

import mc.demo.apps.remconfig.R;

/**
 * List adapter showing one help topic label per row.
 */
public class HelpArrayAdapter extends ArrayAdapter<String> {

    public HelpArrayAdapter(Context context, String[] labels) {
        super(context, R.layout.layout_help_item, R.id.txtHelpItemDesc, labels);
    }
}
