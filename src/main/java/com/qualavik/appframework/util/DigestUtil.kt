/*
 * Hashes strings to lowercase hex with SHA-1, SHA-256 or MD5, and encrypts or decrypts strings and
 * byte ranges with AES in CBC mode with PKCS5 padding. The context overloads derive a key string
 * from the package name through getKey and pass it to the key-based string overloads. Those
 * overloads catch any Throwable, print it and return null. Every cipher method copies up to 16
 * UTF-8 bytes of the key string into a zero-filled array and uses that array both as the AES key
 * and as the IV. Because of this, encrypt and decrypt only match when they are given the same key
 * string.
 */
package com.qualavik.appframework.util

import android.content.Context
import android.util.Base64
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object DigestUtil {
    /**
     * Null or empty input gives "". Otherwise the text is encoded with the platform default
     * charset, and each digest byte is appended as two hex digits (byte -1 becomes "ff"), giving
     * 40 characters.
     */
    fun sha1(plainText: String?) : String {
        if(plainText.isNullOrEmpty()) return ""

        val inputBytes = plainText.toByteArray()
        val digest = MessageDigest.getInstance("SHA-1")
        val outputBytes = digest.digest(inputBytes)

        var result = ""
        for(i in outputBytes.indices)
            result += "%02x".format(outputBytes[i])

        return result
    }

    /**
     * Works like sha1 but gives 64 hex characters. It also returns "" if SHA-256 is unavailable,
     * because getInstance throws before anything is appended.
     */
    fun sha256(plainText: String?): String {
        if(plainText.isNullOrEmpty()) return ""

        val inputBytes = plainText.toByteArray()
        var result = ""

        try {
            val digest = MessageDigest.getInstance("SHA-256")
            val outputBytes = digest.digest(inputBytes)

            for(i in outputBytes.indices)
                result += "%02x".format(outputBytes[i])
        } catch(e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        return result
    }

    // 암호키 얻기
    fun getKey(context: Context): String {
        // The 40-character hex digest has ASCII digits and letters, so it is 40 UTF-8 bytes. The
        // cipher methods keep only the first 16 of them.
        return sha1("_${context.packageName}!")
    }

    // 문자열을 복호화 함
    fun decrypt(context: Context, text: String?): String? {
        // Any Throwable from Base64 decoding or decryption, such as malformed input or a padding
        // failure under a different key, ends as a null return.
        try {
            return DigestUtil.decrypt(text, DigestUtil.getKey(context))
        } catch(e: Throwable) {
            e.printStackTrace()
        }

        return null
    }

    // 문자열을 암호화 함
    fun encrypt(context: Context, text: String): String? {
        try {
            return DigestUtil.encrypt(text, DigestUtil.getKey(context))
        } catch(e: Throwable) {
            e.printStackTrace()
        }

        return null
    }

    // 문자열을 key 값으로 복호화 함
    fun decrypt(text: String?, key: String): String {
        val aesCBC = Cipher.getInstance("AES/CBC/PKCS5Padding")

        val keyBytes = ByteArray(16)
        val b = key.toByteArray(Charset.forName("UTF-8"))
        // Copies at most 16 bytes. A 5-byte key gives 5 key bytes followed by 11 zeros, and keys
        // that share their first 16 bytes act the same.
        System.arraycopy(b, 0, keyBytes, 0, if (b.size <= 16) b.size else 16)

        val key = SecretKeySpec(keyBytes, "AES")
        // The IV is built from the same bytes, so nothing besides the key string is needed to
        // decrypt. Every encrypt overload derives it the same way.
        val iv = IvParameterSpec(keyBytes)

        aesCBC.init(Cipher.DECRYPT_MODE, key, iv)

        // Flag 0 is Base64.DEFAULT, which matches encrypt's output. doFinal strips the padding,
        // and it throws if the decoded length is not a multiple of 16 or if the padding does not
        // check out.
        val res = aesCBC.doFinal(Base64.decode(text, 0))
        return String(res, charset("utf-8"))
    }

    // 문자열을 key 값으로 암호화 함
    fun encrypt(text: String, key: String): String {
        val aesCBC = Cipher.getInstance("AES/CBC/PKCS5Padding")

        val keyBytes = ByteArray(16)
        val b = key.toByteArray(Charset.forName("UTF-8"))
        System.arraycopy(b, 0, keyBytes, 0, if (b.size <= 16) b.size else 16)

        val key = SecretKeySpec(keyBytes, "AES")
        val iv = IvParameterSpec(keyBytes)
        aesCBC.init(Cipher.ENCRYPT_MODE, key, iv)

        val bytes = text.toByteArray(charset("UTF-8"))
        val encrypted = aesCBC.doFinal(bytes)

        // The padded ciphertext rounds up to the next 16 bytes: 5 bytes of text become 16 bytes,
        // then 24 Base64 characters and a trailing newline.
        return Base64.encodeToString(encrypted, Base64.DEFAULT)
    }

    // 버퍼를 key 값으로 암호화 함
    fun encrypt(buffer: ByteArray, pos: Int, len: Int, key: String): ByteArray {
        val aesCBC = Cipher.getInstance("AES/CBC/PKCS5Padding")

        val keyBytes = ByteArray(16)
        val b = key.toByteArray(Charset.forName("UTF-8"))
        System.arraycopy(b, 0, keyBytes, 0, if (b.size <= 16) b.size else 16)

        val key = SecretKeySpec(keyBytes, "AES")
        val iv = IvParameterSpec(keyBytes)
        aesCBC.init(Cipher.ENCRYPT_MODE, key, iv)

        // PKCS5 always adds padding. len 20 gives 32 bytes, and len 16 also gives 32, since a full
        // padding block is appended.
        return aesCBC.doFinal(buffer, pos, len)
    }

    // 버퍼를 key 값으로 복호화 함
    fun decrypt(buffer: ByteArray, pos: Int, len: Int, key: String): ByteArray {
        val aesCBC = Cipher.getInstance("AES/CBC/PKCS5Padding")

        val keyBytes = ByteArray(16)
        val b = key.toByteArray(Charset.forName("UTF-8"))
        System.arraycopy(b, 0, keyBytes, 0, if (b.size <= 16) b.size else 16)

        val key = SecretKeySpec(keyBytes, "AES")
        val iv = IvParameterSpec(keyBytes)
        aesCBC.init(Cipher.DECRYPT_MODE, key, iv)

        // len must be a multiple of 16 and must cover the whole output of the buffer encrypt under
        // the same key string.
        return aesCBC.doFinal(buffer, pos, len)
    }

    /**
     * There is no empty check here, so "" still yields a 32-character digest. The text is encoded
     * as UTF-8 rather than with the default charset.
     */
    fun getMD5String(data: String): String {
        var result: String = ""

        val byteData = data.toByteArray(Charset.forName("UTF-8"))
        try {
            val digest = MessageDigest.getInstance("MD5")
            val outputBytes = digest.digest(byteData)

            for(i: Int in outputBytes.indices) {
                result += String.format("%02x", outputBytes[i])
            }

        } catch(e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        return result
    }
}
