package de.garlenex.roomex.storage.model.relation

/**
 * The operations of a relation field that cascade to its children. Flags are combined with [or].
 */
@JvmInline
value class Cascade(private val flags: Int) {

    infix fun or(other: Cascade) = Cascade(flags or other.flags)

    /**
     * True only when every bit of flag is set, so hasFlag(Insert or Read) needs both.
     */
    fun hasFlag(flag: Cascade) = (flags and flag.flags) == flag.flags

    companion object {
        /**
         * Each flag is its own bit, so or-ing all four gives 15 and loses none.
         */
        val Insert = Cascade(1)
        val Read = Cascade(2)
        val Update = Cascade(4)
        val Delete = Cascade(8)
    }
}
