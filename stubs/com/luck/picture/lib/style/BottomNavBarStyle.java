// Stand-in for the picture-selector library (com.luck.picture.lib): records the bottom bar's style.
package com.luck.picture.lib.style;

/**
 * Public fields here; the library keeps these private and reads them through getters.
 */
public class BottomNavBarStyle {
    public int bottomNarBarBackgroundColor;
    public int bottomPreviewSelectTextColor;
    public int bottomPreviewNormalTextColor;
    public boolean completeCountTips;
    public int bottomEditorTextColor;
    public int bottomOriginalTextColor;

    public void setBottomNarBarBackgroundColor(int color) { bottomNarBarBackgroundColor = color; }
    public void setBottomPreviewSelectTextColor(int color) { bottomPreviewSelectTextColor = color; }
    public void setBottomPreviewNormalTextColor(int color) { bottomPreviewNormalTextColor = color; }
    public void setCompleteCountTips(boolean tips) { completeCountTips = tips; }
    public void setBottomEditorTextColor(int color) { bottomEditorTextColor = color; }
    public void setBottomOriginalTextColor(int color) { bottomOriginalTextColor = color; }
}
