/*
 * Lets the signed-in member edit their own nickname, gender, birthday, interests and intro.
 * loadData binds the click handlers by method name and requests the current member's details.
 * onGetMemberDetails caches them in member, and each handler clones member, changes one field and
 * sends the clone with setMemberInfo. The save reply arrives in onResult. On success it replaces
 * member from the reply, stores it in LoginManager and preferences, posts
 * MemberDetailsChangedEvent and redraws; otherwise it shows a toast chosen by reason. The handlers
 * read member, so they rely on the first details reply having arrived.
 */
package com.telderel.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.telderel.R;
import com.telderel.activity.DateDialogActivity;
import com.telderel.activity.ItemListActivity;
import com.telderel.activity.MainActivity;
import com.telderel.api.MemberService;
import com.telderel.event.MemberDetailsChangedEvent;
import com.telderel.event.ProgressEvent;
import com.telderel.listener.MemberDetailsListener;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.LastError;
import com.telderel.domain.MemberDetails;
import com.telderel.domain.Result;
import com.telderel.global.BaseFragment;
import com.telderel.session.LoginManager;
import com.telderel.util.DateUtil;
import com.telderel.util.StringUtil;
import com.common.helpers.UiHelper;

import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ProfileSettingsFragment extends BaseFragment implements MemberDetailsListener, ResultCallback2 {

    private boolean loaded = false;

    private int memberId = 0;
    /**
     * The last server copy of the member's details. It stays null until onGetMemberDetails runs,
     * and the click handlers dereference it.
     */
    private MemberDetails member;

    public static ProfileSettingsFragment newInstance(int memberId) {
        Bundle args = new Bundle();
        args.putInt("memberId", memberId);
        ProfileSettingsFragment fragment = new ProfileSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        memberId = getArguments().getInt("memberId");
        logger.d("memberId: %d", memberId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile_settings, container, false);

        helper = new AQuery(view);
        statusView = view.findViewById(R.id.status);
        // Reset here so that a recreated view is filled again on the next resume.
        loaded = false;

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loads once per view; later resumes keep the shown data.
        if(!loaded){
            loadData();
            loaded = true;
        }
    }

    @Override
    public void onGetMemberDetails(MemberDetails memberDetails) {
        // Cached as the base that every edit clones.
        member = memberDetails;

        showDetails(memberDetails);
    }

    @Override
    public void onError(LastError lastError) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ProgressEvent event) {
        if(event.getTargetClass().getSimpleName().equals(getClass().getSimpleName())){
            showProgress(event.isVisible());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || isAdded()) && getActivity() != null) {
            if (9009 == requestCode) {
                if (Activity.RESULT_OK == resultCode) {
                    loadData();
                } else {
                    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || isAdded()) && getActivity() != null) {
                        try {
                            LoginManager.getInstance().showJoinActivity(context, MainActivity.class);
                            getActivity().finish();
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }
            }

            // Checked separately from the branch above, so it handles the result of the date
            // dialog started in onClickBirth.
            if (9001 == requestCode && resultCode == Activity.RESULT_OK) {
                String date;
                showProgress(true);
                // The extras are read with defaults. formatDate and the stored string both treat
                // month as one-based.
                int year = data.getIntExtra("year", 0);
                int month = data.getIntExtra("month", 1);
                int day = data.getIntExtra("day", 0);

                // The shown date uses the device's date format. The stored string is unpadded, for
                // example 1990, 3, 7 becomes "1990-3-7".
                date = formatDate(year, month, day);

                helper.id(R.id.tvBirth).text(date);

                // The clone is edited so that member keeps the server copy until onResult replaces
                // it.
                MemberDetails memberDetails = member.clone();
                memberDetails.setBirthday(String.format(Locale.getDefault(), "%d-%d-%d", year, month, day));

                MemberService service = new MemberService();
                service.setMemberInfo(memberDetails, this);
            }
        }
    }

    private void loadData(){
        showDetails(null);

        // Handlers are looked up by method name, so renaming those public methods breaks the
        // binding without a compile error.
        helper.id(R.id.btNick).clicked(this, "onClickNick");
        helper.id(R.id.tvMale).clicked(this, "onClickMale");
        helper.id(R.id.tvFemale).clicked(this, "onClickFemale");
        helper.id(R.id.btBirth).clicked(this, "onClickBirth");
        helper.id(R.id.btIntro).clicked(this, "onClickIntro");

        MemberService service = new MemberService();
        // The request is for the current member; memberId from the arguments is only logged in
        // this class.
        service.getMyInfo(this);

    }

    private void showDetails(MemberDetails memberDetails){

        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || isAdded()) && getActivity() != null) {

            helper.id(R.id.tvNickName).text(memberDetails == null ? "" : memberDetails.getNick());

            // With -1 neither switch is shown as on. Value 1 maps to the left switch and
            // genderValues[1], value 0 to the right switch and genderValues[0], so pref_gender
            // needs at least two entries.
            int gender = memberDetails == null ? -1 : memberDetails.getGender();

            String[] genderValues = getResources().getStringArray(R.array.pref_gender);
            helper.id(R.id.tvMale).background(gender == 1 ? R.drawable.bt_switch_left_on : R.drawable.bt_switch_left).textColor(getResources().getColor(gender == 1 ? R.color.bt_switch_on : R.color.bt_switch_off)).text(genderValues[1]);
            helper.id(R.id.tvFemale).background(gender == 0 ? R.drawable.bt_switch_right_on : R.drawable.bt_switch_right).textColor(getResources().getColor(gender == 0 ? R.color.bt_switch_on : R.color.bt_switch_off)).text(genderValues[0]);
            helper.id(R.id.tvBirth).text(memberDetails == null ? "" : memberDetails.getBirthday());

            String[] categoryValues = getResources().getStringArray(R.array.pref_interest);

            int len = categoryValues.length;
            // Every interest view is reset to inactive and rebound first, and the selected ones
            // are highlighted afterwards. Without this order, a deselected interest would stay
            // highlighted.
            for(int i = 0; i < len; i++){
                View v = getView().findViewWithTag("Interest" + Integer.toString(i));
                if(v != null){
                    helper.id(v).background(R.drawable.bt_category).textColor(getResources().getColor(R.color.bt_switch_off)).text(categoryValues[i]).clicked(this, "onClickInterest");
                }
            }

            if(memberDetails != null) {
                logger.d("interest: %s", memberDetails.getInterest());
                String interest = memberDetails.getInterest() == null ? "" : memberDetails.getInterest();
                interest = interest.replace(",,", ",");
                String tokens[] = interest.split(",");

                if(tokens.length > 0){
                    for(String token : tokens){
                        if(token.trim().length() > 0){
                            // Each non-blank token must be an integer. An index with no matching
                            // "InterestN" view is simply not highlighted.
                            int value_index = Integer.parseInt(token);
                            logger.d("index: %d", value_index);

                            View v = getView().findViewWithTag("Interest" + Integer.toString(value_index));
                            if(v != null){
                                helper.id(v).background(R.drawable.bt_category_active).textColor(getResources().getColor(R.color.bt_switch_on));
                            }
                        }
                    }
                }
            }

            // The intro is shown as plain text here, unlike the read-only profile.
            helper.id(R.id.tvMemberIntro).text(memberDetails == null ? "" : memberDetails.getIntro());
        }
    }

    public void onClickNick(View v) {
        final EditText input = new EditText(context);
        // Prefills the current nickname and puts the cursor at its end.
        input.setText(member.getNick());

        if(!StringUtil.isEmpty(member.getNick())){
            input.setSelection(member.getNick().length());
        }

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // Empty input sends nothing, so the dialog just closes.
                if(input.getText() != null && !StringUtil.isEmpty(input.getText().toString())){
                    showProgress(true);
                    MemberDetails memberDetails = member.clone();
                    memberDetails.setNick(input.getText().toString());

                    MemberService service = new MemberService();
                    service.setMemberInfo(memberDetails, ProfileSettingsFragment.this);
                }
            }
        };

        UiHelper.showCustomDialog(context, getString(R.string.mp_nickname), "", input, okListener, UiHelper.EMPTY_LISTENER, android.R.string.ok, android.R.string.cancel);
    }

    public void onClickMale(View v) {
        // A request is sent only when the gender actually changes. The clone is drawn at once,
        // before the server confirms.
        if(member.getGender() != 1){
            MemberDetails memberDetails = member.clone();

            showProgress(true);

            memberDetails.setGender(1);

            showDetails(memberDetails);

            MemberService service = new MemberService();
            service.setMemberInfo(memberDetails, this);
        }
    }

    public void onClickFemale(View v) {
        if(member.getGender() != 0){
            MemberDetails memberDetails = member.clone();

            showProgress(true);

            memberDetails.setGender(0);

            showDetails(memberDetails);

            MemberService service = new MemberService();
            service.setMemberInfo(memberDetails, this);
        }
    }

    /**
     * The defaults are the current month and day, twenty years back. A stored birthday that splits
     * into three parts overrides them.
     */
    public void onClickBirth(View v){

        Intent intent = new Intent(context, DateDialogActivity.class);

        Calendar c =  Calendar.getInstance();
        int year = c.get(Calendar.YEAR) - 20;

        if(year == 0) year = c.get(Calendar.YEAR);

        // one-based like the stored birthday month
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        String birth = member.getBirthday();
        if(!StringUtil.isEmpty(birth)){
            String[] tokens = birth.split("-");
            if(tokens.length == 3){
                year = Integer.parseInt(tokens[0]);
                month = Integer.parseInt(tokens[1]);
                day = Integer.parseInt(tokens[2]);
            }
        }

        intent.putExtra("year", year);
        // The dialog receives a zero-based month, for example a stored "1990-3-7" is sent as 1990,
        // 2, 7.
        intent.putExtra("month", month - 1);
        intent.putExtra("day", day);

        startActivityForResult(intent, 9001);
    }

    public void onClickInterest(View v){
        MemberDetails memberDetails = member.clone();

        logger.d("memberDetails.getInterest(): %s", memberDetails.getInterest());

        String tag = (String)v.getTag();
        logger.d("onClickInterest(v=%s)", tag);
        if(!StringUtil.isEmpty(tag)){
            showProgress(true);
            // The tag gives the index, for example "Interest3" gives 3.
            int index = Integer.parseInt(tag.replace("Interest", ""));
            // Toggles the index. Removing 3 from "1,3,5" builds ",1,5"; adding 2 to "1,5" gives
            // "1,5,2", and adding it to a null list gives ",2".
            if(this.isInterestSelected(index)){
                String interest = memberDetails.getInterest() == null ? "" : memberDetails.getInterest();
                interest = interest.replace(",,", ",");
                String tokens[] = interest.split(",");

                if(tokens.length > 0){
                    String newInterest = "";
                    for(String token : tokens){
                        if(Integer.parseInt(token) != index){
                            newInterest += "," + token;
                        }
                    }

                    memberDetails.setInterest(newInterest);
                }
            }else{
                memberDetails.setInterest(String.format(Locale.getDefault(), "%s,%d", memberDetails.getInterest() == null ? "" : memberDetails.getInterest(), index));
            }

            // Strips the leading comma that both branches can leave, so ",1,5" is stored as "1,5".
            String interest = memberDetails.getInterest();
            if(interest.length() > 0 && interest.charAt(0) == ',') interest = interest.substring(1);
            memberDetails.setInterest(interest);

            logger.d("memberDetails.getInterest(): %s", memberDetails.getInterest());

            showDetails(memberDetails);
            MemberService service = new MemberService();
            service.setMemberInfo(memberDetails, this);
        }
    }

    public void onClickIntro(View v) {
        final EditText input = new EditText(context);
        input.setText(member.getIntro());

        if(!StringUtil.isEmpty(member.getIntro())){
            input.setSelection(member.getIntro().length());
        }

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

            // Works like the nickname dialog, but also redraws with the new intro before the
            // server replies.
            public void onClick(DialogInterface dialog, int which) {

                if(input.getText() != null && !StringUtil.isEmpty(input.getText().toString())){
                    showProgress(true);
                    MemberDetails memberDetails = member.clone();
                    memberDetails.setIntro(input.getText().toString());
                    showDetails(memberDetails);

                    MemberService service = new MemberService();
                    service.setMemberInfo(memberDetails, ProfileSettingsFragment.this);
                }
            }
        };

        UiHelper.showCustomDialog(context, getString(R.string.mp_describe_yourself), "", input, okListener, UiHelper.EMPTY_LISTENER, android.R.string.ok, android.R.string.cancel);
    }

    @Override
    public void onResult(Result result) {
        try {
            if (result.success) {
                // extra carries the saved member. If it is null, the cached member stays as it was
                // and is redrawn.
                if(result.extra != null) {
                    member = MemberDetails.getInstance(result.extra);
                    LoginManager.instance.setMemberDetails(member);

                    // Nickname and photo are cached in preferences for use outside this screen.
                    preferences.edit().putString("member.nick", member.getNick()).putString("member.photo", member.getPhoto()).apply();

                    if("nsc.cuckoo".equals("com.telderel")){
                        if (member.getGender() > -1) {
                            preferences.edit().putInt("memberlist.sexualinterest", member.getGender() == 0 ? 1 : 0).apply();
                        }
                    }

                    EventBus.getDefault().post(new MemberDetailsChangedEvent(member));
                }

                showDetails(member);

                UiHelper.showToast(context, R.string.mp_saved, Toast.LENGTH_SHORT);
            } else if ("exists_nick".equals(result.reason)) {
                UiHelper.showToast(context, R.string.mp_error_exists_nick, Toast.LENGTH_LONG);
            }else if("restriction".equals(result.reason)){
                // {1} is replaced by extra and {2} by the converted longExtra with one decimal
                // place.
                String message = getString(R.string.blocked_restriction).replace("{1}", result.extra).replace("{2}", String.format(Locale.getDefault(), "%.1f", DateUtil.getDaysFromHours(result.longExtra)));
                UiHelper.showToast(context, message, Toast.LENGTH_LONG);
            }else if("blocked".equals(result.reason)){
                UiHelper.showToast(context, getString(R.string.blocked_word), Toast.LENGTH_LONG);
            }else if("no_item".equals(result.reason)){
                UiHelper.showToast(context, getString(R.string.mp_error_no_item_and_buy), Toast.LENGTH_LONG);
                // After the toast, the item list opens so the user can get the required item.
                startActivity(new Intent(context, ItemListActivity.class));
            } else {
                UiHelper.showToast(context, R.string.error_unknown, Toast.LENGTH_LONG);
            }
        } finally {
            // Runs for every outcome, including an exception in the handling above, so the
            // progress indicator never stays on.
            showProgress(false);
        }
    }

    private boolean isInterestSelected(int index){
        // Checks the saved member, not the clone being edited. Empty tokens are skipped, so "2,,7"
        // with index 7 gives true.
        String interest = member.getInterest() == null ? "" : member.getInterest();
        interest = interest.replace(",,", ",");
        String tokens[] = interest.split(",");

        if(tokens != null && tokens.length > 0){
            for(String token : tokens){
                if(!StringUtil.isEmpty(token)){
                    if(index == Integer.parseInt(token)){
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private String formatDate(int year, int month, int day) {
        String date;
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        // Expects a one-based month, so 1990, 3, 7 is set as March 7, 1990. The time of day comes
        // from the current instant and does not affect the date format.
        c.set(Calendar.MONTH, month - 1);
        c.set(Calendar.DAY_OF_MONTH, day);
        date = dateFormat.format(c.getTime());
        return date;
    }
}
