/*
 * Writes the current practiceSession into the cache under its practice-session entry.
 */
package ru.dorvatra.rhythmerr.game

import ru.dorvatra.rhythmerr.persistence.Cache

/**
 * Runs in the caller's coroutine; any failure from put reaches the caller.
 */
suspend fun RhythmGame.savePracticeSession() {
    cache.put(Cache.CacheEntry.PRACTICE_SESSION, practiceSession)
}
