package com.telderel.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.telderel.R;
import com.telderel.event.ActionEvent;
import com.telderel.global.BaseFragment;
import com.telderel.util.StringUtil;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GuidePageFragment extends BaseFragment {

    private static Activity hostActivity;
    private AQuery pageView;
    private String url;

    public static GuidePageFragment newInstance(Activity activity, String url) {
        hostActivity = activity;

        Bundle args = new Bundle();
        // The URL goes into the arguments so it survives fragment recreation.
        args.putString("ARG_URL", url);

        GuidePageFragment fragment = new GuidePageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        url = getArguments().getString("ARG_URL");
        logger.d("url: %s", url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        RelativeLayout v = (RelativeLayout)inflater.inflate(R.layout.guide_contents, container, false);

        // A null or empty URL returns the layout with no image loaded.
        if (!StringUtil.isEmpty(url)) {
            pageView = new AQuery(v);

            // A cached bitmap is shown at once. Otherwise the URL is downloaded, with
            // R.id.progress shown meanwhile.
            Bitmap bm = pageView.getCachedImage(url);
            if (bm == null) {
                pageView.id(R.id.ivGuide).progress(R.id.progress).image(url);

            } else {
                pageView.id(R.id.ivGuide).progress(R.id.progress).image(bm);
            }
        }

        return v;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ActionEvent.ConfigEvent event) {
    }

}
