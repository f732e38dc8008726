/*
 * Seals a string with hybrid encryption and opens it again. Fresh random 48-byte material is split
 * into an AES-128 key and an HMAC-SHA256 key, the value is encrypted with AES-CBC under a random
 * IV, and the material is wrapped with RSA. A MAC binds the version, storage key, IV and
 * ciphertext together. decrypt reverses these steps and verifies the MAC before any AES
 * decryption; both directions overwrite the key material with zeros when done.
 */
package com.selvero.xyxpos.core.preference

import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

// Envelope format: version:rsaEncryptedKeyMaterial:iv:aesCiphertext:hmac, all parts hex-encoded.
internal object CoreSecretEnvelopeCodec {
    private const val VERSION = "v1"
    private const val PART_COUNT = 5
    private const val AES_KEY_BYTES = 16
    private const val HMAC_KEY_BYTES = 32
    private const val IV_BYTES = 16
    private const val RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding"
    private const val AES_TRANSFORMATION = "AES/CBC/PKCS5Padding"
    private const val HMAC_ALGORITHM = "HmacSHA256"

    fun encrypt(
        value: String,
        storageKey: String,
        publicKey: PublicKey,
        secureRandom: SecureRandom = SecureRandom()
    ): String {
        // Bytes 0 to 15 become the AES key and bytes 16 to 47 the HMAC key; RSA wraps all 48
        // bytes.
        val material = ByteArray(AES_KEY_BYTES + HMAC_KEY_BYTES).also(secureRandom::nextBytes)
        try {
            val iv = ByteArray(IV_BYTES).also(secureRandom::nextBytes)
            val aesKey = SecretKeySpec(material.copyOfRange(0, AES_KEY_BYTES), "AES")
            val macKey = SecretKeySpec(material.copyOfRange(AES_KEY_BYTES, material.size), HMAC_ALGORITHM)
            val cipher = Cipher.getInstance(AES_TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, aesKey, IvParameterSpec(iv))
            val encryptedValue = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
            val keyCipher = Cipher.getInstance(RSA_TRANSFORMATION)
            keyCipher.init(Cipher.ENCRYPT_MODE, publicKey)
            val encryptedKey = keyCipher.doFinal(material)
            // The MAC covers the ciphertext rather than the plaintext, so decrypt can reject a
            // tampered envelope before decrypting it.
            val mac = hmac(macKey, storageKey, iv, encryptedValue)
            return listOf(
                VERSION,
                encryptedKey.toHex(),
                iv.toHex(),
                encryptedValue.toHex(),
                mac.toHex()
            ).joinToString(":")
        } finally {
            material.fill(0)
        }
    }

    fun decrypt(envelope: String, storageKey: String, privateKey: PrivateKey): String {
        val parts = envelope.split(':')
        // An envelope with an extra colon splits into six parts and is rejected here.
        require(parts.size == PART_COUNT && parts[0] == VERSION) { "秘密信封格式无效" }
        val encryptedKey = parts[1].hexToBytes()
        val iv = parts[2].hexToBytes()
        val encryptedValue = parts[3].hexToBytes()
        val expectedMac = parts[4].hexToBytes()
        require(iv.size == IV_BYTES) { "秘密信封 IV 无效" }

        val keyCipher = Cipher.getInstance(RSA_TRANSFORMATION)
        keyCipher.init(Cipher.DECRYPT_MODE, privateKey)
        // A failure here throws before the try block, when there is no material yet to zero.
        val material = keyCipher.doFinal(encryptedKey)
        try {
            require(material.size == AES_KEY_BYTES + HMAC_KEY_BYTES) { "秘密信封密钥无效" }
            val aesKey = SecretKeySpec(material.copyOfRange(0, AES_KEY_BYTES), "AES")
            val macKey = SecretKeySpec(material.copyOfRange(AES_KEY_BYTES, material.size), HMAC_ALGORITHM)
            val actualMac = hmac(macKey, storageKey, iv, encryptedValue)
            // MessageDigest.isEqual compares without stopping at the first differing byte; because
            // storageKey is inside the MAC, an envelope copied to a different storage key fails
            // this check.
            require(MessageDigest.isEqual(actualMac, expectedMac)) { "秘密信封完整性校验失败" }
            val cipher = Cipher.getInstance(AES_TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, aesKey, IvParameterSpec(iv))
            val decrypted = cipher.doFinal(encryptedValue)
            try {
                return decrypted.toString(Charsets.UTF_8)
            } finally {
                decrypted.fill(0)
            }
        } finally {
            material.fill(0)
        }
    }

    private fun hmac(
        key: SecretKeySpec,
        storageKey: String,
        iv: ByteArray,
        encryptedValue: ByteArray
    ): ByteArray {
        val mac = Mac.getInstance(HMAC_ALGORITHM)
        mac.init(key)
        mac.update(VERSION.toByteArray(Charsets.UTF_8))
        // The zero bytes separate the fields, so a version and storage key cannot be shifted into
        // each other and still produce the same MAC input.
        mac.update(0)
        mac.update(storageKey.toByteArray(Charsets.UTF_8))
        mac.update(0)
        mac.update(iv)
        mac.update(encryptedValue)
        return mac.doFinal()
    }

    /**
     * Masking with 0xff turns a signed byte into 0 to 255: byte -1 gives "ff", and byte 10 gives
     * "a", padded to "0a".
     */
    private fun ByteArray.toHex(): String = joinToString("") { value ->
        (value.toInt() and 0xff).toString(16).padStart(2, '0')
    }

    /**
     * Two characters make one byte, high nibble first: "0a" gives 0*16+10 = 10; Character.digit
     * returns -1 for a non-hex character such as 'g', and the check then rejects it.
     */
    private fun String.hexToBytes(): ByteArray {
        require(length % 2 == 0) { "十六进制长度无效" }
        return ByteArray(length / 2) { index ->
            val high = Character.digit(this[index * 2], 16)
            val low = Character.digit(this[index * 2 + 1], 16)
            require(high >= 0 && low >= 0) { "十六进制字符无效" }
            ((high shl 4) or low).toByte()
        }
    }
}
