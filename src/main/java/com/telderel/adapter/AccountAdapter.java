/*
 * Fills list rows for Auth accounts, showing a type icon, the email as the account name and the
 * local creation date. getView builds or recycles the row, then points the shared viewHelper field
 * at it before setStatusIcon reads the icon view through that field.
 */
package com.telderel.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.beardedhen.androidbootstrap.AwesomeTextView;
import com.telderel.R;
import com.telderel.domain.Auth;
import com.telderel.util.DateUtil;

import java.util.ArrayList;

public class AccountAdapter extends ArrayAdapter<Auth> {
    private int layoutResId;
    /**
     * getView rebinds this to the current row on every call, and setStatusIcon depends on that
     * binding.
     */
    private AQuery viewHelper;

    public AccountAdapter(Context context, int resource, ArrayList<Auth> auths) {
        super(context, resource, auths);
        this.layoutResId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout view;
        // A new row is a LinearLayout that holds the inflated layout as its child. A recycled row
        // is cast back, so convertView must be one this adapter built.
        if (convertView == null) {
            view = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(inflater);
            li.inflate(layoutResId, view, true);
        }
        else {
            view = (LinearLayout) convertView;
        }

        if (getCount() != 0) {
            Auth auth = getItem(position);

            viewHelper = new AQuery(view);
            setStatusIcon(auth.getAuthType());
            viewHelper.id(R.id.tvAccountName).text(auth.getEmail().replace("@twitter.virtual", ""));
            viewHelper.id(R.id.tvCreated).text(auth.getCreated() != null ? DateUtil.getLocalDateStringFromUtc(auth.getCreated()) : auth.getCreated());
        }
        return view;
    }

    /**
     * Types 1, 2 and 3 each get their own icon and color. Any other value, 0 included, gets the
     * envelope icon and the last color.
     */
    private void setStatusIcon(int authType) {
        AwesomeTextView typeIcon = (AwesomeTextView) viewHelper.id(R.id.fatAccountType).getView();

        typeIcon.setFontAwesomeIcon(
                authType == 1 ? "fa_google_plus_square" :
                authType == 2 ? "fa_facebook_square" :
                authType == 3 ? "fa_twitter_square" : "fa_envelope_square"
        );
        typeIcon.setTextColor(
                authType == 1 ? Color.parseColor("#dd4b39") :
                authType == 2 ? Color.parseColor("#3b5998") :
                authType == 3 ? Color.parseColor("#00aced") :
                Color.parseColor("#3a6abc")
        );
    }
}
