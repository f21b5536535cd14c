// Stand-in for the picture-selector library (com.luck.picture.lib). chooseMode: 0 all, 1 images,
// 2 videos, 3 audio.
package com.luck.picture.lib.config;

public final class SelectMimeType {
    public static int ofAll() {
        return 0;
    }
}
