// Stand-in for Firebase Dynamic Links. The long link is the domain prefix with the link and its
// parameters as query; the short link is the prefix, "/" and a base62 code hashed from the long link.
package com.google.firebase.dynamiclinks

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.math.BigInteger
import java.security.MessageDigest

class FirebaseDynamicLinks private constructor() {
    fun createDynamicLink() = DynamicLink.Builder()

    companion object {
        private val instance = FirebaseDynamicLinks()
        @JvmStatic fun getInstance() = instance
    }
}

class DynamicLink private constructor() {
    class Builder internal constructor() {
        var link: Uri? = null
        var domainUriPrefix: String? = null
        internal val params = linkedMapOf<String, String?>()

        /**
         * Computes the code locally and returns an already-completed task, whereas the library
         * asks the Dynamic Links service. Here, equal long links always get equal codes.
         */
        fun buildShortDynamicLink(suffix: Int): Task<ShortDynamicLink> {
            val prefix = domainUriPrefix?.trimEnd('/')
            val target = link
            if (prefix == null || target == null) {
                return Tasks.forException(IllegalArgumentException("link and domainUriPrefix are required"))
            }
            val longLink = Uri.parse("$prefix/").buildUpon().appendQueryParameter("link", target.toString())
            params.forEach { (k, v) -> if (v != null) longLink.appendQueryParameter(k, v) }
            val digest = MessageDigest.getInstance("SHA-256").digest(longLink.build().toString().toByteArray())
            var n = BigInteger(1, digest)
            val base = BigInteger.valueOf(62)
            val code = StringBuilder()
            repeat(if (suffix == ShortDynamicLink.Suffix.SHORT) 4 else 17) {
                code.append(DIGITS[n.mod(base).toInt()])
                n = n.divide(base)
            }
            return Tasks.forResult(ShortDynamicLink(Uri.parse("$prefix/$code")))
        }
    }

    class AndroidParameters private constructor() {
        class Builder(val packageName: String? = null)
    }

    class IosParameters private constructor() {
        class Builder(val bundleId: String)
    }

    class GoogleAnalyticsParameters private constructor() {
        class Builder {
            var source: String? = null
            var medium: String? = null
            var campaign: String? = null
        }
    }

    private companion object {
        const val DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
    }
}

class ShortDynamicLink(val shortLink: Uri?) {
    object Suffix {
        const val UNGUESSABLE = 1
        const val SHORT = 2
    }
}
