/*
 * Downloads, verifies and hands an Android APK update to the system installer for a Godot game,
 * driven by calls from Godot. beginUpdate fetches a signed manifest, checks it against the running
 * app and the caller's metadata, then downloads or reuses the APK and validates it; installUpdate
 * validates it again and opens either the unknown-sources settings screen or the package
 * installer. A single worker thread runs all the slow work, and the busy flag allows only one run
 * at a time. Godot follows progress by polling a JSON status string, and can cancel through a
 * shared flag and the live connection.
 */
package com.valmelia.update

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.UsedByGodot
import org.json.JSONObject

class KoiAppUpdater(godot: Godot) : GodotPlugin(godot) {
    override fun getPluginName() = "KoiAppUpdater"
    /**
     * Single thread, so a download and an install check never run at the same time; busy also
     * makes callers return false instead of queueing.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val busy = AtomicBoolean(false)
    private val cancelled = AtomicBoolean(false)
    /**
     * JSON read by pollUpdate. The idle value has only stage and message; every later value from
     * status also carries bytes and total.
     */
    @Volatile private var state = "{\"stage\":\"idle\",\"message\":\"\"}"
    /**
     * Holds the final APK and the manifest it was verified against. It is set only after
     * validateApk passes, and installUpdate needs it.
     */
    @Volatile private var ready: Pair<File, JSONObject>? = null
    /**
     * The request in flight, kept so cancelUpdate can disconnect it from another thread and
     * unblock a pending read.
     */
    @Volatile private var connection: HttpURLConnection? = null

    private fun status(stage: String, message: String, bytes: Long = 0, total: Long = 0) {
        state = JSONObject().put("stage", stage).put("message", message)
            .put("bytes", bytes).put("total", total).toString()
    }
    @UsedByGodot fun pollUpdate(): String = state
    /**
     * A blocked read ends with an exception once the connection is dropped; the catch in
     * beginUpdate then sees the flag and reports cancelled instead of error.
     */
    @UsedByGodot fun cancelUpdate() { cancelled.set(true); connection?.disconnect() }
    /**
     * Throws InterruptedException, which beginUpdate catches as a cancellation. Loops call it once
     * per chunk, so a cancel takes effect within one 64 KiB read.
     */
    private fun ensureActive() = if (cancelled.get()) throw InterruptedException() else Unit

