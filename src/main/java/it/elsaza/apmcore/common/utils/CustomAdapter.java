/*
 * ArrayAdapter for strings whose closed rows use the custom_spinner_list layout. A recycled view
 * is reused when one is passed in; otherwise the layout is inflated, and the item at the given
 * position is written into its TextView01. The resource passed to the constructor is still what
 * ArrayAdapter uses for drop-down rows.
 */
package it.elsaza.apmcore.common.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.elsaza.apmcore.R;

import java.util.ArrayList;

public class CustomAdapter extends ArrayAdapter<String> {

    private ArrayList<String> objects;

    public CustomAdapter(Context context, int resource, ArrayList<String> objects) {
        super(context, resource, objects);
        this.objects = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.custom_spinner_list, null);
        }

        String data = objects.get(position);

        if (data != null) {
            TextView textView = convertView.findViewById(R.id.TextView01);
            textView.setText(data);
        }

        return convertView;

    }
}
