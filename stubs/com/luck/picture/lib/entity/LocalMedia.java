// Stand-in for the picture-selector library (com.luck.picture.lib): one picked file.
package com.luck.picture.lib.entity;

/**
 * Public fields here; the library keeps them private behind getters and setters.
 */
public class LocalMedia {
    public long id;
    public String path;
    public String realPath;
    public String originalPath;
    public String compressPath;
    public String cutPath;
    public String watermarkPath;
    public String videoThumbnailPath;
    public String sandboxPath;
    public long duration;
    public String mimeType;
    public int width;
    public int height;
    public long size;
    public boolean isOriginal;
    public long dateAddedTime;

    public long getDateAddedTime() {
        return dateAddedTime;
    }
}
