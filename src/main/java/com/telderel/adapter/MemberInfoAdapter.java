/*
 * Fills member rows with nick and age, intro text and a cached photo thumbnail. Row views are
 * tagged with the member or its id and bound by method name to the two public click handlers,
 * which turn the tag into event data.
 */
package com.telderel.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.telderel.R;
import com.telderel.domain.MemberInfo;
import com.telderel.event.ActionEvent.ConfigEvent;
import com.telderel.util.StringUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Member rows whose taps post ConfigEvents on the default EventBus. The constructor's tab type is
 * sent with every event as a double.
 */
public class MemberInfoAdapter extends ArrayAdapter<MemberInfo> {
    private int layoutResId;
    private AQuery viewHelper;
    private List<MemberInfo> members;
    private int tabType;

    public MemberInfoAdapter(Context context, int resource, List<MemberInfo> members, int tabType) {
        super(context, resource, members);
        this.layoutResId = resource;
        this.members = members;
        this.tabType = tabType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout view;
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
            MemberInfo member = getItem(position);

            viewHelper = new AQuery(view);
            // clicked(this, name) calls the handler by name through reflection, so both handlers
            // must stay public, take one View and keep these names. The row's tag is the whole
            // MemberInfo, while both delete views carry only the id.
            viewHelper.id(R.id.llParent).tag(member).clicked(this, "onClickMemberInfo");
            viewHelper.id(R.id.btDelete).tag(member.getMemberId()).clicked(this, "onClickDelete");
            viewHelper.id(R.id.atvDelete).tag(member.getMemberId()).clicked(this, "onClickDelete");

            // Age is shown only when it is positive, so a nick with age 25 reads "nick (25)".
            if (member.getAge() <= 0)
                viewHelper.id(R.id.tvNickAge).text(member.getNick());
            else
                viewHelper.id(R.id.tvNickAge).text(String.format("%s (%d)", member.getNick(), member.getAge()));

            viewHelper.id(R.id.tvMemberIntro).text(StringUtil.isEmpty(member.getIntro()) ? "" : StringUtil.fromHtml(member.getIntro()));

            //Show photo
            if (!StringUtil.isEmpty(member.getPhoto()) && member.loadedPhoto) {
                String photoPath = member.getPhoto();

                // The thumbnail key is the photo path plus "t". The photo shows only if the member
                // has a path, loadedPhoto is true and this key is already in AQuery's cache.
                // Otherwise the placeholder layout stays visible.
                Bitmap cachedImage = viewHelper.getCachedImage(photoPath + "t");
                if (cachedImage == null) {
                    viewHelper.id(R.id.llProfilePhoto).visible();
                    viewHelper.id(R.id.ivPhoto).gone();
                }
                else {
                    viewHelper.id(R.id.ivPhoto).image(cachedImage).visible();
                    viewHelper.id(R.id.llProfilePhoto).gone();
                    viewHelper.id(R.id.pbLoading).gone();
                }
            }
            else {
                viewHelper.id(R.id.llProfilePhoto).visible();
                viewHelper.id(R.id.ivPhoto).gone();
                // The loading indicator is hidden when there is no photo at all. When a photo
                // exists but is not shown yet, the indicator is left unchanged.
                if (StringUtil.isEmpty(member.getPhoto())) {
                    viewHelper.id(R.id.pbLoading).gone();
                }
            }
        }
        return view;
    }

    /**
     * Posts code 1000 with the tapped MemberInfo and tab type.
     */
    public void onClickMemberInfo(View view) {
        ConfigEvent event = new ConfigEvent(1000);
        event.setObject((MemberInfo) view.getTag());
        event.setDoubleValue(tabType * 1.0);
        EventBus.getDefault().post(event);
    }

    /**
     * Posts code 1001 with the member id taken from the delete view's tag, which getView sets to
     * an Integer so the cast holds.
     */
    public void onClickDelete(View view) {
        ConfigEvent event = new ConfigEvent(1001);
        event.setIntValue((Integer) view.getTag());
        event.setDoubleValue(tabType * 1.0);
        EventBus.getDefault().post(event);
    }
}
