package ai.dalvazo.dictateauto

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Car-select preferences. Tiles & autostart come from the server and are
 * cached in SharedPreferences; reads are served from the cache.
 */
object DictatePrefs {

    private const val SP = "dictate_prefs"
    private const val K_TILE1 = "car_tile1"
    private const val K_TILE2 = "car_tile2"
    private const val K_AUTOSTART = "car_autostart"

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Stored values are normalized on read, so an unknown value reads as agent. The defaults are
     * agent for tile1 and amazon for tile2.
     */
    fun tile1(context: Context): String =
        Dest.normalize(sp(context).getString(K_TILE1, Dest.AGENT))

    fun tile2(context: Context): String =
        Dest.normalize(sp(context).getString(K_TILE2, Dest.AMAZON))

    /** Start recording immediately when a recording screen opens in the car. */
    fun autoStart(context: Context): Boolean =
        sp(context).getBoolean(K_AUTOSTART, false)

    /** Single-dest alias = primary tile. */
    fun defaultDest(context: Context): String = tile1(context)

    /**
     * Pull prefs from the server into the local cache (blocking; call off the UI thread).
     * [onUpdated] runs on the calling thread when the cache actually changed.
     */
    fun refresh(context: Context, onUpdated: (() -> Unit)? = null) {
        // A malformed body (JSONException) or a network error lands in the catch below and leaves
        // the cache unchanged.
        try {
            val req = Request.Builder()
                .url("${BuildConfig.BASE_URL}/api/prefs")
                .get()
                .build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return
                val raw = resp.body?.string() ?: return
                val car = JSONObject(raw).optJSONObject("car") ?: return
                val tile1 = Dest.normalize(car.optString("tile1", Dest.AGENT))
                val tile2 = Dest.normalize(car.optString("tile2", Dest.AMAZON))
                val autoStart = car.optBoolean("autoStart", false)
                val sp = sp(context)
                // The old values are read before writing. An absent key reads as null, so the
                // first successful refresh always counts as changed.
                val changed =
                    sp.getString(K_TILE1, null) != tile1 ||
                    sp.getString(K_TILE2, null) != tile2 ||
                    sp.getBoolean(K_AUTOSTART, false) != autoStart
                // apply() writes to disk asynchronously, but later reads in this process see the
                // new values at once.
                sp.edit()
                    .putString(K_TILE1, tile1)
                    .putString(K_TILE2, tile2)
                    .putBoolean(K_AUTOSTART, autoStart)
                    .apply()
                // This runs inside the try, so an exception thrown by onUpdated is swallowed by
                // the catch below.
                if (changed) onUpdated?.invoke()
            }
        } catch (_: Exception) {
            // offline / transient — keep the cached values
        }
    }

    /**
     * Any context passed in resolves to the same app-wide preferences file.
     */
    private fun sp(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(SP, Context.MODE_PRIVATE)
}
