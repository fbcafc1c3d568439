/*
 * Tests the updater plugin under Robolectric, with each test getting a fresh plugin from
 * startPlugin through Godot's registry. Most tests drive it through beginUpdate, cancelUpdate and
 * installUpdate and read the JSON status from pollUpdate, whose "stage" field carries the outcome.
 * The last test checks that the FileProvider exposes only the client-updates folder.
 */
package com.valmelia.update

import androidx.core.content.FileProvider
import java.io.File
import org.godotengine.godot.plugin.GodotPlugin
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KoiAppUpdaterTest {
    /**
     * The URL the policy accepts; outsidePolicy changes only the owner, so its check must end in
     * an error.
     */
    private val release = "https://github.com/sample-dev/card-releases/releases/download/v2/manifest.json"
    private val outsidePolicy = "https://github.com/other/repo/releases/download/v2/manifest.json"
    /**
     * Builds the JSON that beginUpdate takes; only the manifest URL varies between tests.
     */
    private fun metadata(url: String) = JSONObject().put("package_manifest_url", url)
        .put("release_sequence", 2).put("client_build", 2).put("client_version", "1.1.0").toString()

    @Test fun loadsFromManifest() {
        val activity = gameActivity()
        val updater = startPlugin(activity)
        assertEquals("KoiAppUpdater", updater.pluginName)
        // getActivity is read by reflection to check that the plugin is bound to the activity the
        // host passed in.
        assertSame(activity, GodotPlugin::class.java.getDeclaredMethod("getActivity").apply { isAccessible = true }.invoke(updater))
    }

    @Test fun checkFailsOutsidePolicyAndMayStartAgain() {
        val updater = startPlugin()
        assertEquals("idle", JSONObject(updater.pollUpdate()).getString("stage"))
        // beginUpdate still returns true for a URL that will fail; the failure only shows up later
        // as the "error" stage.
        assertTrue(updater.beginUpdate(metadata(outsidePolicy)))
        assertEquals("error", awaitStage(updater, "checking"))
        assertTrue(JSONObject(updater.pollUpdate()).getString("message").isNotEmpty())
        // After an error, a new job is accepted again.
        assertTrue(updater.beginUpdate(metadata(outsidePolicy)))
    }

    @Test fun cancelEndsTheJob() {
        val updater = startPlugin()
        assertTrue(updater.beginUpdate(metadata(release)))
        // Cancelled straight after starting, so the stage goes from "checking" to "cancelled"
        // without reaching later stages.
        updater.cancelUpdate()
        assertEquals("cancelled", awaitStage(updater, "checking"))
    }

    @Test fun installNeedsAReadyUpdate() {
        val updater = startPlugin()
        val before = updater.pollUpdate()
        // With no ready update, install returns false and leaves the status string unchanged.
        assertFalse(updater.installUpdate())
        assertEquals(before, updater.pollUpdate())
    }

    @Test fun providerSharesOnlyClientUpdates() {
        val activity = gameActivity()
        val apk = File(activity.filesDir, "client-updates/a.apk").apply { parentFile!!.mkdirs(); writeText("apk") }
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".updates", apk)
        assertEquals("content://com.syvora.game.updates", "${uri.scheme}://${uri.authority}")
        assertEquals("apk", activity.contentResolver.openInputStream(uri)!!.reader().readText())
        // A file in the root of filesDir has no content URI, so only the client-updates subfolder
        // is shared.
        assertThrows(IllegalArgumentException::class.java) {
            FileProvider.getUriForFile(activity, activity.packageName + ".updates", File(activity.filesDir, "a.apk"))
        }
    }
}
