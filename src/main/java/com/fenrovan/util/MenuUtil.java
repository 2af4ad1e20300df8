/*
 * Recolors the text of every menu item by replacing each title with a SpannableString that carries
 * a ForegroundColorSpan over its full length, and it descends into submenus recursively.
 */
package com.fenrovan.util;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;

public class MenuUtil {

    public static void setMenuTextColor(Menu menu, int color) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            CharSequence title = menu.getItem(i).getTitle();
            String newTitle = title.toString();
            SpannableString newTitleS = new SpannableString(newTitle);
            newTitleS.setSpan(new ForegroundColorSpan(color), 0, newTitleS.length(), 0);
            item.setTitle(newTitleS);
            // The condensed title keeps the plain text without the color span.
            item.setTitleCondensed(newTitle);
            if (item.hasSubMenu()) {
                setMenuTextColor(item.getSubMenu(), color);
            }
        }
    }
}
