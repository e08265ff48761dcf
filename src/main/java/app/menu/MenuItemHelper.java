/*
 * Static forwarders that pass a content description or tooltip text straight to the menu item's _2
 * methods and return the MenuItem those methods give back, so calls can be chained.
 */
package app.menu;

import android.view.MenuItem;

import androidx.core.internal.view.SupportMenuItem;

/**
 * 包装 SupportMenuItem 方法为普通 static 调用。
 */
public abstract class MenuItemHelper {
    /** SupportMenuItem.setContentDescription_2() */
    public static MenuItem setContentDescription(SupportMenuItem menuItem, CharSequence contentDesc) {
        return menuItem.setContentDescription_2(contentDesc);
    }

    /** SupportMenuItem.setTooltipText_2() */
    public static MenuItem setTooltipText(SupportMenuItem menuItem, CharSequence tooltipText) {
        return menuItem.setTooltipText_2(tooltipText);
    }
}
