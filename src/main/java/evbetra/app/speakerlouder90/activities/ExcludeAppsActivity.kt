/*
 * Shows the installed apps in a searchable list where each app can be checked on or off one at a
 * time or all at once through a select-all box in the toolbar. appsListFull holds every app, and
 * appsListFilter holds the entries whose name or package contains the search text; the adapter
 * displays appsListFilter. Every edit sets state and isUserEdited and saves appsListFull under
 * "exclude_list" through SharedPrefManager. Loading starts in onCreate on a GlobalScope coroutine
 * and ends in InstalledAppsLoadedRunnable. A change to "exclude_list" in the "app_session"
 * preferences reloads both lists.
 */
package evbetra.app.speakerlouder90.activities

import android.app.ProgressDialog
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SearchView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.adapters.InstalledAppsAdapter
import evbetra.app.speakerlouder90.adapters.RecyclerViewClickListener
import evbetra.app.speakerlouder90.models.InstalledApps
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.SharedPrefManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.Locale

class ExcludeAppsActivity : AppCompatActivity(), SharedPreferences.OnSharedPreferenceChangeListener {

    internal var installedAppsAdapter: InstalledAppsAdapter? = null
    internal var appsListFull: ArrayList<InstalledApps> = ArrayList()
    /**
     * The adapter is built over this list, so the positions passed to onItemClick index into it;
     * it is cleared and refilled, then the adapter is notified.
     */
    internal var appsListFilter: ArrayList<InstalledApps> = ArrayList()
    private var rvAppsList: RecyclerView? = null
    private var svSearch: SearchView? = null
    private var cbSelectAll: CheckBox? = null
    /**
     * Shown by getAllInstalledApps and dismissed by InstalledAppsLoadedRunnable.
     */
    internal var loadingProgress: ProgressDialog? = null

    internal var mSessionManager: SharedPrefManager? = null
    private var mSharedPreferences: SharedPreferences? = null
    /**
     * Used for case-insensitive search; the filters dereference it with !!, so initUtils must have
     * run first.
     */
    internal var locale: Locale? = null

    /**
     * The throwable reaches logcat only, and Crashlytics gets the message text.
     */
    private fun log(msg: String, e: Throwable? = null) {
        Log.e("ExcludeAppsActivity", msg, e)
        FirebaseCrashlytics.getInstance().log("E/ExcludeAppsActivity: $msg")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        log("onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exclude_apps)
        // initUtils must run before setUpViews, because loading and filtering need mSessionManager
        // and locale.
        initUtils()
        setUpViews()
        CommonFunc.showInterstitialScreenOpen(this)
    }

    override fun onDestroy() {
        log("onDestroy")
        // Pairs with the registration in initUtils, so no preference callbacks reach a destroyed
        // activity.
        mSharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        log("onCreateOptionsMenu")
        menuInflater.inflate(R.menu.exclude_apps_menu, menu)

        val searchItem = menu!!.findItem(R.id.item_search)
        // The menu is built after onCreate, so svSearch and cbSelectAll stay null until then;
        // updateSelectAllCheckBox does nothing while cbSelectAll is null.
        svSearch = searchItem.actionView as SearchView
        val selectAllItem = menu.findItem(R.id.item_check_all)
        cbSelectAll = selectAllItem.actionView as CheckBox

        if (svSearch != null) {
            svSearch?.queryHint = getString(R.string.hint_search_apps)
        }

        if (svSearch != null) {
            // Looks up platform view ids by name; the ?. calls skip the styling if no view is
            // found.
            val searchText = svSearch?.findViewById<EditText>(resources.getIdentifier("android:id/search_src_text", null, null))
            searchText?.backgroundTintList = ContextCompat.getColorStateList(this, R.color.white)
        }
        if (svSearch != null) {
            val searchPlate = svSearch?.findViewById<ViewGroup>(resources.getIdentifier("android:id/search_plate", null, null))
            searchPlate?.setBackgroundResource(R.drawable.bg_search_view)
        }

        if (svSearch != null) {
            svSearch?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

                override fun onQueryTextSubmit(query: String): Boolean {
                    log("onQueryTextSubmit : query = $query")
                    return false
                }

                override fun onQueryTextChange(query: String): Boolean {
                    log("onQueryTextChange : query = $query")
                    // A match means the query is a substring of the lowercased name or package;
                    // for example "Cam" matches "Camera" or "com.android.camera". An empty query
                    // matches every app.
                    appsListFilter.clear()
                    appsListFilter.addAll(appsListFull.filter { it.appName.toLowerCase(locale!!).contains(query.toLowerCase(locale!!))
                            || it.packageName.toLowerCase(locale!!).contains(query.toLowerCase(locale!!)) })
                    installedAppsAdapter?.notifyDataSetChanged()
                    return false
                }
            })
        }

