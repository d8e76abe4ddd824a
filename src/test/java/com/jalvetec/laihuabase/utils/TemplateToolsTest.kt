/*
 * Checks TemplateTools.downloadFiles against the stub server. A template JSON is read from the
 * server's file folder (the stub.server.dir system property) and parsed with SpriteConverter
 * handling Sprite entries. After the download, each named file must equal the served file byte for
 * byte. Images are expected at CacheMgr's file path and audio at its audio path.
 */
package com.jalvetec.laihuabase.utils

import com.google.gson.GsonBuilder
import com.jalvetec.framework.TestAppInject
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.SpriteConverter
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.stubserver.StubServer
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TemplateToolsTest {

    /** The relative file urls a template names are made absolute on the resource host and fetched into the caches. */
    @Test
    fun downloadsEveryFileTheTemplateNames() {
        TestAppInject.install()
        val server = StubServer.start()
        try {
            // Set before downloading, so the template's relative urls resolve against this server.
            SPUtils.putString("develop_server_url", server.url())
            val dir = System.getProperty("stub.server.dir")
            val json = File(dir, "res/template/t-v1.json").readText()
            val model = GsonBuilder().registerTypeAdapter(Sprite::class.java, SpriteConverter()).create()
                .fromJson(json, TemplateModel::class.java)
            TemplateTools.downloadFiles(model)
            // The url doubles as the assertion message, so a failure names the file.
            fun fetched(url: String, cachePath: String) =
                assertArrayEquals(url, File(dir, url).readBytes(), File(cachePath).readBytes())
            fetched("res/img/bg_sky.png", CacheMgr.getFileLocalFilePath("res/img/bg_sky.png"))
            fetched("res/img/prop_star.png", CacheMgr.getFileLocalFilePath("res/img/prop_star.png"))
            fetched("res/audio/tune_a.mp3", CacheMgr.getAudioFilePath("res/audio/tune_a.mp3"))
        } finally {
            // In finally, so the server is stopped even when an assertion fails.
            server.stop()
        }
    }
}