    private fun root(): File = File(requireNotNull(activity).filesDir, "client-updates").also {
        check(it.isDirectory || it.mkdirs())
    }
    private fun installed(): PackageInfo {
        val owner = requireNotNull(activity)
        return owner.packageManager.getPackageInfo(owner.packageName,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES)
    }
    private fun version(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    private fun certs(info: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            info.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") info.signatures
        // Each signer is reduced to a string by UpdatePolicy.hash. If there are no signers the
        // result is an empty set, which cannot equal the one-element set required in beginUpdate.
        return signatures?.mapTo(mutableSetOf()) { UpdatePolicy.hash(it.toByteArray()) } ?: emptySet()
    }
    private fun fileHash(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use {
            val buffer = ByteArray(65536)
            while (true) {
                ensureActive()
                val read = it.read(buffer); if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Lowercase hex, two characters per byte, so 32 digest bytes give the 64-character form
        // that the manifest's sha256 must match.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
    private fun fetch(address: String, limit: Long, target: File? = null): ByteArray {
        require(UpdatePolicy.assetUrl(address))
        var url = URL(address)
        // Whole transfer must finish within 20 minutes
        val deadline = System.nanoTime() + 20L * 60_000_000_000L
        // Redirects are followed by hand so each hop can be checked by the policy
        for (attempt in 0..5) {
            ensureActive()
            val current = url.openConnection() as HttpURLConnection
            connection = current
            try {
                current.instanceFollowRedirects = false
                current.connectTimeout = 10000; current.readTimeout = 15000
                current.setRequestProperty("User-Agent", "KoiCardAndroidUpdater/1")
                val code = current.responseCode
                if (code in 300..399) {
                    // A relative Location is resolved against the current URL before the policy
                    // check.
                    url = URL(url, current.getHeaderField("Location") ?: error("Missing redirect"))
                    require(UpdatePolicy.redirectUrl(url.toString())); continue
                }
                check(code == HttpURLConnection.HTTP_OK)
                // An unknown length (-1) passes here, so the limit is also enforced while
                // streaming below.
                check(current.contentLengthLong <= limit)
                val buffer = ByteArrayOutputStream()
                // With no target, stream is null and the bytes go to the memory buffer. With a
                // target, they go to the file and the returned array is empty.
                target?.outputStream().use { stream ->
                    current.inputStream.use { input ->
                        val data = ByteArray(65536); var total = 0L
                        while (true) {
                            ensureActive(); check(System.nanoTime() < deadline)
                            val read = input.read(data); if (read < 0) break
                            total += read; check(total <= limit)
                            (stream ?: buffer).write(data, 0, read)
                            // Progress is reported only for file downloads, with limit as total.
                            // For the APK, limit is the exact expected size.
                            if (target != null) status("download", "正在下载更新…", total, limit)
                        }
                        // Flushes and syncs the file to disk before the caller validates and
                        // renames it.
                        stream?.flush(); stream?.fd?.sync()
                    }
                }
                return buffer.toByteArray()
            } finally { current.disconnect(); connection = null }
        }
        error("Redirect limit")
    }
    private fun validateApk(file: File, release: JSONObject) {
        // Size is checked first, so a wrong-length file never gets hashed.
        check(file.length() == release.getLong("size") && fileHash(file) == release.getString("sha256"))
        val owner = requireNotNull(activity); val current = installed()
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val archive = checkNotNull(owner.packageManager.getPackageArchiveInfo(file.path, flag)) { "Invalid APK" }
        // The archive's own package name and version code must equal the manifest's, not just the
        // values passed to the policy check.
        check(archive.packageName == release.getString("package_name") && version(archive) == release.getLong("client_build"))
        check(UpdatePolicy.compatible(archive.packageName, owner.packageName, version(archive), version(current),
            release.getString("certificate_sha256"), certs(archive), certs(current)))
    }

    @UsedByGodot fun beginUpdate(metadataText: String): Boolean {
        // Returns false at once if a download or install check is already running; otherwise the
        // result arrives only through pollUpdate.
        if (!busy.compareAndSet(false, true)) return false
        cancelled.set(false); ready = null; status("checking", "正在验证更新清单…")
        worker.execute {
            try {
                val metadata = JSONObject(metadataText)
                // The manifest envelope is read into memory with a 64 KiB cap.
                val envelope = JSONObject(String(fetch(metadata.getString("package_manifest_url"), 65536)))
                check(envelope.getString("key_id") == UpdateTrust.KEY_ID)
                val payload = Base64.getDecoder().decode(envelope.getString("payload"))
                val signature = Base64.getDecoder().decode(envelope.getString("signature"))
                // Signed payload is checked against the embedded RSA public key (modulus, exponent)
                check(UpdatePolicy.verify(payload, signature, UpdateTrust.MODULUS, UpdateTrust.EXPONENT))
                val manifest = JSONObject(String(payload))
                // The sequence must equal the caller's metadata and fall in 1..999,999,999. For
                // example, 0 or 1,000,000,000 fails.
                check(manifest.getInt("manifest_schema") == 1 && manifest.getString("platform") == "android" &&
                    manifest.getString("channel") == "stable" && manifest.getLong("release_sequence") == metadata.getLong("release_sequence") &&
                    manifest.getLong("release_sequence") in 1L until 1_000_000_000L)
                check(manifest.getLong("client_build") == metadata.getLong("client_build") &&
                    manifest.getString("client_version") == metadata.getString("client_version") &&
                    manifest.getLong("size") in 1..UpdatePolicy.MAX_APK &&
                    manifest.getInt("updater_min") == 1 && manifest.getString("sha256").matches(Regex("[a-f0-9]{64}")))
                val current = installed()
                check(manifest.getString("package_name") == requireNotNull(activity).packageName &&
                    manifest.getLong("client_build") > version(current) &&
                    certs(current) == setOf(manifest.getString("certificate_sha256")))
                val dir = root(); val apk = File(dir, "${manifest.getString("sha256")}.apk")
                // Reuse an already downloaded package if it is intact
                if (!apk.isFile || apk.length() != manifest.getLong("size") ||
                    fileHash(apk) != manifest.getString("sha256")) {
                    // Needs the APK size plus a 64 MiB margin. A 100 MiB package needs more than
                    // 164 MiB free.
                    check(dir.usableSpace > manifest.getLong("size") + 64L * 1024 * 1024)
                    // The download goes to a .part file, so a partial download never takes the
                    // final name that the reuse check looks for.
                    val part = File(dir, "${apk.name}.part")
                    fetch(manifest.getString("package_url"), manifest.getLong("size"), part)
                    status("verify", "正在核验安装包…"); validateApk(part, manifest)
                    // Any stale file with the final name is removed first, and a failed delete or
                    // rename stops the update.
                    check(!apk.exists() || apk.delete()); check(part.renameTo(apk))
                }
                // Validates again whether the file was just downloaded or reused.
                validateApk(apk, manifest); ready = apk to manifest
                status("ready", "更新已下载，请点击安装。取消安装不会影响当前游戏。")
            } catch (e: InterruptedException) { status("cancelled", "已取消下载，可稍后重试。")
            } catch (e: Exception) { status(if (cancelled.get()) "cancelled" else "error",
                if (cancelled.get()) "已取消下载，可稍后重试。" else "更新未完成，请检查网络、空间及安装包签名后重试。") }
            finally { busy.set(false) }
        }
        return true
    }
    @UsedByGodot fun installUpdate(): Boolean {
        val update = ready ?: return false
        if (!busy.compareAndSet(false, true)) return false
        cancelled.set(false); status("verify", "正在核验安装包…")
        // Checks the stored file again before installing, because it may have changed since
        // beginUpdate.
        worker.execute { try { validateApk(update.first, update.second)
            val owner: Activity = requireNotNull(activity)
            // busy stays set across the switch to the UI thread. It is released in that block's
            // finally, or in the outer catch if validation fails.
            owner.runOnUiThread { try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !owner.packageManager.canRequestPackageInstalls()) {
                    status("permission", "请允许本应用安装更新，返回后再次点击安装。")
                    // ready is kept, so after the user grants permission a second installUpdate
                    // call goes straight to the installer.
                    owner.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + owner.packageName)))
                } else {
                    // The file is shared through a FileProvider whose authority is the package
                    // name plus ".updates", with read permission granted to the installer.
                    val uri = FileProvider.getUriForFile(owner, owner.packageName + ".updates", update.first)
                    owner.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                    status("install_opened", "请在系统窗口确认安装；若已取消，可再次点击安装。")
                }
            } catch (e: Exception) { status("error", "无法打开系统安装窗口，请稍后重试。") }
            finally { busy.set(false) } }
        } catch (e: Exception) { status("error", "安装包校验未通过，请重新下载。 "); ready = null; busy.set(false) } }
        return true
    }
}
