// Stand-in for the picture-selector library (com.luck.picture.lib): called when the user taps
// edit on an image; the editor's result goes back to the fragment's onActivityResult.
package com.luck.picture.lib.interfaces;

import android.app.Fragment;

import com.luck.picture.lib.entity.LocalMedia;

public interface OnMediaEditInterceptListener {
    void onStartMediaEdit(Fragment fragment, LocalMedia currentLocalMedia, int requestCode);
}
