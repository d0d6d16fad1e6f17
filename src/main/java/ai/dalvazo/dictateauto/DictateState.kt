package ai.dalvazo.dictateauto

/**
 * Each state maps to one layout in DictateScreen.onGetTemplate; states with no layout of their own
 * show the destination tiles.
 */
sealed class DictateState {

    object Idle : DictateState()

    /** A recording to [dest] is being started. */
    data class Starting(val dest: String) : DictateState()

    /** Actively recording to [dest]. */
    data class Recording(val startedAtMs: Long, val dest: String) : DictateState()

    object Uploading : DictateState()

    /** Last recording was sent. */
    data class Done(val durationLabel: String) : DictateState()

    /** [count] recordings are saved and will sync later. */
    data class Queued(val count: Int) : DictateState()

    /** Something failed; [message] is shown on the car screen. */
    data class Error(val message: String) : DictateState()
}
