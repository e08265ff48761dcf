/*
 * Measures elapsed wall-clock milliseconds and logs them with Timber under the "Stopwatch" tag.
 * start resets both marks. Each lap logs the time since the previous lap, or since start, and then
 * moves the lap mark. stop logs the time since start and resets nothing.
 */
package sanity.podcast.freak

import timber.log.Timber

class Stopwatch {
    private var startTime: Long = System.currentTimeMillis()
    private var lapTime: Long = System.currentTimeMillis()

    fun start() {
        startTime = System.currentTimeMillis()
        lapTime = System.currentTimeMillis()
    }

    fun lap() {
        logCaller()
        val currentTime = System.currentTimeMillis()
        Timber.tag("Stopwatch").d("Lap time: %s ms", currentTime - lapTime)
        lapTime = currentTime
    }

    fun stop() {
        val totalTime = System.currentTimeMillis() - startTime
        Timber.tag("Stopwatch").d("Total time: %s ms", totalTime)
    }

    private fun logCaller() {
        val stackTrace = Throwable().stackTrace
        if (stackTrace.size >= 2) {
            // Frame 0 is logCaller and frame 1 is lap, so frame 2 is the code that called lap.
            val caller = stackTrace[2]
            Timber.tag("Stopwatch").i("Called from: ${caller.methodName} (line ${caller.lineNumber})")
        }
    }
}
