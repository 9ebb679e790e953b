/*
 * Fills one list row per notice with its title and date. It reuses a recycled row when given one;
 * otherwise it inflates the layout resource from the constructor into a new LinearLayout wrapper.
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
import com.telderel.domain.NoticeInfo;

import java.util.ArrayList;

public class NoticeAdapter extends ArrayAdapter<NoticeInfo> {
    
    private Context context;
    private int layoutResId;
    private AQuery query;
    
    public NoticeAdapter(Context context, int resource, ArrayList<NoticeInfo> list) {
        super(context, resource, list);
        this.context = context;
        this.layoutResId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout llView;

        if (convertView == null) {
            llView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li;
            li = (LayoutInflater)getContext().getSystemService(inflater);
            li.inflate(layoutResId, llView, true);
        } else {
            // A recycled view is assumed to be the LinearLayout wrapper built above; any other
            // view type would fail this cast.
            llView = (LinearLayout) convertView;
        }
        
        // With an empty list the row is returned unfilled. A new AQuery is made for each row and
        // stored in the field, replacing the previous one.
        if (getCount() != 0) {
            NoticeInfo notice = getItem(position);
            
            query = new AQuery(llView);
            query.id(R.id.tvTitle).text(notice.title);
            query.id(R.id.tvDate).text(notice.date);
        }
                
        return llView;
    }
}
