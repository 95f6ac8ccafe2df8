/*
 * Supplies the parts of a signed request together with the data classes for the customer service
 * calls' bodies and answers. The parts are random alphanumeric strings drawn from SecureRandom,
 * lower-case MD5 hex digests and the current Unix time in seconds. BackendStub checks a signature
 * by rebuilding the model as language, random and then an optional type, so the field names and
 * their order in the request models matter.
 */
package com.tb.topbetgaming.utils

import com.squareup.moshi.Moshi
import java.security.MessageDigest
import java.security.SecureRandom

object StringUtils {

    /** Serializes the signed request models; its output is what gets hashed into a signature. */
    val moshi: Moshi = Moshi.Builder().build()

    private const val ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    private val random = SecureRandom()

    /**
     * Each character is drawn on its own and uniformly from the 62 symbols. A length of 0 or less
     * gives an empty string, because 1..length is then empty.
     */
    fun generateRandomString(length: Int): String =
        (1..length).map { ALPHANUMERIC[random.nextInt(ALPHANUMERIC.length)] }.joinToString("")

    /** Lower-case hex MD5 of the UTF-8 bytes. */
    fun String.toMd5(): String =
        MessageDigest.getInstance("MD5").digest(toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /** The Unix time in seconds, ten digits, read afresh at each use. */
    val currentTenDigitTimestamp: String
        get() = (System.currentTimeMillis() / 1000).toString()

    val currentTenDigitTimestampNew: Long
        get() = System.currentTimeMillis() / 1000

    data class GeneralRequestModel(val language: Int, val random: String)

    data class CustomerServiceRequestBodyNew(val language: Int, val random: String, val type: Int)

    data class GetCustomerServiceListRequest(
        val timestamp: Long,
        val random: String,
        val signature: String,
        val type: Int
    )

    data class CustomerServiceType(val id: Int, val name: String?)

    data class CustomerServiceTypeListRequestResult(val data: List<CustomerServiceType>?)

    data class CustomerServiceGroup(val mainTitle: String?, val subTitle: String?, val url: String?)

    data class CustomerServiceGroupRequestResult(val data: CustomerServiceGroup?)

    data class CustomerServiceContact(val name: String?, val url: String?)

    data class GetCustomerServiceListRequestResult(val data: List<CustomerServiceContact>?)
}
