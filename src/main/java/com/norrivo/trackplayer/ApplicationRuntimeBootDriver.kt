/*
 * Boots the bridgeless ReactHost attached to the Application and reports the outcome as a
 * RuntimeBootResult. isSupported tells callers whether start can succeed, because start throws
 * when there is no ReactHost. The host's start task begins on the caller's thread, and a single
 * daemon thread blocks until it finishes, then calls completion on that thread. Boots requested
 * close together queue on that one thread and are reported in order.
 */
package com.norrivo.trackplayer

import android.content.Context
import com.facebook.react.ReactHost
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class ApplicationRuntimeBootDriver(
    private val completionExecutor: ExecutorService =
        Executors.newSingleThreadExecutor { runnable: Runnable ->
            Thread(runnable, "rntp-react-runtime-boot").apply { isDaemon = true }
        }
) : RuntimeBootDriver {
    // Uses the same lookup as start, so a true result means start will find a host.
    override fun isSupported(applicationContext: Context): Boolean {
        return ReactRuntimeCompat.reactHost(applicationContext) != null
    }

    override fun start(
        applicationContext: Context,
        completion: (RuntimeBootResult) -> Unit,
    ) {
        val reactHost =
            ReactRuntimeCompat.reactHost(applicationContext)
                ?: throw IllegalStateException(
                    "RNTP cold-start boot requires the bridgeless ReactHost on the Application"
                )
        startReactHost(applicationContext, reactHost, completion)
    }

    private fun startReactHost(
        applicationContext: Context,
        reactHost: ReactHost,
        completion: (RuntimeBootResult) -> Unit,
    ) {
        // Starting the host does not block; only the wait below runs on the executor.
        val task = reactHost.start()
        completionExecutor.execute {
            try {
                task.waitForCompletion()
                val result =
                    when {
                        task.isCancelled() -> RuntimeBootResult.Cancelled
                        // A faulted task with no stored error still reports Faulted, using a
                        // generic IllegalStateException.
                        task.isFaulted() ->
                            RuntimeBootResult.Faulted(
                                task.getError() ?: IllegalStateException("ReactHost.start() failed")
                            )
                        else ->
                            RuntimeBootResult.Completed(
                                ReactRuntimeCompat.currentReactContext(applicationContext)
                            )
                    }
                completion(result)
            } catch (_: InterruptedException) {
                // Sets the interrupt flag again after catching the exception, then reports the
                // interrupted wait as Cancelled.
                Thread.currentThread().interrupt()
                completion(RuntimeBootResult.Cancelled)
            } catch (throwable: Exception) {
                // Failures from the wait or from reading the context become Faulted, so completion
                // is still called once.
                completion(RuntimeBootResult.Faulted(throwable))
            }
        }
    }

}
