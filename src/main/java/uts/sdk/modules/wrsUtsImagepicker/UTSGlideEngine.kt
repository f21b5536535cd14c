package uts.sdk.modules.wrsUtsImagepicker

import com.luck.picture.lib.engine.ImageEngine

/**
 * 图片加载引擎, handed to the gallery.
 */
open class UTSGlideEngine : ImageEngine
