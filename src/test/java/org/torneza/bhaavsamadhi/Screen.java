/*
 * Static helpers that click views and then let pending main-thread work run through
 * StartApp.runUntil, so each test step sees a settled screen before it asserts. nav and shown look
 * up fragments in the navigation host, and tab and selectedTab act on a TabLayout found by id. row
 * forces a RecyclerView layout at a fixed size so that rows off screen still get view holders, and
 * texts builds on row to read one text from every row.
 */
package org.torneza.bhaavsamadhi;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import host.StartApp;

/** Small steps a person takes on the screen, for the tests. */
final class Screen {
    private Screen() {
    }

    /** Taps a bottom navigation item and waits until its fragment shows. */
    static Fragment nav(MainActivity main, int itemId, String tag) {
        main.findViewById(itemId).performClick();
        // Waits on the tag but returns whatever fragment now sits in nav_host_fragment, which is
        // the tagged one only if it was placed in that container.
        StartApp.runUntil(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return shown(main);
    }

    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    /**
     * Clicks the tab's own view so selection goes through the same listener path as a tap;
     * getTabAt returns null for a position past the last tab, and this line would then throw.
     */
    static void tab(View root, int tabsId, int position) {
        ((TabLayout) root.findViewById(tabsId)).getTabAt(position).view.performClick();
    }

    static int selectedTab(View root, int tabsId) {
        return ((TabLayout) root.findViewById(tabsId)).getSelectedTabPosition();
    }

    /** The row at a position, once the list has laid it out. */
    static View row(View root, int listId, int position) {
        RecyclerView list = root.findViewById(listId);
        StartApp.runUntil(() -> {
            // Measuring at exactly 1080 by 4000 pixels and laying out again on each pass gives the
            // list room for many rows, so positions that fit in that height get bound without
            // scrolling.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        // A new row sets its menu listener in a posted task.
        StartApp.runUntil(() -> true);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The texts of one view in every row of a list. */
    static List<String> texts(View root, int listId, int textId) {
        RecyclerView list = root.findViewById(listId);
        List<String> texts = new ArrayList<>();
        // The count comes from the adapter, not from the laid-out children, so every item is
        // visited; each row call lays the list out again.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) row(root, listId, i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        // The always-true condition only lets queued main-thread work, such as a popup or dialog
        // posted by the click, run before the caller goes on.
        StartApp.runUntil(() -> true);
    }

    /**
     * Sends both the down and the up event of the back key, as a real key press does, and then
     * lets the resulting fragment change settle.
     */
    static void back(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        StartApp.runUntil(() -> true);
    }
}
