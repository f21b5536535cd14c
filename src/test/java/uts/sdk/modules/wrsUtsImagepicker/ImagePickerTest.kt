/*
 * Tests the image picker with Robolectric. Each test writes small PNG pictures into the device's
 * Pictures folder, calls imagePickerByJs with options and collects the messages the picker sends
 * back. A pick counts as finished at its first message other than onSaveFileStart. An onPickFinish
 * message carries the picked files as a JSON string.
 */
package uts.sdk.modules.wrsUtsImagepicker

import android.app.Activity
import android.graphics.Bitmap
import android.os.Environment
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ImagePickerTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val messages = LinkedBlockingQueue<UTSJSONObject>()
    private val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
    /**
     * Counts the pictures written so far; each one moves lastModified a second past the one
     * before, so which picture is newest is known.
     */
    private var age = 0L

    @Before
    fun playHost() {
        UTSAndroid.appContext = RuntimeEnvironment.getApplication()
        UTSAndroid.uniActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        pictures.mkdirs()
    }

    // Each new picture is newer than the ones before it.
    private fun picture(name: String): File {
        val file = File(pictures, name)
        FileOutputStream(file).use { Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        file.setLastModified(1_700_000_000_000L + 1000 * age++)
        return file
    }

    private fun pick(vararg params: Pair<String, Any>): List<UTSJSONObject> {
        val options = UTSJSONObject()
        params.forEach { options[it.first] = it.second }
        imagePickerByJs(options, object : UTSCallback() {
            override fun invoke(vararg args: Any?) {
                messages.add(args[0] as UTSJSONObject)
            }
        })
        val received = ArrayList<UTSJSONObject>()
        // Loops past the onSaveFileStart messages sent for each file copied into savePath,
        // stopping at the first other message.
        do {
            // Throws a NullPointerException when no message arrives within 10 s.
            val message = messages.poll(10, TimeUnit.SECONDS)!!
            received.add(message)
        } while (message["opt"] == "onSaveFileStart")
        return received
    }

    private fun files(finish: UTSJSONObject): List<JSONObject> {
        assertEquals("onPickFinish", finish["opt"])
        // fileArray is a JSON string, parsed here into one object per file.
        return JSON.parseArray(finish["fileArray"] as String, JSONObject::class.java)
    }

    @Test
    fun galleryPickIsCopiedIntoSavePath() {
        picture("a.png")
        picture("b.png")
        picture("c.png")
        val savePath = folder.root.absolutePath
        val received = pick("savePath" to savePath, "maxCount" to 2)
        assertEquals(listOf("onSaveFileStart", "onSaveFileStart", "onPickFinish"), received.map { it["opt"] })
        val picked = files(received.last())
        // Newest first and limited to maxCount: c.png, then b.png, out of three pictures.
        assertEquals(listOf("$savePath/c.png", "$savePath/b.png"), picked.map { it["filePath"] })
        // 4 by 3 is the size of the bitmap that picture() writes.
        assertEquals(listOf(4, 3, "image/png"), listOf(picked[0]["width"], picked[0]["height"], picked[0]["mimeType"]))
        assertTrue(File("$savePath/c.png").exists())
    }

    @Test
    fun heicIsTurnedIntoJpg() {
        // The .heic file holds PNG data; only its name marks it as HEIC.
        picture("photo.heic")
        val savePath = folder.root.absolutePath
        val picked = files(pick("savePath" to savePath, "converHEIC" to true).last())
        assertEquals("$savePath/photo.jpg", picked[0]["filePath"])
        val jpg = File("$savePath/photo.jpg").readBytes()
        // A JPEG file begins with the bytes FF D8.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpg.take(2))
    }

    @Test
    fun cancelAndErrors() {
        // This test writes no picture, and a pick without options ends in onCancel.
        assertEquals("onCancel", pick()[0]["opt"])
        val wrongType = pick("openType" to "openFiles")[0]
        assertEquals(listOf("onError", "openType error"), listOf(wrongType["opt"], wrongType["msg"]))
        // Without an activity the picker answers with onError.
        UTSAndroid.uniActivity = null
        assertEquals("onError", pick()[0]["opt"])
    }

    @Test
    fun cameraTakesTheNewestAndSystemGalleryAll() {
        picture("a.png")
        picture("b.png")
        // The camera result is the newest picture, left in Pictures because no savePath is given.
        assertEquals(listOf(pictures.path + "/b.png"), files(pick("openType" to "openCamera").last()).map { it["filePath"] })
        assertEquals(2, files(pick("openType" to "openSystemGallery").last()).size)
    }

    @Test
    fun cropGivesEachImageACutPathInTheSandbox() {
        picture("a.png")
        picture("b.png")
        val picked = files(pick("allowCrop" to true).last())
        assertEquals(2, picked.size)
        for (item in picked) {
            val cut = File(item["cutPath"] as String)
            // Each cutPath lies directly in the picker's sandbox folder and has its source's
            // length.
            assertEquals(UTSImagePicker.sandboxPath, cut.parent + "/")
            assertEquals(File(item["path"] as String).length(), cut.length())
        }
    }

    @Test
    fun defaultSelectedBeforeBringsBackTheLastResult() {
        picture("a.png")
        // This result is what defaultSelectedBefore brings back later.
        pick("maxCount" to 1)
        picture("newer.png")
        val again = files(pick("maxCount" to 1, "defaultSelectedBefore" to true).last())
        // The earlier result returns although a newer picture exists; without the flag, the newest
        // picture is picked.
        assertEquals(listOf(pictures.path + "/a.png"), again.map { it["filePath"] })
        assertEquals(listOf(pictures.path + "/newer.png"), files(pick("maxCount" to 1).last()).map { it["filePath"] })
    }
}
