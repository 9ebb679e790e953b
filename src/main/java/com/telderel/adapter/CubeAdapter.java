/*
 * Fills list rows for Cube entries with an amount line and a price line. It wraps each new row's
 * inflated layout in a LinearLayout and reuses recycled rows.
 */
package com.telderel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.telderel.R;
import com.telderel.domain.Cube;
import com.telderel.util.StringUtil;

import java.text.NumberFormat;
import java.util.ArrayList;

public class CubeAdapter extends ArrayAdapter<Cube> {
    private int layoutResId;
    private AQuery viewHelper;

    public CubeAdapter(Context context, int resource, ArrayList<Cube> cubes) {
        super(context, resource, cubes);
        this.layoutResId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout view;
        // New rows wrap the inflated layout in a LinearLayout, and recycled rows are cast back to
        // that type.
        if (convertView == null) {
            view = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li;
            li = (LayoutInflater) getContext().getSystemService(inflater);
            li.inflate(layoutResId, view, true);
        }
        else {
            view = (LinearLayout) convertView;
        }

        if (getCount() != 0) {
            Cube cube = getItem(position);

            viewHelper = new AQuery(view);
            // The {1} placeholder in cube_amount is replaced with the amount in the default
            // locale's number format, so 12000 becomes "12,000" where commas group digits. The
            // price line is built by StringUtil.getCurrencyFormat from the unit and price.
            viewHelper.id(R.id.tvAmount).text(getContext().getResources().getString(R.string.cube_amount).replace("{1}", NumberFormat.getInstance().format(cube.getAmount())));
            viewHelper.id(R.id.tvPrice).text(StringUtil.getCurrencyFormat(cube.getUnit(), cube.getPrice()));
        }
        return view;
    }
}
