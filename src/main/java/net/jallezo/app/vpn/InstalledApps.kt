package net.jallezo.app.vpn

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.text.Collator
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * Enumerates launchable installed apps.
 *
 * A package counts if it has an activity in the launcher category of an
 * ACTION_MAIN intent. Our own package is always excluded.
 */
object InstalledApps {

    data class App(
        val packageName: String,
        val label: String,
        /**
         * true for FLAG_SYSTEM apps without FLAG_UPDATED_SYSTEM_APP;
         * updated system apps count as regular here.
         */
        val system: Boolean,
        /** Launcher icon as a PNG data URL, or null if the icon
         *  could not be read/converted. */
        val icon: String?,
    )

    fun list(context: Context): List<App> {
        val pm = context.packageManager
        val selfPackage = context.packageName
        val mainIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val launchable =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33 and later take ResolveInfoFlags; older levels use the int overload.
                pm.queryIntentActivities(mainIntent, PackageManager.ResolveInfoFlags.of(0L))
            } else {
                @Suppress("DEPRECATION")
                pm.queryIntentActivities(mainIntent, 0)
            }
        // One entry per package is enough; further activities of the same
        // package are skipped.
        val candidates = LinkedHashMap<String, ApplicationInfo>()
        for (resolveInfo in launchable) {
            val appInfo = resolveInfo.activityInfo?.applicationInfo ?: continue
            if (appInfo.packageName == selfPackage) continue
            // putIfAbsent keeps the first activity seen per package, and LinkedHashMap keeps query
            // order until the final sort.
            candidates.putIfAbsent(appInfo.packageName, appInfo)
        }
        // loadLabel/loadIcon are slow, so load them on a small worker pool.
        val workers = Executors.newFixedThreadPool(
            Runtime.getRuntime().availableProcessors().coerceIn(2, 4),
        )
        return try {
            // Each app is built on a worker thread; only PackageManager calls and local values are
            // touched there.
            val futures = candidates.values.map { appInfo ->
                workers.submit(Callable {
                    val system = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0 &&
                        (appInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
                    App(
                        packageName = appInfo.packageName,
                        label = appInfo.loadLabel(pm).toString().trim().ifEmpty { appInfo.packageName },
                        system = system,
                        icon = iconDataUrl(pm, appInfo),
                    )
                })
            }
            // Sort by label (German collation, secondary strength), then by package name.
            val collator: Collator = Collator.getInstance(Locale.GERMAN).apply {
                // Secondary strength ignores case but keeps accents apart, so "apple" and "Apple"
                // compare equal and fall through to the package-name tie-break.
                strength = Collator.SECONDARY
            }
            // get() waits for every app in submission order; an exception thrown inside a task
            // surfaces here wrapped in ExecutionException.
            futures.map { it.get() }
                .sortedWith { a, b ->
                    val compare = collator.compare(a.label, b.label)
                    if (compare != 0) compare else a.packageName.compareTo(b.packageName)
                }
        } finally {
            // shutdown lets queued tasks finish and stops the threads; without it each call would
            // leave a pool alive.
            workers.shutdown()
        }
    }

    /** Launcher icon rendered to a 48px PNG data URL, or null on failure. */
    private fun iconDataUrl(pm: PackageManager, appInfo: ApplicationInfo): String? {
        return try {
            val drawable = appInfo.loadIcon(pm)
            val bitmap = Bitmap.createBitmap(ICON_PX, ICON_PX, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, ICON_PX, ICON_PX)
            drawable.draw(canvas)
            val out = ByteArrayOutputStream(4096)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            // The pixels are already in the PNG bytes, so the bitmap can be freed before encoding.
            bitmap.recycle()
            "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        } catch (e: Exception) {
            // Only the exception type is logged; one bad icon yields null rather than failing the
            // whole list.
            Log.w("MantelApps", "icon for ${appInfo.packageName} failed: ${e.javaClass.simpleName}")
            null
        }
    }

    private const val ICON_PX = 48
}
