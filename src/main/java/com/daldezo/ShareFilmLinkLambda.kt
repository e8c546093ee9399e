/*
 * Configures a Firebase Dynamic Links builder: it sets the deep link from the constructor string,
 * a fixed domain prefix, and Android and iOS parameters.
 */
package com.daldezo

import android.net.Uri
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.ktx.androidParameters
import com.google.firebase.dynamiclinks.ktx.iosParameters

class ShareFilmLinkLambda(private val linkToRefer: String) : (DynamicLink.Builder) -> Unit {
    override fun invoke(builder: DynamicLink.Builder) {
        builder.apply {
            link = Uri.parse(linkToRefer)
            domainUriPrefix = "https://links.example/"
            androidParameters(
                init = ShareFilmAndroidParamsLambda
            )
            // The iOS init lambda does not change its builder, so only the bundle ID is set here.
            iosParameters(
                bundleId = "com.example.app",
                ShareFilmIosParamsLambda
            )
        }
    }
}
