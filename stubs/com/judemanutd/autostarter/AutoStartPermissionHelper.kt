// Stand-in for AutoStarter's com.judemanutd.autostarter.AutoStartPermissionHelper (library not
// served), written from its callers: it knows the autostart settings screens of a few device makers
// and opens the first one that resolves on this device.
package com.judemanutd.autostarter

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Locale

class AutoStartPermissionHelper private constructor() {

    /**
     * Only these makers are listed; the public AutoStarter library also knows others, such as
     * Samsung and Nokia, so on those devices this stub finds no screen and answers false.
     */
    private val screensByMaker = mapOf(
        "xiaomi" to MIUI, "redmi" to MIUI, "poco" to MIUI,
        "letv" to listOf(ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity")),
        "huawei" to HUAWEI, "honor" to HUAWEI,
        "oppo" to listOf(
            ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
            ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")
        ),
        "vivo" to listOf(
            ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")
        ),
        "asus" to listOf(ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity")),
        "oneplus" to listOf(
            ComponentName("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity")
        )
    )

    fun isAutoStartPermissionAvailable(context: Context): Boolean = resolvingIntents(context).isNotEmpty()

    /**
     * Unlike the public library, this stub has no open or newTask arguments: it always tries to
     * open a screen, adding FLAG_ACTIVITY_NEW_TASK whenever the context is not an Activity.
     */
    fun getAutoStartPermission(context: Context): Boolean {
        for (intent in resolvingIntents(context)) {
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(intent)
                return true
            } catch (e: Exception) {
                // Try the next known screen.
            }
        }
        return false
    }

    /**
     * The maker is looked up from Build.MANUFACTURER here, while the public library matches
     * Build.BRAND.
     */
    private fun resolvingIntents(context: Context): List<Intent> =
        screensByMaker[Build.MANUFACTURER.lowercase(Locale.ROOT)].orEmpty()
            .map { Intent().setComponent(it) }
            .filter { context.packageManager.resolveActivity(it, 0) != null }

    companion object {
        private val MIUI = listOf(
            ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        )
        private val HUAWEI = listOf(
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")
        )
        private val INSTANCE by lazy { AutoStartPermissionHelper() }

        @JvmStatic
        fun getInstance(): AutoStartPermissionHelper = INSTANCE
    }
}
