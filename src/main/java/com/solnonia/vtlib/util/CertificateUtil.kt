package com.solnonia.vtlib.util

import android.content.Context
import android.util.Base64
import java.io.File
import java.io.FileNotFoundException
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.spec.PKCS8EncodedKeySpec

/**
 * Keeps the reseller certificate and private key of each account in the app's private files,
 * one folder per account id and token, and loads the key to sign ELD data transfers.
 */
class CertificateUtil {

    companion object {
        private const val folderName = "certificates"
        private const val privateKeyFile = "private_key.pem"
        private const val certificateFile = "certificate.pem"

        private fun accountDir(context: Context, accountId: Long, accountToken: String?): File =
            File(File(context.filesDir, folderName), "$accountId-${accountToken ?: ""}")

        /**
         * The stored private key and certificate (in that order).
         * @throws FileNotFoundException when either is missing
         */
        @JvmStatic
        @Throws(FileNotFoundException::class)
        fun findCertificates(context: Context, accountId: Long, accountToken: String?): Array<String> {
            val dir = accountDir(context, accountId, accountToken)
            val key = File(dir, privateKeyFile)
            val certificate = File(dir, certificateFile)
            if (!key.isFile) throw FileNotFoundException(key.path)
            if (!certificate.isFile) throw FileNotFoundException(certificate.path)
            return arrayOf(key.readText(), certificate.readText())
        }

        @JvmStatic
        fun saveCertificates(context: Context, accountId: Long, accountToken: String?, privateKey: String, certificate: String) {
            val dir = accountDir(context, accountId, accountToken)
            if (!dir.isDirectory && !dir.mkdirs()) throw FileNotFoundException(dir.path)
            File(dir, privateKeyFile).writeText(privateKey)
            File(dir, certificateFile).writeText(certificate)
        }

        @JvmStatic
        fun storePrivateKey(context: Context, accountId: Long, accountToken: String?, privateKey: String, certificate: String) =
            saveCertificates(context, accountId, accountToken, privateKey, certificate)

        // Removes the keys and certificates of every account
        @JvmStatic
        fun clearPrivateKey(context: Context) {
            File(context.filesDir, folderName).deleteRecursively()
        }

        /** The stored PKCS#8 RSA private key (PEM or bare base64). */
        @JvmStatic
        @Throws(java.io.FileNotFoundException::class, java.security.NoSuchAlgorithmException::class, java.security.spec.InvalidKeySpecException::class)
        fun loadPrivateKey(context: Context, accountId: Long, accountToken: String?): PrivateKey {
            val pem = findCertificates(context, accountId, accountToken)[0]
            val base64 = pem.lines().filter { !it.startsWith("-----") }.joinToString("").trim()
            val spec = PKCS8EncodedKeySpec(Base64.decode(base64, Base64.DEFAULT))
            return KeyFactory.getInstance("RSA").generatePrivate(spec)
        }
    }
}
