/*
 * Bundles the coroutine scopes the app runs work on, with suspend helpers that run a block inside
 * each one through withContext. The caller always supplies ui; audio defaults to a private
 * single-thread executor, core defaults to that same audio scope, and io defaults to a supervisor
 * scope on Dispatchers.IO.
 */
package ru.dorvatra.rhythmerr

import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

import org.koin.core.component.KoinComponent

class CoroutineScopes(
    val ui: CoroutineScope,
    val audio: CoroutineScope = CoroutineScope(
        Executors.newSingleThreadExecutor {
            /**
             * Only one thread backs this dispatcher, so audio work, and core work while core
             * shares it, runs one task at a time.
             */
            Thread(it, "audio")
        }.asCoroutineDispatcher()
    ),
    val core: CoroutineScope = audio,
    val io: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
) : KoinComponent {
    suspend fun<T> withAudioContext(block: suspend CoroutineScope.() -> T): T =
        withContext(audio.coroutineContext, block)

    suspend fun<T> withUiContext(block: suspend CoroutineScope.() -> T): T =
        withContext(ui.coroutineContext, block)

    suspend fun<T> withCoreContext(block: suspend CoroutineScope.() -> T): T =
        withContext(core.coroutineContext, block)

    suspend fun<T> withIoContext(block: suspend CoroutineScope.() -> T): T =
        withContext(io.coroutineContext, block)
}
