package evtalor.nonstop.cam

import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.evtalor.supportsystem.SLog
import com.google.android.gms.ads.MobileAds
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import evtalor.nonstop.cam.enums.NChannel
import evtalor.nonstop.cam.helper.DraftDir
import evtalor.nonstop.cam.utils.MonetizationConstants
import evtalor.nonstop.cam.utils.NLog

/**
 * The application: sets up what every screen and the merging service read before any of them
 * starts, and holds the state they share.
 */
class App : Application() {

    companion object {
        const val APP_NAME = "Nonstop Cam"

        fun isInDebugMode(): Boolean = BuildConfig.DEBUG
    }

    /** The draft that MergingService is merging now, if any. */
    var draftDirUnderProcessing: DraftDir? = null

    /** Drafts that a screen merges in the foreground; the service skips them. */
    val draftsStartedByUser = mutableSetOf<DraftDir>()

    /**
     * This stays true until the first ON_START of the process.
     */
    var isAppInBackground = true
    var isServiceCancelled = false

    override fun onCreate() {
        super.onCreate()
        // SLog is set up first. Lines logged to it before init reach the Android log only.
        SLog.init(this)
        Settings.init(this)
        NLog.init(this)
        NChannel.values().forEach { it.getChannel(this) }
        Purchases.configure(PurchasesConfiguration.Builder(this, MonetizationConstants.REVENUE_CAT_ID).build())
        MobileAds.initialize(this)
        // ProcessLifecycleOwner sends ON_START when the first activity starts and ON_STOP after
        // the last one stops, so screen changes don't flip the flag.
        ProcessLifecycleOwner.get().lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) isAppInBackground = false
            if (event == Lifecycle.Event.ON_STOP) isAppInBackground = true
        })
    }
}
