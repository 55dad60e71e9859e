// STAND-IN for the device's AndroidKeyStore, which Robolectric lacks: a JCA provider of that name with a
// key store and an EC key pair generator that honour the app's KeyGenParameterSpec (alias, subject,
// serial, validity dates; StrongBox is refused, as on a device without it). Keys live for the run.
// BouncyCastle builds the self-signed certificate. Installed by the launcher and the tests, not the app.
package com.norrilio.flick.stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "stand-in for the device key store") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
    }

    private class Entry(val key: PrivateKey, val cert: X509Certificate, val created: Date)

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.let { arrayOf(it.cert) }
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.cert
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            entries[alias] = Entry(key as PrivateKey, chain!![0] as X509Certificate, Date())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = entries.entries.firstOrNull { it.value.cert == cert }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("KeyGenParameterSpec required")
        }

        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: throw IllegalStateException("not initialized")
            if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException("No StrongBox on this device")
            val pair = KeyPairGenerator.getInstance("EC").apply {
                initialize(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"))
            }.generateKeyPair()
            val signer = JcaContentSignerBuilder("SHA256withECDSA").build(pair.private)
            val holder = JcaX509v3CertificateBuilder(
                spec.certificateSubject, spec.certificateSerialNumber, spec.certificateNotBefore,
                spec.certificateNotAfter, spec.certificateSubject, pair.public
            ).build(signer)
            entries[spec.keystoreAlias] = Entry(pair.private, JcaX509CertificateConverter().getCertificate(holder), Date())
            return pair
        }
    }

    companion object {
        private val entries = ConcurrentHashMap<String, Entry>()

        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
        }

        fun uninstall() = Security.removeProvider("AndroidKeyStore")
    }
}
