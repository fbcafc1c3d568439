/*
 * Unit tests for UpdatePolicy's checks, run on plain JUnit without Robolectric. They cover
 * release-asset and redirect URL shapes, SHA-256 hex hashing, RSA signature checks from a Base64
 * modulus and exponent, and whether a target package may replace the installed one. Each test
 * pairs an accepted input with variants that change one part and must be rejected.
 */
package com.valmelia.update

import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdatePolicyTest {
    @Test fun assetUrlTakesOnlyOneReleaseAsset() {
        assertTrue(UpdatePolicy.assetUrl("https://github.com/sample-dev/card-releases/releases/download/v2/game.apk"))
        // Rejected variants: another owner, an extra path segment, plain http, and a query string.
        listOf("https://github.com/other/card-releases/releases/download/v2/game.apk",
            "https://github.com/sample-dev/card-releases/releases/download/v2/x/game.apk",
            "http://github.com/sample-dev/card-releases/releases/download/v2/game.apk",
            "https://github.com/sample-dev/card-releases/releases/download/v2/game.apk?x=1",
        ).forEach { assertFalse(it, UpdatePolicy.assetUrl(it)) }
    }

    @Test fun redirectUrlTakesOnlyHttpsToReleaseHosts() {
        // Each release host is accepted with or without an explicit :443.
        listOf("github.com", "release-assets.githubusercontent.com", "objects.githubusercontent.com").forEach {
            assertTrue(UpdatePolicy.redirectUrl("https://$it/a"))
            assertTrue(UpdatePolicy.redirectUrl("https://$it:443/a"))
        }
        // Rejected: http, another port, user info, another host, and a space in the path.
        listOf("http://github.com/a", "https://github.com:8443/a", "https://user@github.com/a",
            "https://example.com/a", "https://github.com/a b",
        ).forEach { assertFalse(it, UpdatePolicy.redirectUrl(it)) }
    }

    /**
     * The expected value is the lowercase hex SHA-256 digest of "abc".
     */
    @Test fun hashIsSha256Hex() =
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", UpdatePolicy.hash("abc".toByteArray()))

    @Test fun verifyTakesOnlyTheKeysSignature() {
        // A fresh 2048-bit RSA pair is made on each run.
        val generator = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }
        val pair = generator.generateKeyPair()
        val data = "{\"release_sequence\":2}".toByteArray()
        val signature = Signature.getInstance("SHA256withRSA").run { initSign(pair.private); update(data); sign() }
        // BigInteger.toByteArray gives big-endian two's-complement bytes, which may start with a
        // zero byte, so verify must accept that form.
        fun encoded(key: RSAPublicKey) = Base64.getEncoder().run { encodeToString(key.modulus.toByteArray()) to encodeToString(key.publicExponent.toByteArray()) }
        val (modulus, exponent) = encoded(pair.public as RSAPublicKey)
        assertTrue(UpdatePolicy.verify(data, signature, modulus, exponent))
        // Appending one byte to the data must break the signature.
        assertFalse(UpdatePolicy.verify(data + 1, signature, modulus, exponent))
        val (otherModulus, otherExponent) = encoded(generator.generateKeyPair().public as RSAPublicKey)
        assertFalse(UpdatePolicy.verify(data, signature, otherModulus, otherExponent))
        // Malformed Base64 gives false rather than an exception.
        assertFalse(UpdatePolicy.verify(data, signature, "not base64!", exponent))
    }

    @Test fun compatibleTakesOnlyANewerBuildFromTheSameSigner() {
        // The defaults form the accepted case: same package, target build 3 above installed 2, and
        // expected certificate "a" in both sets.
        fun compatible(pkg: String = "com.syvora.game", target: Long = 3, installed: Long = 2, expected: String = "a",
            targetCerts: Set<String> = setOf("a"), installedCerts: Set<String> = setOf("a")) =
            UpdatePolicy.compatible(pkg, "com.syvora.game", target, installed, expected, targetCerts, installedCerts)
        assertTrue(compatible())
        assertFalse(compatible(pkg = "com.other.game"))
        assertFalse(compatible(target = 2))
        // A newer build is not enough on its own: a target of 1_000_000_000 is also rejected.
        assertFalse(compatible(target = 1_000_000_000))
        // An installed package with no certificates is rejected.
        assertFalse(compatible(installedCerts = emptySet()))
        assertFalse(compatible(targetCerts = setOf("b")))
        assertFalse(compatible(expected = "b"))
    }
}
