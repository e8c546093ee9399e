// Stand-in for Firebase Dynamic Links' ktx calls; parameters go into the long link's query.
package com.google.firebase.dynamiclinks.ktx

import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.ktx.Firebase

val Firebase.dynamicLinks: FirebaseDynamicLinks get() = FirebaseDynamicLinks.getInstance()

fun FirebaseDynamicLinks.shortLinkAsync(suffix: Int, init: DynamicLink.Builder.() -> Unit) =
    createDynamicLink().apply(init).buildShortDynamicLink(suffix)

fun DynamicLink.Builder.androidParameters(init: DynamicLink.AndroidParameters.Builder.() -> Unit) {
    // With no package name this stores null, so no apn enters the long link. The library's
    // no-argument builder uses the app's own package name instead.
    params["apn"] = DynamicLink.AndroidParameters.Builder().apply(init).packageName
}

fun DynamicLink.Builder.androidParameters(packageName: String, init: DynamicLink.AndroidParameters.Builder.() -> Unit) {
    params["apn"] = DynamicLink.AndroidParameters.Builder(packageName).apply(init).packageName
}

fun DynamicLink.Builder.iosParameters(bundleId: String, init: DynamicLink.IosParameters.Builder.() -> Unit) {
    params["ibi"] = DynamicLink.IosParameters.Builder(bundleId).apply(init).bundleId
}

fun DynamicLink.Builder.googleAnalyticsParameters(init: DynamicLink.GoogleAnalyticsParameters.Builder.() -> Unit) {
    val ga = DynamicLink.GoogleAnalyticsParameters.Builder().apply(init)
    params["utm_source"] = ga.source
    params["utm_medium"] = ga.medium
    params["utm_campaign"] = ga.campaign
}