        if (cbSelectAll != null) {
            // The isPressed check limits this to user taps, because updateSelectAllCheckBox sets
            // isChecked in code, which also fires this listener and would otherwise overwrite
            // every app's state.
            cbSelectAll?.setOnCheckedChangeListener { buttonView, isChecked ->
                if (buttonView.isPressed) {
                    CommonFunc.showInterstitialButtonClick(this)

                    for (installedApps in appsListFilter) {
                        installedApps.state = isChecked
                        installedApps.isUserEdited = true
                    }
                    // Select-all changes every app, including those hidden by the current search.
                    for (installedApps in appsListFull) {
                        installedApps.state = isChecked
                        installedApps.isUserEdited = true
                    }
                    installedAppsAdapter?.notifyDataSetChanged()
                    // Saves the full list rather than the filtered subset, so apps hidden by the
                    // search keep their state.
                    mSessionManager?.putListObject("exclude_list", appsListFull)
                }
            }
        }

        // Loading may finish before the menu exists, so the box is synced once it is created.
        updateSelectAllCheckBox()
        return super.onCreateOptionsMenu(menu)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        log("onSharedPreferenceChanged : key = $key")
        // Rebuilds both lists from the stored data and reapplies the current query, so the screen
        // follows writes to "exclude_list" made anywhere.
        if (key == "exclude_list") {
            appsListFull.clear()
            appsListFull.addAll(mSessionManager?.getListObject("exclude_list", InstalledApps::class.java) ?: ArrayList())
            appsListFilter.clear()
            // A null query becomes "", so while there is no search view every app passes the
            // filter.
            appsListFilter.addAll(appsListFull.filter { it.appName.toLowerCase(locale!!).contains((svSearch?.query ?: "").toString().toLowerCase(locale!!))
                    || it.packageName.toLowerCase(locale!!).contains((svSearch?.query ?: "").toString().toLowerCase(locale!!)) })

            installedAppsAdapter?.notifyDataSetChanged()
            updateSelectAllCheckBox()
        }
    }

    private fun initUtils() {
        log("initUtils")
        mSessionManager = SharedPrefManager(this)
        mSharedPreferences = getSharedPreferences("app_session", Context.MODE_PRIVATE)
        mSharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        // Configuration.locales exists from API 24; older versions read the single locale field.
        // Both give the system locale, not the app's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = Resources.getSystem().configuration.locales[0]
        } else {
            locale = Resources.getSystem().configuration.locale
        }
    }

    private fun setUpViews() {
        log("setUpViews")
        setSupportActionBar(findViewById(R.id.toolbar))
        rvAppsList = findViewById(R.id.rv_apps_list)

        // Must be created before getAllInstalledApps, which dereferences it with !!.
        loadingProgress = ProgressDialog(this)
        loadingProgress?.setMessage(getString(R.string.loading_wait))

        setUpRecyclerView()
        getAllInstalledApps()
    }

    private fun setUpRecyclerView() {
        // rvAppsList!! relies on the findViewById call in setUpViews having run first.
        CommonFunc.setRecyclerViewDivider(this, rvAppsList!!)
        installedAppsAdapter = InstalledAppsAdapter(this, packageManager, appsListFilter, object: RecyclerViewClickListener {
            override fun onItemClick(view: View, position: Int) {
                log("installedAppsAdapter : onItemClick : position = " + position)
                CommonFunc.showInterstitialButtonClick(this@ExcludeAppsActivity)
                // position indexes the filtered list, so the tapped row's state is flipped there
                // first.
                appsListFilter[position].state = !appsListFilter[position].state
                appsListFilter[position].isUserEdited = true

                val size = appsListFull.size
                // Copies the new state to every full-list entry with the same package name and app
                // name, so duplicates stay in step.
                for (i in 0 until size) {
                    if (appsListFull[i].packageName == appsListFilter[position].packageName
                            && appsListFull[i].appName == appsListFilter[position].appName) {
                        appsListFull[i].state = appsListFilter[position].state
                        appsListFull[i].isUserEdited = true
                    }
                }
                // Redraws only the tapped row, then saves and resyncs select-all.
                installedAppsAdapter?.notifyItemChanged(position)
                mSessionManager?.putListObject("exclude_list", appsListFull)
                updateSelectAllCheckBox()
            }
        })
        rvAppsList?.adapter = installedAppsAdapter
    }

    private fun getAllInstalledApps() {
        log("getInstalledApps")
        if (!loadingProgress!!.isShowing)
            loadingProgress?.show()
        // InstalledAppsLoader, built with this activity, is the coroutine body.
        GlobalScope.launch(block = InstalledAppsLoader(this@ExcludeAppsActivity))
    }

    /**
     * Returns isUserEdited of the first entry with this package name, or false if none matches.
     */
    internal fun getUserEdited(mPackageName: String, sharedPrefList: ArrayList<InstalledApps>): Boolean {
        for (i in sharedPrefList)
            if (i.packageName == mPackageName)
                return i.isUserEdited
        return false
    }

    internal fun updateSelectAllCheckBox() {
        log("updateSelectAllCheckBox")
        if (cbSelectAll != null) {
            // An empty list leaves the box unchanged, because isAllSelected would return true for
            // it.
            if (appsListFull.isNotEmpty())
                cbSelectAll?.isChecked = isAllSelected()
        }
    }

    /**
     * True only when every app's state is true, so one unchecked app clears select-all.
     */
    private fun isAllSelected(): Boolean {
        log("isAllSelected")
        for (installedApps in appsListFull) {
            if (!installedApps.state) {
                return false
            }
        }
        return true
    }
}
