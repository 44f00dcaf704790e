/*
 * Reports a clicked row's view and its adapter position to the host.
 */
package evbetra.app.speakerlouder90.adapters

import android.view.View

interface RecyclerViewClickListener {
    fun onItemClick(view: View, position: Int)
}
