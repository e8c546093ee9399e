package com.daldezo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.dynamiclinks.ShortDynamicLink
import tc.interactkit.model.Film

/**
 * Opens the share chooser with the film's title and short link, and the banner image when it was
 * saved (bmpUri is null when saving failed).
 */
class ShareFilmSuccessListener(
    private val film: Film,
    private val bmpUri: Uri?,
    private val activity: Activity
) : OnSuccessListener<ShortDynamicLink> {

    override fun onSuccess(result: ShortDynamicLink) {
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            // Title and link are separated by a blank line. The tests split on "\n\n" to read them
            // back.
            putExtra(Intent.EXTRA_TEXT, "${film.title}\n\n${result.shortLink}")
            type = "text/plain"
            // With an image, the type changes to image/png and the receiver gets read access to
            // the content URI. The text still goes along as EXTRA_TEXT.
            bmpUri?.let {
                putExtra(Intent.EXTRA_STREAM, it)
                type = "image/png"
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
        activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.app_name)))
    }
}
