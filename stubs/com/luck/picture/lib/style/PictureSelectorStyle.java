// Stand-in for the picture-selector library (com.luck.picture.lib): records the screen's style.
package com.luck.picture.lib.style;

/**
 * Public fields here; the library reads them through getters.
 */
public class PictureSelectorStyle {
    public TitleBarStyle titleBarStyle;
    public BottomNavBarStyle bottomBarStyle;
    public SelectMainStyle selectMainStyle;

    public void setTitleBarStyle(TitleBarStyle style) { titleBarStyle = style; }
    public void setBottomBarStyle(BottomNavBarStyle style) { bottomBarStyle = style; }
    public void setSelectMainStyle(SelectMainStyle style) { selectMainStyle = style; }
}
