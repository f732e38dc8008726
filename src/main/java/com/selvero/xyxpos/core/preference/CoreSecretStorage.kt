/*
 * Stores string secrets encrypted under one RSA key pair held in the Android Keystore, and writes
 * the envelope text into one private SharedPreferences file under the caller's key. Each public
 * call first takes that key's slot from slots, so reads, writes and removals of the same key run
 * one at a time. A separate keyCreation gate serialises first-time key generation. Writes encrypt
 * with the public key and reads decrypt with the private key, and both load the pair or create it
 * on demand. The caller's validateOrigin callback runs between steps, so an exception it throws
 * stops the operation at that point.
 */
package com.selvero.xyxpos.core.preference

import android.content.Context
import android.content.SharedPreferences
import android.security.KeyPairGeneratorSpec
import androidx.annotation.CheckResult
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.util.Calendar
import java.util.concurrent.CancellationException
import javax.security.auth.x500.X500Principal

/**
 * 以 Android Keystore 中的 RSA 密钥加密秘密，信封文本保存在应用私有 SharedPreferences 中，每个键的访问经槽位锁串行化。
 */
@Suppress("TooGenericExceptionCaught")
internal object CoreSecretStorage {
    private const val PREF_NAME = "xyxpos_secure_secrets"
    /**
     * Size limit for a value's UTF-8 bytes before encryption: 16 * 1024 = 16384 bytes, enforced in
     * putString.
     */
    private const val MAX_PLAIN_TEXT_BYTES = 16 * 1024
    /**
     * getString discards a stored envelope longer than 65536 chars without trying to decrypt it.
     */
    private const val MAX_ENVELOPE_CHARS = 64 * 1024
    private const val KEY_ALIAS = "xyxpos_secret_envelope_v1"
    private const val ANDROID_KEY_STORE = "AndroidKeyStore"
    private const val KEY_ALGORITHM_RSA = "RSA"
    private const val KEY_VALIDITY_YEARS = 30
    /**
     * slots guards the stored entries. keyCreation is used only with KEY_ALIAS, so key generation
     * never waits on an entry key's lock.
     */
    private val slots = SecretSlotGate()
    private val keyCreation = SecretSlotGate()

    /**
     * Makes a key write-once. If the key already holds a value, it returns true when the value
     * matches and fails check() with IllegalStateException when it differs. If the key is absent,
     * it delegates to putString. A null from getString counts as absent, including a corrupt entry
     * that getString has just cleared. The nested getString and putString calls take this key's
     * slot again on the same thread. That works because the entry stays mapped while its user
     * count is above zero, and its ReentrantLock allows re-entry.
     */
    @JvmStatic
    @CheckResult
    fun putImmutableString(
        context: Context,
        key: String,
        value: String,
        validateOrigin: () -> Unit,
    ): Boolean {
        require(key.isNotBlank()) { "秘密存储键不能为空" }
        // 已存在的值必须与新值一致，否则拒绝覆盖
        return slots.withKey(key, validateOrigin) {
            validateOrigin()
            val current = getString(context, key, validateOrigin)
            validateOrigin()
            if (current != null) {
                check(current == value) { "不可变秘密标识对应不同材料 key=$key" }
                true
            } else {
                putString(context, key, value, validateOrigin)
            }
        }
    }

    /**
     * Returns true only after the new envelope is committed. The old value is deleted first, so a
     * failed write leaves the key empty rather than holding the previous secret.
     */
    @JvmStatic
    @CheckResult
    fun putString(
        context: Context,
        key: String,
        value: String,
        validateOrigin: () -> Unit = {},
    ): Boolean {
        require(key.isNotBlank()) { "秘密存储键不能为空" }
        return slots.withKey(key, validateOrigin) {
            val preferences = preferences(context)
            validateOrigin()
            // 先移除旧信封，再写入新信封
            if (!preferences.edit().remove(key).commit()) {
                SecretStorageFailureLogger.error("秘密旧值撤销失败 key=$key commit=false")
                return@withKey false
            }

            // An oversized value fails require() inside runCatching, so it is logged like an
            // encryption error and the method returns false instead of throwing.
            val envelopeResult = runCatching {
                val plainBytes = value.toByteArray(Charsets.UTF_8)
                require(plainBytes.size <= MAX_PLAIN_TEXT_BYTES) { "秘密存储值过大" }
                val publicKey = loadOrCreateKeyPair(context.applicationContext, validateOrigin).public
                CoreSecretEnvelopeCodec.encrypt(value, key, publicKey)
            }.onFailure { failure ->
                if (failure is CancellationException || failure is InterruptedException) throw failure
                SecretStorageFailureLogger.error("秘密加密失败 key=$key", failure)
            }
            val envelope = envelopeResult.getOrNull()
            validateOrigin()
            // 只有信封已成功提交才报告成功；否则再次清除该键
            val stored = envelope != null && preferences.edit().putString(key, envelope).commit()
            if (!stored) {
                val cleanupCommitted = preferences.edit().remove(key).commit()
                SecretStorageFailureLogger.error(
                    "秘密保存失败 key=$key envelope=$envelope " +
                        "cleanupCommitted=$cleanupCommitted"
                )
            }
            validateOrigin()
            stored
        }
    }

