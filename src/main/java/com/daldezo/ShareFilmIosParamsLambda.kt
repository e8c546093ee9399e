package com.daldezo

import com.google.firebase.dynamiclinks.DynamicLink

/**
 * Passed as the init block of iosParameters, so the builder only carries the bundle ID.
 */
object ShareFilmIosParamsLambda : (DynamicLink.IosParameters.Builder) -> Unit {
    override fun invoke(builder: DynamicLink.IosParameters.Builder) {
        // iOS parameters are left at their defaults.
    }
}
