/*
 * Checks that loadMaterialFile, given a relative resource path, downloads that file from a local
 * StubServer into the path CacheMgr gives for it. It also checks that the saved bytes equal the
 * server's copy. TestAppInject must be installed before SPUtils is used, and the server URL must
 * be stored before the load starts.
 */
package com.jalvetec.business.http

import com.jalvetec.framework.TestAppInject
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.stubserver.StubServer
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MaterialFileLoaderTest {

    /** A material given by its resource path is fetched from the resource host into the file cache, whole. */
    @Test
    fun downloadsAMaterialFileFromTheResourceHost() {
        TestAppInject.install()
        val server = StubServer.start()
        try {
            // develop_server_url is what the URL helpers read for the API and resource hosts, so
            // it points this download at the local server.
            SPUtils.putString("develop_server_url", server.url())
            val url = "res/img/banner.png"
            assertTrue(loadMaterialFile(url).blockingFirst())
            val out = File(CacheMgr.getFileLocalFilePath(url))
            // The stub.server.dir system property names the directory holding the server's files,
            // and the expected bytes are read there under the same relative path.
            val expected = Files.readAllBytes(Paths.get(System.getProperty("stub.server.dir"), "res/img/banner.png"))
            assertArrayEquals(expected, out.readBytes())
        } finally {
            server.stop()
        }
    }
}
