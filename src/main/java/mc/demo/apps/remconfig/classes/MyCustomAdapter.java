package mc.demo.apps.remconfig.classes;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import mc.demo.apps.remconfig.R;

/**
 * One list_item row per line exchanged with RemLink; the list is kept by reference, so lines the
 * screen adds show after notifyDataSetChanged.
 */
public class MyCustomAdapter extends ArrayAdapter<String> {

    public MyCustomAdapter(Context context, ArrayList<String> list) {
        super(context, R.layout.list_item, R.id.list_item_text_view, list);
    }
}
