package evtalor.nonstop.cam.ui.activities

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.karumi.dexter.Dexter

import evtalor.nonstop.cam.App
import evtalor.nonstop.cam.R
import evtalor.nonstop.cam.Settings
import evtalor.nonstop.cam.databinding.ActivityDraftListBinding
import evtalor.nonstop.cam.helper.DraftDir
import evtalor.nonstop.cam.helper.DraftJsonManager
import evtalor.nonstop.cam.services.MergingService
import evtalor.nonstop.cam.ui.views.NImageView
import evtalor.nonstop.cam.utils.DateTimeUtils
import evtalor.nonstop.cam.utils.FileUtils
import evtalor.nonstop.cam.utils.MonetizationConstants
import evtalor.nonstop.cam.utils.Utils

/**
 * Lists the drafts under the root drafts folder, newest recording first, and lets each be resumed
 * or exported while the merging service's progress is shown on its row.
 */
class DraftListActivity : MergeProgressReceivingActivity() {
    companion object {
        // Request code used when opening the export screen of a draft
        private const val EXPORT_REQUEST_CODE = 31874
    }

    var binding: ActivityDraftListBinding? = null
    var draftDirSelectedForExporting: DraftDir? = null
    var interstitialAd: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDraftListBinding.inflate(layoutInflater)
        binding?.root?.let { setContent(it) }
        setTitle(R.string.my_drafts)
        addButtonToStart(createImageButtonForToolbar(R.drawable.ic_back, true) {
            onBackPressedDispatcher.onBackPressed()
        })
        binding?.recyclerView?.layoutManager = LinearLayoutManager(this)
        // These action strings must match the ones the merging service broadcasts.
        registerLocalReceiver(mergeEndedReceiver, IntentFilter("ACTION_SINGLE_DRAFT_MERGE_COMPLETED_IN_SERVICE").apply {
            addAction("ACTION_ALL_DRAFTS_COMPLETED_IN_SERVICE")
        })
        loadDrafts()
        if (!Settings.isSubscribed) {
            loadNativeAd()
        }
    }

    override fun onDestroy() {
        // This matches the registration in onCreate.
        unregisterLocalReceiver(mergeEndedReceiver)
        super.onDestroy()
    }

    /** Once the service is done with a draft, or with all of them, the rows it merged are reread. */
    private val mergeEndedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // There is no adapter until loadDrafts finishes, so broadcasts that arrive before then
            // are dropped.
            val adapter = binding?.recyclerView?.adapter as? DraftsAdapter ?: return
            // filter makes a copy, so refreshDraftInList can remove rows from drafts during the
            // loop.
            adapter.drafts.filter { it.state == DraftState.MERGING }.forEach { adapter.refreshDraftInList(it.draftDir, DraftState.IDLE) }
        }
    }

    override fun onResume() {
        super.onResume()
        // A shown interstitial is dropped by its callback, so a fresh one is loaded on return.
        if (!Settings.isSubscribed) {
            loadInterstitialAd()
        }
    }

    /**
     * Reads every draft's info.json on a pool thread, then shows them on the main thread sorted by
     * their last recording, newest first.
     */
    private fun loadDrafts() {
        binding?.progressBar?.visibility = View.VISIBLE
        binding?.emptyView?.visibility = View.GONE
        AsyncTask.THREAD_POOL_EXECUTOR.execute {
            // listFiles returns null when the folder is missing or unreadable, which is treated as
            // no drafts.
            val drafts = (FileUtils.getRootDraftsDir(this).listFiles() ?: arrayOf())
                .filter { it.isDirectory }
                .map { DraftDir(it) }
                .map { DraftItemDataHolder(it, getDraftState(it)) }
                .sortedByDescending { it.draftJsonData.lastModified }
                .toMutableList()
            runOnUiThread {
                // The activity may have closed while the drafts were read.
                if (isActivityFinishingOrDestroyed()) return@runOnUiThread
                log("${drafts.size} draft(s) found")
                binding?.progressBar?.visibility = View.GONE
                binding?.recyclerView?.adapter = DraftsAdapter(drafts)
                showEmptyViewIfNoDrafts()
            }
        }
    }

    private fun showEmptyViewIfNoDrafts() {
        // No adapter yet counts as empty.
        val isEmpty = (binding?.recyclerView?.adapter?.itemCount ?: 0) == 0
        binding?.emptyView?.visibility = if (isEmpty) View.VISIBLE else View.GONE
        binding?.recyclerView?.visibility = if (isEmpty) View.GONE else View.VISIBLE
    }

    private fun getDraftState(draftDir: DraftDir): DraftState {
        // A draft is MERGING only while the service runs and the app records it as the one being
        // processed.
        return if (MergingService.isRunning() && app.draftDirUnderProcessing == draftDir) DraftState.MERGING else DraftState.IDLE
    }

    private fun loadInterstitialAd() {
        // At most one interstitial is held; a second load is skipped until the loaded one is shown.
        if (interstitialAd != null) return
        val adId =
            if (App.isInDebugMode()) MonetizationConstants.INTERSTITIAL_AD_TEST_ID else MonetizationConstants.INTERSTITIAL_AD_REAL_ID
        InterstitialAd.load(
            this, adId, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    // No failure handler is set, so interstitialAd stays null on failure and the
                    // next onResume tries again.
                    interstitialAd = ad
                }
            })
    }

    private fun loadNativeAd() {
        val adId =
            if (App.isInDebugMode()) MonetizationConstants.NATIVE_AD_TEST_ID else MonetizationConstants.NATIVE_AD_REAL_ID
        AdLoader.Builder(this, adId)
            .withAdListener(NativeAdFailureListener(this))
            .build()
            .loadAd(AdRequest.Builder().build())
    }

    /**
     * Opens the export screen of [draftDir]; [onDone] runs when the user comes back from it.
     */
    fun startExportActivity(draftDir: DraftDir, onDone: () -> Unit) {
        log("export pressed of draft " + draftDir.name)
        val exportIntent = Intent(activity, ExportActivity::class.java)
        exportIntent.putExtra("IS_FROM_RECORDING", false)
        // The cast selects the Parcelable overload of putExtra, which ExportActivity reads with
        // getParcelableExtra.
        exportIntent.putExtra("DRAFT_DIR_PATH", draftDir as Parcelable)
        // onDone runs whatever result the export screen returns.
        startActivityForResult(exportIntent, EXPORT_REQUEST_CODE) { _, _, _ -> onDone() }
    }

    /**
     * The draft being merged gets the new progress; a row still marked as merging for another draft
     * is reread, since the service has moved on from it.
     */
    override fun onDraftProgress(draftDir: DraftDir, progress: Float) {
        val adapter = binding?.recyclerView?.adapter as? DraftsAdapter ?: return
        adapter.drafts.filter { it.draftDir != draftDir && it.state == DraftState.MERGING }
            .forEach { adapter.refreshDraftInList(it.draftDir, DraftState.IDLE) }
        // The progress is stored before the refresh so that bind shows it.
        adapter.drafts.find { it.draftDir == draftDir }?.progress = progress
        adapter.refreshDraftInList(draftDir, DraftState.MERGING)
    }

    /**
     * Whether the merging service is working on a draft now; everything else a row shows is read
     * from the draft's info.json.
     */
    enum class DraftState { IDLE, MERGING }

    class DraftItemDataHolder(val draftDir: DraftDir, var state: DraftState) {
        /**
         * This reads info.json from disk; loadDrafts builds these on a pool thread.
         */
        var draftJsonData: DraftJsonManager.DraftJsonData = draftDir.createDraftJsonManager().draftJsonData
        var progress = 0f
    }

    /**
     * Inner, so it can use the activity's getDraftState and showEmptyViewIfNoDrafts.
     */
    inner class DraftsAdapter(val drafts: MutableList<DraftItemDataHolder>) :
        RecyclerView.Adapter<DraftsAdapter.DraftItemViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DraftItemViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_draft, parent, false)
            return DraftItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: DraftItemViewHolder, position: Int) {
            holder.bind(drafts[position])
        }

        override fun getItemCount(): Int = drafts.size

        /**
         * Rereads the draft's info.json into its row with [state]. A draft no longer on disk loses
         * its row, and false is returned then or when the draft has no row.
         */
        fun refreshDraftInList(draftDir: DraftDir, state: DraftState = getDraftState(draftDir)): Boolean {
            val index = drafts.indexOfFirst { it.draftDir == draftDir }
            if (index < 0) return false
            // For example, a draft deleted from the export screen.
            if (!draftDir.exists()) {
                drafts.removeAt(index)
                notifyItemRemoved(index)
                // Removing the last row shows the empty view.
                showEmptyViewIfNoDrafts()
                return false
            }
            drafts[index].state = state
            drafts[index].draftJsonData = draftDir.createDraftJsonManager().draftJsonData
            notifyItemChanged(index)
            return true
        }

        inner class DraftItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val draftThumbnail: NImageView = itemView.findViewById(R.id.draftThumbnail)
            private val draftName: TextView = itemView.findViewById(R.id.draftName)
            private val draftDate: TextView = itemView.findViewById(R.id.draftDate)
            private val draftDuration: TextView = itemView.findViewById(R.id.draftDuration)
            private val draftState: TextView = itemView.findViewById(R.id.draftState)
            private val draftResume: View = itemView.findViewById(R.id.draftResume)
            private val draftExport: View = itemView.findViewById(R.id.draftExport)

            fun bind(item: DraftItemDataHolder) {
                val draftJsonData = item.draftJsonData
                draftName.text = draftJsonData.name
                draftDate.text = DateTimeUtils.getReadablePastDate(activity, draftJsonData.lastModified)
                draftDuration.text = DateTimeUtils.getDurationFromMillis(draftJsonData.duration)
                val thumbnail = item.draftDir.getCachedThumbnail()
                if (thumbnail != null) {
                    draftThumbnail.load(Uri.fromFile(thumbnail))
                } else {
                    draftThumbnail.setImageResource(R.color.black)
                }
                // A merged draft shows no state; one the service works on shows its percentage.
                draftState.visibility = if (draftJsonData.isMerged && item.state == DraftState.IDLE) View.GONE else View.VISIBLE
                // A draft that is not merged and that the service is not working on shows
                // under_processing.
                draftState.text =
                    if (item.state == DraftState.MERGING) Utils.formatPercentageEnUs(item.progress) else getString(R.string.under_processing)

                draftResume.setOnClickListener {
                    // Resuming records again, so the camera and microphone are asked for first.
                    Dexter.withContext(activity)
                        .withPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                        .withListener(
                            DraftPermissionsListener(item, this@DraftListActivity, this@DraftsAdapter, this)
                        )
                        .check()
                }

                draftExport.setOnClickListener {
                    // While the service merges, the export waits behind its progress dialogs.
                    if (MergingService.isRunning() && item.draftDir.isNotReadyForExporting()) {
                        showMergeProgress()
                        return@setOnClickListener
                    }
                    // Kept on the activity, since the ad callback gets only the activity.
                    draftDirSelectedForExporting = item.draftDir
                    // A loaded interstitial is shown first; its callback starts the export when
                    // dismissed.
                    interstitialAd?.let { ad ->
                        ad.fullScreenContentCallback = InterstitialAdCallback(this@DraftListActivity)
                        ad.show(this@DraftListActivity)
                        return@setOnClickListener
                    }
                    startExportActivity(item.draftDir) {
                        // The row is reread, and removed when the draft was deleted in the export
                        // screen.
                        refreshDraftInList(item.draftDir)
                        draftDirSelectedForExporting = null
                    }
                }
            }
        }
    }
}