    /**
     * Returns null in three cases: the key is absent, the envelope is oversized, or decryption
     * fails. The last two cases also delete the entry, so later calls see the key as absent.
     */
    @JvmStatic
    @CheckResult
    fun getString(
        context: Context,
        key: String,
        validateOrigin: () -> Unit = {},
    ): String? {
        require(key.isNotBlank()) { "秘密存储键不能为空" }
        return slots.withKey(key, validateOrigin) {
            val preferences = preferences(context)
            validateOrigin()
            val envelope = preferences.getString(key, null) ?: return@withKey null
            validateOrigin()
            if (envelope.length > MAX_ENVELOPE_CHARS) {
                val cleanupCommitted = preferences.edit().remove(key).commit()
                SecretStorageFailureLogger.error(
                    "秘密信封过大 key=$key envelope=$envelope cleanupCommitted=$cleanupCommitted"
                )
                return@withKey null
            }
            val decrypted = runCatching {
                val privateKey = loadOrCreateKeyPair(context.applicationContext, validateOrigin).private
                CoreSecretEnvelopeCodec.decrypt(envelope, key, privateKey)
            }.onFailure { failure ->
                if (
                    failure is CancellationException ||
                    failure is InterruptedException ||
                    failure is SecretSlotWaitTimeoutException
                ) {
                    throw failure
                }
                SecretStorageFailureLogger.error(
                    "秘密解密失败 key=$key envelope=$envelope",
                    failure,
                )
                // 无法解密的信封视为损坏并清除
                validateOrigin()
                val cleanupCommitted = preferences.edit().remove(key).commit()
                SecretStorageFailureLogger.error(
                    "秘密损坏收尾 key=$key envelope=$envelope cleanupCommitted=$cleanupCommitted"
                )
            }.getOrNull()
            validateOrigin()
            decrypted
        }
    }

    /**
     * Returns the commit result and logs only when the commit reports false.
     */
    @JvmStatic
    @CheckResult
    fun remove(
        context: Context,
        key: String,
        validateOrigin: () -> Unit = {},
    ): Boolean {
        require(key.isNotBlank()) { "秘密存储键不能为空" }
        return slots.withKey(key, validateOrigin) {
            val preferences = preferences(context)
            validateOrigin()
            val committed = preferences.edit().remove(key).commit()
            if (!committed) SecretStorageFailureLogger.error("秘密删除失败 key=$key commit=false")
            validateOrigin()
            committed
        }
    }

    /**
     * Opens the file through the application context, so callers passing any Context reach the
     * same preferences.
     */
    private fun preferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * The fast path returns an existing pair without taking a lock. Only a miss enters
     * keyCreation, where a wait timeout reaches the caller as SecretSlotWaitTimeoutException.
     */
    private fun loadOrCreateKeyPair(context: Context, validateOrigin: () -> Unit): KeyPair {
        val existing = loadKeyPair()
        validateOrigin()
        if (existing != null) return existing
        // 再次在创建槽位内检查，避免并发重复生成密钥
        return keyCreation.withKey(KEY_ALIAS, validateOrigin) {
            val found = loadKeyPair()
            validateOrigin()
            found ?: createKeyPair(context).also { validateOrigin() }
        }
    }

    /**
     * Returns a pair only when both the private key and the certificate's public key are present.
     * A half-present entry yields null, and the caller then generates a new pair under the same
     * alias.
     */
    private fun loadKeyPair(): KeyPair? {
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        val privateKey = keyStore.getKey(KEY_ALIAS, null) as? PrivateKey
        val publicKey = keyStore.getCertificate(KEY_ALIAS)?.publicKey
        return if (privateKey != null && publicKey != null) {
            KeyPair(publicKey, privateKey)
        } else {
            null
        }
    }

    /**
     * Generates an RSA pair inside AndroidKeyStore under KEY_ALIAS. Its certificate is valid from
     * now until KEY_VALIDITY_YEARS (30) calendar years later.
     */
    private fun createKeyPair(context: Context): KeyPair {
        val notBefore = Calendar.getInstance()
        val notAfter = Calendar.getInstance().apply { add(Calendar.YEAR, KEY_VALIDITY_YEARS) }
        val parameter = KeyPairGeneratorSpec.Builder(context)
            .setAlias(KEY_ALIAS)
            .setSubject(X500Principal("CN=OrderSystem Secret Storage"))
            .setSerialNumber(BigInteger.ONE)
            .setStartDate(notBefore.time)
            .setEndDate(notAfter.time)
            .build()
        return KeyPairGenerator.getInstance(KEY_ALGORITHM_RSA, ANDROID_KEY_STORE).run {
            initialize(parameter)
            generateKeyPair()
        }
    }
}
