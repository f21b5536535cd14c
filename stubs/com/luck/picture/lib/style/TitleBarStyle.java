// Stand-in for the picture-selector library (com.luck.picture.lib): records the title bar's style.
package com.luck.picture.lib.style;

/**
 * Public fields here; the library reads them through getters.
 */
public class TitleBarStyle {
    public int titleBackgroundColor;
    public int titleTextColor;
    public int titleCancelTextColor;
    public boolean displayTitleBarLine;

    public void setTitleBackgroundColor(int color) { titleBackgroundColor = color; }
    public void setTitleTextColor(int color) { titleTextColor = color; }
    public void setTitleCancelTextColor(int color) { titleCancelTextColor = color; }
    public void setDisplayTitleBarLine(boolean display) { displayTitleBarLine = display; }
}
