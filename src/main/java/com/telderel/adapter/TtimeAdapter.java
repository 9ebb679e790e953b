/*
 * Shows a list of Ttime records as tappable RecyclerView cards. onCreateViewHolder inflates
 * list_ttime and the holder looks up its child views once. onBindViewHolder stores the record on
 * the holder, fills the views through build and sets a click listener that opens TtimeViewActivity
 * with the record as the "ttime" extra. The static context set by the constructor is what the
 * static holder uses for colors and font icons, so an adapter must be constructed before any
 * holder is built.
 */
package com.telderel.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.common.helpers.AppLogger;
import com.beardedhen.androidbootstrap.AwesomeTextView;
import com.shamanland.fonticon.FontIconDrawable;
import com.telderel.R;
import com.telderel.activity.TtimeViewActivity;
import com.telderel.domain.MemberDetails;
import com.telderel.domain.Ttime;
import com.telderel.global.Application;
import com.telderel.global.CategoryIcons;
import com.telderel.session.LoginManager;
import com.telderel.util.DateUtil;
import com.telderel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TtimeAdapter extends RecyclerView.Adapter<TtimeAdapter.TtimeViewHolder> {
    /**
     * Static so the static nested holder can read it; each new adapter overwrites it, so every
     * holder uses the context of the adapter constructed last.
     */
    private static Context context;
    private AppLogger logger;

    /**
     * The constructor keeps the caller's list itself rather than a copy, so later changes to that
     * list change what getItemCount and onBindViewHolder see.
     */
    private List<Ttime> ttimes;

    public TtimeAdapter(Context context, ArrayList<Ttime> ttimes) {
        this.context = context;
        this.ttimes = ttimes;
        logger = Application.getInstance().logger;
    }

    @Override
    public TtimeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_ttime, parent, false);
        return new TtimeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final TtimeViewHolder holder, int position) {
        // The record is kept on the holder because recycled holders are rebound to other
        // positions, and the click listener must open the record currently shown.
        holder.ttime = ttimes.get(position);
        holder.build(ttimes.get(position));

        // A new listener is set on every bind and replaces the previous one, so a holder never
        // keeps more than one.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Context context = v.getContext();
                Intent intent = new Intent(context, TtimeViewActivity.class);
                // putExtra only accepts this object if Ttime is Serializable or Parcelable, so the
                // detail screen receives its own deserialized instance.
                intent.putExtra("ttime", holder.ttime);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return ttimes.size();
    }

    public static class TtimeViewHolder extends RecyclerView.ViewHolder {
        public Ttime ttime;
        private final View rootView;

        private AQuery views;

        private CardView card;
        private LinearLayout parent;
        private TextView title, contents, time, count, place;
        private ImageView timeIcon, placeIcon, categoryIcon, guestsIcon, joiningIcon;
        private AwesomeTextView privateBadge;

        public TtimeViewHolder(View view) {
            super(view);
            rootView = view;
            views = new AQuery(view);

            // The cast requires the root element of list_ttime to be a CardView.
            card = (CardView) view;
            parent = (LinearLayout) view.findViewById(R.id.llParent);
            title = (TextView) view.findViewById(R.id.tvTitle);
            contents = (TextView) view.findViewById(R.id.tvContents);
            time = (TextView) view.findViewById(R.id.tvTime);
            timeIcon = (ImageView) view.findViewById(R.id.ivTime);
            count = (TextView) view.findViewById(R.id.tvCount);
            place = (TextView) view.findViewById(R.id.tvPlace);
            placeIcon = (ImageView) view.findViewById(R.id.ivPlace);
            categoryIcon = (ImageView) view.findViewById(R.id.ivCategory);
            guestsIcon = (ImageView) view.findViewById(R.id.ivGuests);
            joiningIcon = (ImageView) view.findViewById(R.id.ivJoining);
            privateBadge = (AwesomeTextView) view.findViewById(R.id.fatPrivate);
        }

        public void build(Ttime ttime) {
            title.setText(ttime.getTitle());
            String html = ttime.getDescription();
            if (!StringUtil.isEmpty(html)) {
                // "\n " is replaced first so a newline followed by a space turns into one break
                // with no leading space; "a\n b\nc" becomes "a<br>b<br>c".
                html = html.replace("\n ", "<br>").replace("\n", "<br>");
            }
            contents.setText(StringUtil.isEmpty(html) ? "" : StringUtil.fromHtml(html));

            time.setText(String.format("%s", DateUtil.getLocalDateTimeStringFromUtc(ttime.getTimeBegin())));
            timeIcon.setImageDrawable(iconDrawable(R.xml.ic_clock));
            place.setText(ttime.getPlace());
            placeIcon.setImageDrawable(iconDrawable(R.xml.ic_place));

            // A limit of zero or less means unlimited: 3 joined with limit 0 shows "3/∞", while
            // limit 10 shows "3/10".
            String infinite = ttime.getMemberAllowed() <= 0 ? "\u221e" : Integer.toString(ttime.getMemberAllowed());
            count.setText(String.format(Locale.getDefault(), "%d/%s", ttime.getMemberJoined(), infinite));

            categoryIcon.setImageResource(categoryIconRes(ttime.getCategory()));

            // INVISIBLE rather than GONE keeps the badge's space, so cards with and without it
            // line up the same.
            privateBadge.setVisibility(StringUtil.isEmpty(ttime.getSecret()) ? View.INVISIBLE : View.VISIBLE);

            guestsIcon.setImageDrawable(iconDrawable(R.xml.ic_user));

            MemberDetails member = LoginManager.getInstance().getMemberDetails();
            joiningIcon.setImageDrawable(iconDrawable(R.xml.ic_check));
            // The check mark needs an opened ttime, and then either the joining flag or the
            // logged-in member being the host; with no logged-in member only the joining flag
            // counts.
            joiningIcon.setVisibility(ttime.getOpened() == 1 && (ttime.getJoining() == 1
                    || (member != null && member.getMemberId() == ttime.getHost())) ? View.VISIBLE
                    : View.INVISIBLE);
            // Only a ttime that is opened and not canceled gets the normal background; a canceled
            // one or one not opened gets the closed color.
            card.setCardBackgroundColor(ContextCompat.getColor(context,
                    ttime.getState() != Ttime.TtimeState.CANCELED.getValue() && ttime.getOpened() == 1
                            ? R.color.windowBackground : R.color.ttime_closed));
        }

        private int categoryIconRes(int category) {
            // The category code indexes CategoryIcons.categoryIconIds directly. Codes outside the array fall
            // back to the "other" icon.
            return (category >= 0 && category < CategoryIcons.categoryIconIds.length)
                    ? CategoryIcons.categoryIconIds[category] : R.drawable.ic_category_other;
        }

        /**
         * Inflates the given XML font-icon definition using the shared static context, which an
         * adapter must already have set.
         */
        private Drawable iconDrawable(int resId) {
            return FontIconDrawable.inflate(context, resId);
        }
    }
}
