package com.norrilio.flick.crypto

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Date
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509ExtendedKeyManager
import javax.net.ssl.X509TrustManager
import javax.security.auth.x500.X500Principal

object KeystoreManager {

    private const val KEY_ALIAS     = "flick_client_ecdsa_v3"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"

    // Lowercase hex, two digits per byte
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    // ─── Key generation ──────────────────────────────────────────────────────

    /**
     * Ensure the ECDSA P-256 keypair exists in Android Keystore.
     * Older key aliases (v1, v2) are removed.
     * If the keypair does not exist, generate it:
     *  - StrongBox on API 28+ if available
     *  - TEE-backed Keystore otherwise
     */
    fun ensureClientKeypair(clientId: String) {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        try {
            if (ks.containsAlias("flick_client_ecdsa_v2")) {
                ks.deleteEntry("flick_client_ecdsa_v2")
            }
            if (ks.containsAlias("flick_client_ecdsa_v1")) {
                ks.deleteEntry("flick_client_ecdsa_v1")
            }
        } catch (_: Exception) {}
        if (ks.containsAlias(KEY_ALIAS)) {
            return
        }

        val subject = X500Principal("CN=Flick-Android-$clientId")
        val now = System.currentTimeMillis()
        val startDate = Date(now - 86400000L)
        val endDate = Date(now + 86400000L * 3650L)

        var success = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                val strongBoxSpec = KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
                )
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(
                        KeyProperties.DIGEST_NONE,
                        KeyProperties.DIGEST_SHA256,
                        KeyProperties.DIGEST_SHA384,
                        KeyProperties.DIGEST_SHA512
                    )
                    .setCertificateSubject(subject)
                    .setCertificateSerialNumber(BigInteger.valueOf(now))
                    .setCertificateNotBefore(startDate)
                    .setCertificateNotAfter(endDate)
                    .setIsStrongBoxBacked(true)
                    .build()

                KeyPairGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
                    .apply { initialize(strongBoxSpec) }
                    .generateKeyPair()
                success = true
            } catch (_: Throwable) {
                // StrongBox missing or initialization failed — fallback to TEE below
            }
        }

        if (!success) {
            val teeSpec = KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
            )
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(
                    KeyProperties.DIGEST_NONE,
                    KeyProperties.DIGEST_SHA256,
                    KeyProperties.DIGEST_SHA384,
                    KeyProperties.DIGEST_SHA512
                )
                .setCertificateSubject(subject)
                .setCertificateSerialNumber(BigInteger.valueOf(now))
                .setCertificateNotBefore(startDate)
                .setCertificateNotAfter(endDate)
                .build()

            KeyPairGenerator
                .getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
                .apply { initialize(teeSpec) }
                .generateKeyPair()
        }
    }

    // ─── Certificate retrieval ────────────────────────────────────────────────

    /**
     * Returns the self-signed X.509 certificate stored in Keystore.
     * Used for mTLS client auth.
     */
    fun getClientCertificate(): X509Certificate {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        val cert = ks.getCertificate(KEY_ALIAS) as? X509Certificate
        if (cert != null) return cert
        
        // Fallback or error if missing
        ensureClientKeypair("flick-client")
        return KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            .getCertificate(KEY_ALIAS) as? X509Certificate 
            ?: throw IllegalStateException("Client certificate not found in Keystore")
    }

    fun getClientPrivateKey(): java.security.PrivateKey {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        val key = ks.getKey(KEY_ALIAS, null) as? java.security.PrivateKey
        if (key != null) return key

        ensureClientKeypair("flick-client")
        return KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            .getKey(KEY_ALIAS, null) as? java.security.PrivateKey
            ?: throw IllegalStateException("Client private key not found in Keystore")
    }

    /**
     * Returns the SPKI SHA-256 pin of our public key.
     * Format: lowercase hex string (no colons).
     */
    fun getClientSpkiPin(): String {
        val cert = getClientCertificate()
        return MessageDigest.getInstance("SHA-256")
            .digest(cert.publicKey.encoded)
            .toHex()
            .lowercase(Locale.ROOT)
    }

    /**
     * Returns the SHA-256 fingerprint of the full X.509 certificate encoding.
     */
    fun getClientCertPin(): String {
        val cert = getClientCertificate()
        return MessageDigest.getInstance("SHA-256")
            .digest(cert.encoded)
            .toHex()
            .lowercase(Locale.ROOT)
    }

    // ─── Proof of Possession ──────────────────────────────────────────────────

    /**
     * Generate the proof-of-possession value:
     * HMAC-SHA256(pairSecret, DER(cert)) in lowercase hex.
     */
    fun generateProofOfPossession(pairSecret: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(pairSecret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val certDer = getClientCertificate().encoded
        return mac.doFinal(certDer).toHex().lowercase(Locale.ROOT)
    }

    // ─── TLS configuration ───────────────────────────────────────────────────

    /**
     * Build a TLS SSLSocketFactory for mTLS.
     *
     * @param pcSpkiPin  The expected SHA-256 pin of the PC (lowercase hex),
     *                   either of its SPKI or of its full certificate.
     *
     * Trust model:
     *  - If pcSpkiPin is blank, any server certificate is accepted.
     *  - Pinning:       if pcSpkiPin is set, rejects any cert whose SPKI SHA-256
     *                   and certificate SHA-256 both don't match (no CA chain needed).
     *
     * Client auth: presents the Android Keystore ECDSA cert as the TLS client cert.
     */
    fun createTlsConfig(pcSpkiPin: String): Pair<SSLSocketFactory, X509TrustManager> {
        val clientCert = getClientCertificate()
        val clientPrivateKey = getClientPrivateKey()

        // Custom KeyManager
        val keyManager = FlickX509KeyManager(KEY_ALIAS, clientPrivateKey, arrayOf(clientCert))

        // Custom TrustManager
        val trustManager = PinningTrustManager(pcSpkiPin)

        val sslContext = try {
            SSLContext.getInstance("TLSv1.3")
        } catch (_: Exception) {
            SSLContext.getInstance("TLS")
        }
        sslContext.init(arrayOf(keyManager), arrayOf(trustManager), SecureRandom())

        return Pair(sslContext.socketFactory, trustManager)
    }

    // ─── Rolling Beacon HMAC verification ─────────────────────────────────

    /**
     * Verify the beacon rolling HMAC tag received from the PC.
     *
     * Recalculates for the current and the 2 adjacent 30s time windows (allows for clock drift).
     * Returns true without checking if pairSecret is empty.
     */
    fun verifyRollingBeaconTag(
        pairSecret: String,
        pcId: String,
        receivedTag: String,
        authTags: Map<String, String>?,
        clientId: String,
    ): Boolean {
        if (pairSecret.isEmpty()) return true
        
        val currentStep = (System.currentTimeMillis() / 1000) / 30
        val clientSpecificTag = authTags?.get(clientId) ?: ""

        // Try current window and ±1 window for drift tolerance
        for (stepVal in (currentStep - 1)..(currentStep + 1)) {
            val message = (stepVal.toString() + pcId).toByteArray(Charsets.UTF_8)
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(pairSecret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
            val expectedBeaconTag = mac.doFinal(message).toHex().lowercase(Locale.ROOT)
            
            // Check global beaconHmac tag
            if (expectedBeaconTag.equals(receivedTag.trim().lowercase(Locale.ROOT), ignoreCase = true)) {
                return true
            }
            
            // Check personalized client-specific tag if available
            if (clientSpecificTag.isNotEmpty() && 
                expectedBeaconTag.equals(clientSpecificTag.trim().lowercase(Locale.ROOT), ignoreCase = true)) {
                return true
            }
        }
        return false
    }

    // ─── Custom Components ────────────────────────────────────────────────────

    class FlickX509KeyManager(
        private val alias: String,
        private val privateKey: java.security.PrivateKey,
        private val certChain: Array<X509Certificate>
    ) : X509ExtendedKeyManager() {

        override fun getClientAliases(keyType: String?, issuers: Array<out java.security.Principal>?): Array<String> {
            return arrayOf(alias)
        }

        override fun chooseClientAlias(keyType: Array<out String>?, issuers: Array<out java.security.Principal>?, socket: java.net.Socket?): String {
            return alias
        }

        override fun getServerAliases(keyType: String?, issuers: Array<out java.security.Principal>?): Array<String>? = null
        override fun chooseServerAlias(keyType: String?, issuers: Array<out java.security.Principal>?, socket: java.net.Socket?): String? = null

        override fun getCertificateChain(alias: String?): Array<X509Certificate>? {
            return if (alias == this.alias) certChain else null
        }

        override fun getPrivateKey(alias: String?): java.security.PrivateKey? {
            return if (alias == this.alias) privateKey else null
        }

        override fun chooseEngineClientAlias(keyType: Array<out String>?, issuers: Array<out java.security.Principal>?, engine: javax.net.ssl.SSLEngine?): String {
            return alias
        }

        override fun chooseEngineServerAlias(keyType: String?, issuers: Array<out java.security.Principal>?, engine: javax.net.ssl.SSLEngine?): String? = null
    }

    class PinningTrustManager(private val expectedPin: String) : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            if (chain == null || chain.isEmpty()) throw CertificateException("Server certificate chain is empty")
            val serverCert = chain[0]

            // Accept either the SPKI SHA-256 or the full certificate SHA-256 fingerprint.
            val spkiSha256 = MessageDigest.getInstance("SHA-256")
                .digest(serverCert.publicKey.encoded)
                .toHex()
                .lowercase(Locale.ROOT)

            val certSha256 = MessageDigest.getInstance("SHA-256")
                .digest(serverCert.encoded)
                .toHex()
                .lowercase(Locale.ROOT)

            val expected = expectedPin.trim().lowercase(Locale.ROOT)
            if (expected.isNotEmpty() && expected != spkiSha256 && expected != certSha256) {
                throw CertificateException("Certificate pin mismatch! Expected $expected but got SPKI: $spkiSha256 / Cert: $certSha256")
            }
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
