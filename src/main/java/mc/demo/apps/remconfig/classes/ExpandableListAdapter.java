/*
 * Shows parameters grouped under names in an expandable list. Group positions index
 * listDataHeader, and each header string is the key into listDataChild for that group's children.
 * Both collections are held by reference, so each header must stay a key in the map: a missing key
 * makes getChildrenCount and getChild throw a NullPointerException. Group and child views are
 * reused when the list hands one back.
 */
package mc.demo.apps.remconfig.classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import mc.demo.apps.database.DeviceConfigurationMetaData;
import mc.demo.apps.remconfig.R;

/**
 * Expandable list adapter showing one row per group name and, under it, the description and value
 * of each parameter stored under that name.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final List<String> listDataHeader;
    /**
     * Keyed by the header strings; a HashMap keeps no order, so group order comes only from
     * listDataHeader.
     */
    private final HashMap<String, List<DeviceConfigurationMetaData>> listDataChild;

    public ExpandableListAdapter(Context context, List<String> listDataHeader,
                                 HashMap<String, List<DeviceConfigurationMetaData>> listDataChild) {
        this.context = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listDataChild;
    }

    @Override
    public int getGroupCount() {
        return listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Looks the group's name up in the map and counts its list, e.g. header "G1" holding P1
        // and P2 gives 2.
        return listDataChild.get(listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return listDataHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, and hasStableIds reports false, so the list does not expect
        // them to survive data changes.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled row has the same layout, so the code inflates only when none is passed and
        // always resets the text; a reused row therefore never keeps the previous group's name.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.layout_configuration_device_group, parent, false);
        }

        TextView groupName = (TextView) convertView.findViewById(R.id.lblListHeader);
        groupName.setText(listDataHeader.get(groupPosition));

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.layout_configuration_device_item, parent, false);
        }

        // Goes through getChild, so the same header-to-key lookup and its index rules apply.
        DeviceConfigurationMetaData item = (DeviceConfigurationMetaData) getChild(groupPosition, childPosition);

        TextView description = (TextView) convertView.findViewById(R.id.lblListItem);
        description.setText(item.getDescription());

        TextView value = (TextView) convertView.findViewById(R.id.lblListItemValue);
        value.setText(item.getValue());

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets taps on parameter rows be delivered as child clicks.
        return true;
    }
}
