package dev.dorlevel.runemobile

/**
 * One dialogue-read result from the native layer: a snapshot `seq` plus the dialogue json.
 *
 * Wire format is "seq\njson". A missing newline yields `seq == -1` with an empty json object;
 * an unparsable seq also becomes -1.
 */
data class DialoguePublish(
    val seq: Long,
    val json: String,
) {
    companion object {
        /**
         * Only the first newline splits, so the json may hold newlines; "7\n{}" gives seq 7.
         */
        fun fromNative(raw: String): DialoguePublish {
            val nl = raw.indexOf('\n')
            if (nl < 0) return DialoguePublish(-1L, "{}")
            return DialoguePublish(raw.substring(0, nl).toLongOrNull() ?: -1L, raw.substring(nl + 1))
        }
    }
}
