// Stand-in for dmax SpotsDialog (progress dialog): a plain android.app.AlertDialog showing the message.
package dmax.dialog

import android.app.AlertDialog
import android.content.Context

class SpotsDialog private constructor() {
    class Builder {
        private lateinit var context: Context
        private var messageId = 0
        private var cancelable = true

        fun setContext(context: Context) = apply { this.context = context }

        fun setMessage(resId: Int) = apply { messageId = resId }

        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

        fun build(): AlertDialog = AlertDialog.Builder(context)
            .setMessage(if (messageId != 0) context.getString(messageId) else null)
            .setCancelable(cancelable)
            .create()
    }
}
