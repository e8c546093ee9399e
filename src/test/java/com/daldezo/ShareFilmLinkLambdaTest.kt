package com.daldezo

import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.dynamiclinks.ktx.shortLinkAsync
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareFilmLinkLambdaTest {
    @Test
    fun buildsShortLinkUnderItsDomain() {
        // ShareFilmLinkLambda serves as the builder's init block. The task is already complete
        // here, so there is no waiting.
        val task = Firebase.dynamicLinks.shortLinkAsync(ShortDynamicLink.Suffix.SHORT, ShareFilmLinkLambda("https://links.example/movies?id=f1"))
        assertTrue(task.isSuccessful)
        assertTrue(task.result.shortLink.toString().startsWith("https://links.example/"))
    }
}
