package com.valmelia.update

import android.app.Activity
import android.os.Looper
import java.io.File
import org.godotengine.godot.Godot
import org.godotengine.godot.GodotHost
import org.godotengine.godot.plugin.GodotPluginRegistry
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The game's activity, which hosts Godot. */
fun gameActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/**
 * Does the host's part, as Godot does it in the game: Godot's own registry creates the plugin
 * from the manifest's meta-data. Godot keeps one registry per process, so it is cleared first.
 */
fun startPlugin(activity: Activity = gameActivity()): KoiAppUpdater {
    GodotPluginRegistry::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    val godot = Godot(activity)
    godot.onCreate(object : GodotHost {
        override fun getActivity() = activity
        override fun getGodot() = godot
    })
    return GodotPluginRegistry.getPluginRegistry().getPlugin("KoiAppUpdater") as KoiAppUpdater
}

/** Waits, idling the main looper, until the status leaves the given stages; prints each new one when asked. */
fun awaitStage(updater: KoiAppUpdater, vararg passing: String, print: Boolean = false): String {
    var last = ""
    while (true) {
        val now = updater.pollUpdate()
        if (now != last && print) println(now)
        last = now
        val stage = JSONObject(now).getString("stage")
        if (stage !in passing) return stage
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}

/** The start, as the game's script drives the plugin: mvn test -Dtest=UpdateExample -Dmetadata=<file> (see README). */
@RunWith(RobolectricTestRunner::class)
class UpdateExample {
    @Test fun run() {
        val updater = startPlugin()
        println("beginUpdate: " + updater.beginUpdate(File(System.getProperty("metadata")).readText()))
        if (awaitStage(updater, "checking", "download", "verify", print = true) == "ready") {
            println("installUpdate: " + updater.installUpdate())
            awaitStage(updater, "verify", print = true)
        }
    }
}
