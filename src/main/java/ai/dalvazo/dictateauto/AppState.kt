package ai.dalvazo.dictateauto

import android.content.Context
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** Process-wide live state. */
object AppState {
    @Volatile var state: DictateState = DictateState.Idle
        private set

    // Mic is allowed while the car is connected OR the phone app is foreground.
    @Volatile var carConnected: Boolean = false
    @Volatile var appForeground: Boolean = false

    /** Mic/voice permitted — car connected (hands-free driving) or phone in hand. */
    fun voiceAllowed(): Boolean = carConnected || appForeground

    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    /**
     * Listeners run synchronously on the calling thread after the new state is stored. The
     * copy-on-write list lets a listener add or remove itself during dispatch without a
     * ConcurrentModificationException.
     */
    fun update(newState: DictateState) {
        state = newState
        listeners.forEach { it.invoke() }
    }

    fun addListener(l: () -> Unit) = listeners.add(l)
    fun removeListener(l: () -> Unit) = listeners.remove(l)

    /** Local dir holding .m4a files waiting to be processed. */
    fun queueDir(context: Context): File =
        File(context.filesDir, "queue").apply { mkdirs() }

    /**
     * Returns the files in name order. If the directory can't be listed, listFiles gives null and
     * this returns an empty list.
     */
    fun queuedFiles(context: Context): List<File> =
        queueDir(context).listFiles { f -> f.extension == "m4a" }
            ?.sortedBy { it.name } ?: emptyList()

    /** "m:ss" for a duration in seconds. */
    fun formatDuration(seconds: Long): String {
        // Minutes are not capped at 59. For example, 125 gives "2:05" and 3700 gives "61:40".
        val m = seconds / 60
        val s = seconds % 60
        return "%d:%02d".format(m, s)
    }

    data class ParsedRec(
        val recordedAtMs: Long,
        val durationSec: Long,
        val dest: String,
        val part: Int,
    )

    /** Parse fields from a queue filename
     *  (<prefix>_<ts>_<dur>_<dest>_p<N>.m4a); missing fields get defaults. */
    fun parseRec(f: File): ParsedRec {
        /**
         * For example, "rec_1700000000000_95_amazon_p2" gives timestamp 1700000000000, 95 s,
         * amazon and part 2. A missing or non-numeric timestamp becomes the current time.
         */
        val parts = f.nameWithoutExtension.split("_")
        return ParsedRec(
            recordedAtMs = parts.getOrNull(1)?.toLongOrNull() ?: System.currentTimeMillis(),
            durationSec = parts.getOrNull(2)?.toLongOrNull() ?: 0L,
            dest = Dest.normalize(parts.getOrNull(3)),
            part = parts.getOrNull(4)?.removePrefix("p")?.toIntOrNull() ?: 0,
        )
    }
}
