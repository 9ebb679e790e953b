/*
 * Shows a read-only profile for the member id held in the fragment arguments. newInstance stores
 * the id and onCreate reads it back. The first onResume calls loadData, which blanks the view and
 * asks MemberService for the details, with this fragment as the listener. The reply arrives in
 * onGetMemberDetails and goes to the same showDetails that did the blanking. Progress visibility
 * follows ProgressEvent posts aimed at this class, delivered on the main thread.
 */
package com.telderel.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.telderel.R;
import com.telderel.activity.MainActivity;
import com.telderel.api.MemberService;
import com.telderel.event.ProgressEvent;
import com.telderel.listener.MemberDetailsListener;
import com.telderel.domain.LastError;
import com.telderel.domain.MemberDetails;
import com.telderel.global.BaseFragment;
import com.telderel.session.LoginManager;
import com.telderel.util.StringUtil;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class ProfileFragment extends BaseFragment implements MemberDetailsListener {

    /**
     * Set after the first load so later resumes keep the shown data. Nothing in this class resets
     * it.
     */
    private boolean loaded = false;

    private int memberId;

    public static ProfileFragment newInstance(int memberId) {
        Bundle args = new Bundle();
        args.putInt("memberId", memberId);
        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is null unless the fragment was built through newInstance (or given
        // arguments some other way), so this line needs that path.
        memberId = getArguments().getInt("memberId");
        logger.d("memberId: %d", memberId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        // helper and statusView are not declared here; they are inherited from BaseFragment, and
        // showProgress and showDetails use them afterwards.
        helper = new AQuery(view);
        statusView = view.findViewById(R.id.status);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(!loaded){
            loadData();
            loaded = true;
        }
    }

    @Override
    public void onGetMemberDetails(MemberDetails memberDetails) {
        showDetails(memberDetails);
    }

    @Override
    public void onError(LastError lastError) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ProgressEvent event) {
        // Events are matched by simple class name, so another class with the same simple name
        // would also match.
        if(event.getTargetClass().getSimpleName().equals(getClass().getSimpleName())){
            showProgress(event.isVisible());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Below Honeycomb isAdded is not consulted; on newer versions the fragment must be
        // attached, and an activity must exist before any UI or finish call.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || isAdded()) && getActivity() != null) {
            if (9009 == requestCode) {
                if (Activity.RESULT_OK == resultCode) {
                    loadData();
                } else {
                    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || isAdded()) && getActivity() != null) {
                        try {
                            // Any exception from opening the join screen or finishing the activity
                            // is swallowed, so the user stays on this screen.
                            LoginManager.getInstance().showJoinActivity(context, MainActivity.class);
                            getActivity().finish();
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }
            }
        }
    }

    private void loadData(){
        // Clears every field first, so stale data is not shown while the request is in flight.
        showDetails(null);

        MemberService service = new MemberService();
        service.getMemberDetails(memberId, this);
    }

    private void showDetails(MemberDetails memberDetails){

        // The reply can arrive after the fragment is detached, so rendering is skipped then.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || isAdded()) && getActivity() != null) {

            helper.id(R.id.tvNickName).text(memberDetails == null ? "" : memberDetails.getNick());

            String[] genderValues = getResources().getStringArray(R.array.pref_gender);
            int index = memberDetails == null ? -1 : memberDetails.getGender();
            // An out-of-range value shows nothing, not a crash. For example, gender 1 with a
            // two-entry array shows the second entry, while -1 or 5 shows "".
            String selectedValue = index < 0 || index >= genderValues.length ? "" : genderValues[index];
            helper.id(R.id.tvGender).text(selectedValue);

            String[] interestValues = getResources().getStringArray(R.array.pref_sexual_interest);
            index = memberDetails == null ? -1 :memberDetails.getGenderFavorite();
            selectedValue = index < 0 || index >= interestValues.length ? "" : interestValues[index];
            helper.id(R.id.tvSexualInterest).text(selectedValue);

            String[] categoryValues = getResources().getStringArray(R.array.pref_interest);

            String interest = memberDetails == null ? "" : (memberDetails.getInterest() == null ? "" : memberDetails.getInterest());
            // Collapses doubled separators, for example "2,,5" becomes "2,5". Any empty tokens
            // that remain are skipped by the trim check below.
            interest = interest.replace(",,", ",");
            String tokens[] = memberDetails == null ? null : interest.split(",");
            String value = "";
            if(tokens != null && tokens.length > 0){
                int len = tokens.length;
                for(int i = 0; i < len; i++){
                    if(tokens[i].trim().length() > 0){
                        int value_index;
                        try {
                            // Tokens are parsed untrimmed, so " 3" fails here and is dropped, as
                            // are indexes outside the category array. For example, "1,x,9" with
                            // five categories keeps only index 1.
                            value_index = Integer.parseInt(tokens[i]);
                        } catch (NumberFormatException e) {
                            continue;
                        }
                        if(value_index < 0 || value_index >= categoryValues.length){
                            continue;
                        }
                        value += "," + categoryValues[value_index];
                    }
                }
                // Drops the leading comma that each append adds and widens the separators, for
                // example ",A,B" becomes "A, B".
                if(value.length() > 0){
                    value = value.substring(1);
                    value = value.replace(",", ", ");
                }
            }
            logger.d("selectedValue: %s", value);

            helper.id(R.id.tvInterest).text(value);
            // Keeps only the part before the first underscore, for example "en_US" becomes "en". A
            // null language, or one without an underscore, passes through unchanged.
            final String lang = memberDetails == null ? "" : (memberDetails.getLanguage() == null || !memberDetails.getLanguage().contains("_") ? memberDetails.getLanguage() : memberDetails.getLanguage().substring(0, memberDetails.getLanguage().indexOf("_")));
            helper.id(R.id.tvLanguage).text(lang);
            helper.id(R.id.tvRegion).text(memberDetails == null ? "" : memberDetails.getLocation());
            // The intro is rendered as HTML only when it is non-empty.
            helper.id(R.id.tvMemberIntro).text(memberDetails == null || StringUtil.isEmpty(memberDetails.getIntro()) ? "" : StringUtil.fromHtml(memberDetails.getIntro()));
        }
    }

}
