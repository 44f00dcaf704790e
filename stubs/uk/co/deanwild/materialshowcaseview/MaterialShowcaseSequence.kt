// Small working replacement for MaterialShowcaseView (not served here): shows showcase overlays one after
// another, once per sequence id (remembered in the library's own SharedPreferences).
package uk.co.deanwild.materialshowcaseview

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

class MaterialShowcaseSequence(private val activity: Activity, private val sequenceId: String) {

    private val items = mutableListOf<MaterialShowcaseView>()
    private var config = ShowcaseConfig()
    private var index = 0

    private val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun setConfig(config: ShowcaseConfig) {
        this.config = config
    }

    fun addSequenceItem(view: MaterialShowcaseView) {
        items.add(view)
    }

    fun addSequenceItem(target: View, content: String, dismissText: String) {
        items.add(
            MaterialShowcaseView.Builder(activity)
                .setTarget(target)
                .setContentText(content)
                .setDismissText(dismissText)
                .build()
        )
    }

    fun start() {
        if (prefs.getBoolean(sequenceId, false) || items.isEmpty()) return
        index = 0
        Handler(Looper.getMainLooper()).postDelayed({ showNext() }, config.delay)
    }

    private fun showNext() {
        if (activity.isFinishing || activity.isDestroyed) return
        if (index >= items.size) {
            prefs.edit().putBoolean(sequenceId, true).apply()
            return
        }
        items[index].show(activity) {
            index++
            showNext()
        }
    }

    private companion object {
        const val PREFS_NAME = "material_showcaseview_prefs"
    }
}
