/*
 * Shows one of two bundled HTML pages in a WebView, chosen by the Const.SelectedHTML extra. The
 * value "About" loads the about page and shows the version line. Any other value, including a
 * missing extra, loads the terms page and hides that line. The back button only finishes the
 * activity.
 */
package com.daldezo

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import tc.interactkit.Const

class ContentActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_content)
        val url: String?
        val htmlDoc = intent.getSerializableExtra(Const.SelectedHTML)
        // The extra is compared with equals, so only a String extra equal to "About" selects this
        // branch.
        if(htmlDoc == "About"){
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            // Builds text such as the version label, a space, then the installed versionName.
            findViewById<TextView>(R.id.app_version).text = getString(R.string.version) + " " +  pInfo.versionName
            findViewById<TextView>(R.id.app_version).visibility = View.VISIBLE
            url = "file:///android_asset/about.html"
        }else{
            findViewById<TextView>(R.id.app_version).visibility = View.GONE
            url = "file:///android_asset/tandc.html"
        }
        findViewById<WebView>(R.id.web_content).loadUrl(url)

        findViewById<ImageView>(R.id.back_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }

        })
    }
}
