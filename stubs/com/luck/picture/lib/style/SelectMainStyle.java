// Stand-in for the picture-selector library (com.luck.picture.lib): records the main list's style.
package com.luck.picture.lib.style;

/**
 * Public fields here; the library reads them through getters.
 */
public class SelectMainStyle {
    public int statusBarColor;
    public int selectNormalTextColor;
    public int selectTextColor;
    public int mainListBackgroundColor;

    public void setStatusBarColor(int color) { statusBarColor = color; }
    public void setSelectNormalTextColor(int color) { selectNormalTextColor = color; }
    public void setSelectTextColor(int color) { selectTextColor = color; }
    public void setMainListBackgroundColor(int color) { mainListBackgroundColor = color; }
}
