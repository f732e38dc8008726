/*
 * Keeps a bounded log of revision numbers and the ids each one changed, tied to one scope, so
 * callers can ask which ids changed between two revisions. record appends entries, clearing the
 * log when the scope changes or a revision fails to advance, and trims the oldest past
 * maxRevisions; changesSince walks consecutive entries and returns null whenever the answer is
 * incomplete.
 */
package com.selvero.xyxpos.core.util

import java.util.ArrayDeque

internal class CoreRevisionChangeJournal<S : Any>(
    private val maxRevisions: Int = 128,
    private val maxChangedIds: Int = 64
) {
    init {
        require(maxRevisions > 0 && maxChangedIds > 0)
    }

    private data class Entry(val revision: Long, val ids: Set<Long>?)

    private var scope: S? = null
    private val entries = ArrayDeque<Entry>()

    @Synchronized
    fun record(revision: Long, committedScope: S?, changedIds: Collection<Long>?) {
        if (scope != committedScope) {
            entries.clear()
            scope = committedScope
        }
        if (entries.lastOrNull()?.let { revision <= it.revision } == true) entries.clear()
        // Ids become null, meaning unknown, when missing, empty, over maxChangedIds or holding a
        // non-positive id.
        entries.addLast(
            Entry(
                revision,
                changedIds.takeIf { !it.isNullOrEmpty() && it.size <= maxChangedIds && it.all { id -> id > 0L } }
                    ?.toSet()
            )
        )
        while (entries.size > maxRevisions) entries.removeFirst()
    }

    @Synchronized
    fun changesSince(expectedScope: S, fromRevision: Long, toRevision: Long): Set<Long>? {
        if (scope != expectedScope || fromRevision < 0L || toRevision < fromRevision) return null
        if (fromRevision == toRevision) return emptySet()
        val result = mutableSetOf<Long>()
        var expected = fromRevision
        for (entry in entries) {
            if (entry.revision <= fromRevision) continue
            if (entry.revision > toRevision) break
            // With fromRevision 4 and stored revisions 5 and 7, revision 6 is missing, so the
            // result is null.
            if (entry.revision != expected + 1L) return null
            val ids = entry.ids ?: return null
            result += ids
            if (result.size > maxChangedIds) return null
            expected = entry.revision
        }
        return result.takeIf { expected == toRevision }
    }

    @Synchronized
    fun clear() {
        entries.clear()
        scope = null
    }
}
