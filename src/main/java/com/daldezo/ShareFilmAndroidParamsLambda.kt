package com.daldezo

import com.google.firebase.dynamiclinks.DynamicLink

/**
 * Passed as the init block of androidParameters, so the builder only carries the package name.
 */
object ShareFilmAndroidParamsLambda : (DynamicLink.AndroidParameters.Builder) -> Unit {
    /**
     * As an object, one stateless instance serves every share.
     */
    override fun invoke(builder: DynamicLink.AndroidParameters.Builder) {
        // Android parameters are left at their defaults.
    }
}
