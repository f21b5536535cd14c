// Stand-in for the picture-selector library (com.luck.picture.lib): the stand-in screens draw
// nothing, so they ask nothing of the image engine.
package com.luck.picture.lib.engine;

public interface ImageEngine {
}
