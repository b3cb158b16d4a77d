/*
 * Holds a ClearKey key ID and key, which can be parsed from a colon-separated string.
 */
package com.tv.filx.live

import java.io.Serializable

data class ClearKeyPair(
    val kid: String,
    val key: String
) : Serializable {
    companion object {
        /**
         * Parses a ClearKey pair from the format: keyid:key
         * Example: "abc123:def456"
         */
        fun fromColonFormat(keyPair: String): ClearKeyPair {
            val parts = keyPair.split(":")
            // Exactly one colon is required; "a:b:c" splits into three parts and throws.
            require(parts.size == 2) { "Invalid ClearKey format. Expected 'keyid:key'" }
            return ClearKeyPair(parts[0].trim(), parts[1].trim())
        }
    }
}
