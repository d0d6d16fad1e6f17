package ai.dalvazo.dictateauto

/**
 * Target of a dictation.
 *   Agent  -> Telegram preview + OB1 (default)
 *   Amazon -> Amazon endpoint only (no Telegram)
 */
object Dest {
    const val AGENT = "agent"
    const val AMAZON = "amazon"

    /**
     * Any value other than exactly "amazon" maps to agent, including null, "Amazon" and typos.
     */
    fun normalize(d: String?): String =
        if (d == AMAZON) AMAZON else AGENT

    fun label(d: String?): String =
        if (normalize(d) == AMAZON) "Amazon" else "Agent"
}
