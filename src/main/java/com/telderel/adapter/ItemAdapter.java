/*
 * Fills list rows for Items with a name colored by item kind, the current count, the cube cost
 * with any discount, and an icon. getView points the shared viewHelper at the row before
 * bindItemIcon uses it. The names CHAT, T-TIME, AUTO-GREET, PUSH and PHOTO map to fixed colors and
 * drawables. Any other name gets a generic drawable, its name as text, and optionally a font icon
 * built from the item's icon string.
 */
package com.telderel.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.telderel.R;
import com.telderel.domain.Item;
import com.telderel.global.Application;
import com.telderel.util.BitmapUtil;
import com.telderel.util.StringUtil;

import java.util.ArrayList;

public class ItemAdapter extends ArrayAdapter<Item> {
    private int layoutResId;
    /**
     * getView points this at the current row, and bindItemIcon reads and writes row views through
     * it.
     */
    private AQuery viewHelper;

    public ItemAdapter(Context context, int resource, ArrayList<Item> items) {
        super(context, resource, items);
        this.layoutResId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout view;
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
            Item item = getItem(position);

            viewHelper = new AQuery(view);
            int color = itemColor(item);
            viewHelper.id(R.id.tvDisplayName).text(item.getDisplayName()).getTextView()
                    .setTextColor(color);
            viewHelper.id(R.id.tvItemCount).text(getContext().getResources().getString(R.string.item_current_count).replace("{1}", Integer.toString(item.getCount())));
            TextView tvCubeAmountOld = viewHelper
                    .id(R.id.tvCubeAmountOld)
                    .text(getContext().getResources().getString(R.string.item_cube_count).replace("{1}", Integer.toString(item.getCube())))
                    .getTextView();
            // With a discount, the full cost stays visible struck through above the reduced cost:
            // cube 10 with discount 3 shows 10 crossed out and 7. Without a discount the old cost
            // is hidden.
            if (item.getDiscount() > 0) {
                //Draw line through the text
                tvCubeAmountOld.setPaintFlags(tvCubeAmountOld.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                tvCubeAmountOld.setVisibility(View.VISIBLE);
            }
            else {
                tvCubeAmountOld.setVisibility(View.GONE);
            }

            // The payable amount is cube minus discount, so a zero discount makes it equal to the
            // full cube count.
            viewHelper.id(R.id.tvCubeAmount).text(getContext().getResources().getString(R.string.item_cube_count).replace("{1}", Integer.toString(item.getCube() - item.getDiscount())));
            bindItemIcon(item);
        }
        return view;
    }

    /**
     * A null item gets the CHAT color, and unknown names share the T-TIME color.
     */
    private int itemColor(Item item) {
        int color = Color.parseColor("#ff0b7e07");

        if (item != null) {
            if ("CHAT".equals(item.getItemName())) {
                color = Color.parseColor("#ff0b7e07");
            }
            else if ("T-TIME".equals(item.getItemName())) {
                color = Color.parseColor("#ffe64a19");
            }
            else if ("AUTO-GREET".equals(item.getItemName())) {
                color = Color.parseColor("#fffd0040");
            }
            else if ("PUSH".equals(item.getItemName())) {
                color = Color.parseColor("#ff8c64c2");
            }
            else if ("PHOTO".equals(item.getItemName())) {
                color = Color.parseColor("#ff0090e7");
            }
            else {
                color = Color.parseColor("#ffe64a19");
            }
        }
        return color;
    }

    private void bindItemIcon(Item item) {
        int resId = R.drawable.ic_item_chat;

        Application.getInstance().logger.d("setItemImage(%s)", new Object[]{item.getItemName()});
        Application.getInstance().logger.d("item.getIcon(0):%s", new Object[]{item.getIcon()});

        // Name text and font icon are cleared first so a recycled row keeps nothing from its
        // previous item. Only the fallback branch below fills them again.
        viewHelper.id(R.id.tvItemName).text("");
        viewHelper.id(R.id.ivItemIcon).gone();

        if (item != null) {
            if ("CHAT".equals(item.getItemName())) {
                resId = R.drawable.ic_item_chat;
            }
            else if ("T-TIME".equals(item.getItemName())) {
                resId = R.drawable.ic_item_ttime;
            }
            else if ("AUTO-GREET".equals(item.getItemName())) {
                resId = R.drawable.ic_item_hello;
            }
            else if ("PUSH".equals(item.getItemName())) {
                resId = R.drawable.ic_item_push;
            }
            else if ("PHOTO".equals(item.getItemName())) {
                resId = R.drawable.ic_item_photo;
            }
            else {
                resId = R.drawable.ic_item_blue;
                viewHelper.id(R.id.tvItemName).text(item.getItemName());

                if (!StringUtil.isEmpty(item.getIcon())) {
                    try {
                        String iconCode = escapeUnicode(item.getIcon());

                        // A plain ASCII icon value is a hex code point
                        if (!iconCode.contains("\\u")) {
                            String unichar = new String(Character.toChars(Integer.parseInt(iconCode, 16)));
                            item.setIcon(unichar);
                        }
                        viewHelper.id(R.id.ivItemIcon).image(
                                BitmapUtil.getFontIconDrawable(getContext(), item.getIcon())
                        ).visible();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The item drawable is set last, once resId matches the item kind.
        viewHelper.id(R.id.ivItem).image(resId);
    }

    private static String escapeUnicode(String input) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            int c = Character.codePointAt(input, i);
            int charCount = Character.charCount(c);
            if (charCount > 1) {
                i += charCount - 1;
                if (i >= input.length()) {
                    throw new IllegalArgumentException("truncated unexpectedly");
                }
            }

            if (c < 128) {
                b.appendCodePoint(c);
            } else {
                b.append(String.format("\\u%x", c));
            }
        }
        return b.toString();
    }
}
