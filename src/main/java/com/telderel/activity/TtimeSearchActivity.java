/*
 * Presents a top-anchored search panel that returns either a typed keyword or a chosen interest
 * category to the caller through setResult, then closes. setupCategoryButtons sets RESULT_CANCELED
 * as the default and fills the tagged category buttons. onCreateOptionsMenu builds a search action
 * that starts expanded and whose editor submits the keyword. Releasing a touch below the main form
 * closes the screen, so the caller sees RESULT_CANCELED unless a keyword or category was picked
 * first.
 */
package com.telderel.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.shamanland.fonticon.FontIconDrawable;
import com.telderel.R;
import com.telderel.global.ActionBarBaseActivity;
import com.telderel.util.StringUtil;

public class TtimeSearchActivity extends ActionBarBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_search_ttime);
        setupCategoryButtons();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return true;
    }

    /**
     * Adds a collapsible EditText action view and expands it at once, so typing can start without
     * tapping the icon. Expanding clears the text and shows the keyboard. Collapsing hides the
     * keyboard and restores the home and up affordances.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuItem item = menu.add("Search");
        item.setIcon(FontIconDrawable.inflate(this, R.xml.ic_search))
                .setActionView(R.layout.collapsible_edittext_ttime_search);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        final EditText searchView = (EditText) item.getActionView();
        searchView.setTextColor(ContextCompat.getColor(activityContext, android.R.color.white));
        searchView.setMaxLines(1);
        searchView.setSingleLine(true);
        // set action expand listener on search menu
        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // clear up the search text
                searchView.setText("");
                // Posted so that focus and the soft keyboard are requested after the expansion has
                // been handled, not during the listener call.
                searchView.post(new Runnable() {
                    @Override
                    public void run() {
                        searchView.requestFocus();
                        ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(searchView, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                searchView.post(new Runnable() {
                    @Override
                    public void run() {
                        ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setDisplayShowHomeEnabled(true);
                            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        }
                    }
                });
                return true;
            }
        });
        // search keyword action
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // keyEvent is null when an IME action button fires, so any editor action without a
                // key event also counts as submit, as does Enter. An empty keyword leaves the
                // screen open, though the action view still collapses.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || keyEvent == null || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    logger.d("search------");
                    submitKeyword(textView.getText().toString());
                    item.collapseActionView();
                    return true;
                }
                return false;
            }
        });
        item.expandActionView();
        searchView.requestFocus();
        return true;
    }

    /**
     * On ACTION_UP the touch y is shifted by the content view's top and compared with the main
     * form's height; x is ignored. Example: with offset 80 and form height 400, a release at y 500
     * gives 420 > 400 and closes the screen, while y 450 gives 370 and the screen stays. The event
     * is still dispatched normally after finish().
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean result;
        if (event.getAction() != MotionEvent.ACTION_UP) result = super.dispatchTouchEvent(event);
        else {
            Rect dialogBounds = new Rect();
            View mainForm = query.id(R.id.mainForm).getView();
            mainForm.getHitRect(dialogBounds);

            boolean clickedOutside = false;
            int y = (int)event.getY() - getContentTopOffset();
            logger.d("y: %d, dialogBounds.height(): %d", y, dialogBounds.height());
            if (y > dialogBounds.height()) clickedOutside = true;

            if (clickedOutside) finish();

            result = super.dispatchTouchEvent(event);
        }
        return result;
    }

    /**
     * Returns the content view's top relative to its parent; dispatchTouchEvent subtracts it from
     * the touch y before comparing with the form height.
     */
    private int getContentTopOffset() {
        Rect rect = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        return window.findViewById(android.R.id.content).getTop();
    }

    /**
     * The cancel default is set first, so backing out or an outside touch yields RESULT_CANCELED;
     * the window is anchored to the top. Each pref_interest label i goes on the view tagged
     * "Interest"+i, and tags without a view are skipped. onClickCategory is bound by name, so it
     * must stay public and take a View.
     */
    private void setupCategoryButtons() {
        setResult(RESULT_CANCELED);
        getWindow().getAttributes().gravity = Gravity.TOP;

        View llCategory = findViewById(R.id.category);
        String[] interests = getResources().getStringArray(R.array.pref_interest);
        int i = 0;
        for (String interest : interests) {
            View category = llCategory.findViewWithTag("Interest" + Integer.toString(i));
            if (category != null) {
                query.id(category).background(R.drawable.bt_category).textColor(getResources().getColor(R.color.bt_switch_off)).text(interest).clicked(this, "onClickCategory");
            }
            i++;
        }
    }

    /**
     * The category number comes from the button's hint, not its position or tag, so every category
     * button's hint must hold an integer; for example, hint "3" returns category 3 with RESULT_OK.
     */
    public void onClickCategory(View view) {
        int category = Integer.parseInt(((TextView)view).getHint().toString());
        Intent intent = new Intent();
        intent.putExtra("category", category);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Keywords that StringUtil.isEmpty rejects are ignored, leaving the screen and its cancel
     * default in place.
     */
    private void submitKeyword(String keyword) {
        if (!StringUtil.isEmpty(keyword)) {
            logger.d("keyword: %s", keyword);
            Intent intent = new Intent();
            intent.putExtra("keyword", keyword);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
