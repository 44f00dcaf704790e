/*
 * Binds a list of InstalledApps to item_exclude_app rows, each showing the app's icon, name,
 * package name and a checkbox for its state. Icons are looked up through the given PackageManager
 * on every bind. Each MyViewHolder forwards row taps with the row's adapter position to the shared
 * RecyclerViewClickListener. The adapter itself never changes the list or any state on click.
 */
package evbetra.app.speakerlouder90.adapters

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.models.InstalledApps
import java.util.ArrayList

class InstalledAppsAdapter(val context: Context, private val mPackageManager: PackageManager, val list: ArrayList<InstalledApps>,
                           private val recyclerViewClickListener: RecyclerViewClickListener) : RecyclerView.Adapter<InstalledAppsAdapter.MyViewHolder>() {

    /**
     * Writes each message at error level to Logcat and as an "E/"-prefixed line to the Crashlytics
     * log, so binding and count calls show up in crash reports.
     */
    private fun log(message: String, throwable: Throwable? = null) {
        Log.e(InstalledAppsAdapter::class.java.simpleName, message, throwable)
        FirebaseCrashlytics.getInstance().log("E/" + InstalledAppsAdapter::class.java.simpleName + ": " + message)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): MyViewHolder {
        log("onCreateViewHolder")
        val view = LayoutInflater.from(context).inflate(R.layout.item_exclude_app, viewGroup, false)
        return MyViewHolder(view, recyclerViewClickListener)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        log("onBindViewHolder : position = $position")
        val installedApps = list[position]
        try {
            holder.ivAppIcon.setImageDrawable(mPackageManager.getApplicationIcon(mPackageManager.getApplicationInfo(installedApps.packageName, 0)))
        } catch (e: PackageManager.NameNotFoundException) {
            log("onBindViewHolder : packageName = ${installedApps.packageName}", e)
            holder.ivAppIcon.setImageDrawable(mPackageManager.defaultActivityIcon)
        }
        holder.tvAppName.text = installedApps.appName
        holder.tvPackageName.text = installedApps.packageName
        // Holders are recycled, so the checkbox must be set on every bind, or a row would show the
        // previous row's state.
        holder.cbState.isChecked = installedApps.state
    }

    override fun getItemCount(): Int {
        log("getItemCount")
        return list.size
    }

    class MyViewHolder(itemView: View, private var recyclerViewClickListener: RecyclerViewClickListener) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val ivAppIcon: ImageView = itemView.findViewById(R.id.iv_app_icon)
        val tvAppName: TextView = itemView.findViewById(R.id.tv_app_name)
        var tvPackageName: TextView = itemView.findViewById(R.id.tv_package_name)
        var cbState: CheckBox = itemView.findViewById(R.id.cb_state)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // NO_POSITION means the holder is being removed or is not laid out yet, so the tap is
            // dropped rather than reporting an invalid index.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            recyclerViewClickListener.onItemClick(view, adapterPosition)
        }
    }
}
