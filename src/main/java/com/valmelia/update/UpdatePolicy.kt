/*
 * Checks each step of an update before it is trusted. assetUrl and redirectUrl limit where a
 * download may start and which hosts it may be sent on to. verify checks an RSA signature, with
 * the key given as Base64 modulus and exponent. compatible decides whether the downloaded package
 * may replace the installed one.
 */
package com.valmelia.update

import java.math.BigInteger
import java.net.URI
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.util.Base64

object UpdatePolicy {
    const val REPOSITORY = "sample-dev/card-releases"
    /**
     * 512 MiB, which is 536,870,912 bytes.
     */
    const val MAX_APK = 512L * 1024 * 1024
    /**
     * Anchored at both ends, so a URL matches only if it has exactly one tag segment and one file
     * segment, and neither segment can hold a slash, query or fragment.
     */
    private val releaseUrl = Regex("^https://github\\.com/$REPOSITORY/releases/download/[A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+$")

    fun assetUrl(value: String) = releaseUrl.matches(value)

    /**
     * A string that URI cannot parse throws, and the catch turns that into false. Port -1 means no
     * port was written, and the host must match exactly, so a subdomain or a different letter case
     * is rejected.
     */
    fun redirectUrl(value: String): Boolean = try {
        val url = URI(value)
        url.scheme == "https" &&
            listOf(-1, 443).contains(url.port) &&
            url.userInfo == null &&
            url.host in setOf(
                "github.com",
                "release-assets.githubusercontent.com",
                "objects.githubusercontent.com",
            )
    } catch (_: Exception) {
        false
    }

    /**
     * Gives 64 lowercase hex characters, and each byte, negative ones too, becomes exactly two
     * digits.
     */
    fun hash(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") { "%02x".format(it) }

    /**
     * Any failure, such as bad Base64, an invalid key or a malformed signature, yields false and
     * never throws.
     */
    fun verify(raw: ByteArray, signature: ByteArray, modulus: String, exponent: String): Boolean =
        try {
            val decoder = Base64.getDecoder()
            // The sign argument 1 makes each decoded array a positive big-endian number, even when
            // its top bit is set.
            val key: PublicKey = KeyFactory.getInstance("RSA").generatePublic(
                RSAPublicKeySpec(
                    BigInteger(1, decoder.decode(modulus)),
                    BigInteger(1, decoder.decode(exponent)),
                ),
            )
            Signature.getInstance("SHA256withRSA").run {
                initVerify(key)
                update(raw)
                verify(signature)
            }
        } catch (_: Exception) {
            false
        }

    /**
     * Every condition must hold. For example, installed build 41 and target 42 pass, while target
     * 41 is not newer and fails. The target's certificates must equal the installed set, and that
     * set must be just the expected one.
     */
    fun compatible(
        expectedPackage: String,
        installedPackage: String,
        targetBuild: Long,
        installedBuild: Long,
        expectedCert: String,
        targetCerts: Set<String>,
        installedCerts: Set<String>,
    ) = expectedPackage == installedPackage &&
        targetBuild > installedBuild &&
        targetBuild <= 999_999_999L &&
        installedCerts.isNotEmpty() &&
        targetCerts == installedCerts &&
        targetCerts == setOf(expectedCert)
}
