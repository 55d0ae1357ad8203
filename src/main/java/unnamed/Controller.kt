/*
 * Holds step values for a caller; only the setters here change them. begin sets the target and
 * marks the step running. release clears only the running flag, so target, play time and reset
 * mode stay readable after it.
 */
package unnamed

// The transition side of FlowCollectJob: its target, play time and reset mode while a step runs.
class Controller {
    var target: Any? = null
        private set

    var playTimeMs = 0L
        private set

    var resetMode = 0f
        private set

    var isRunning = false
        private set

    fun begin(value: Any?) {
        target = value
        isRunning = true
    }

    fun setStartMs(ms: Long) {
        playTimeMs = ms
    }

    fun setResetMode(mode: Float) {
        resetMode = mode
    }

    fun release() {
        isRunning = false
    }
}
