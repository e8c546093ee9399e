/*
 * Callback contract that receives the clicked view, its Film and its list position.
 */
package tc.interactkit

import android.view.View
import tc.interactkit.model.Film

interface OnItemClickListener {
    fun onItemClick(view: View, film:Film, position: Int)
}
