package unnamed

import java.util.concurrent.CancellationException

// kind tells the throwing site apart: 0 for a replaced flow collector, 1 for an interrupted mutation.
class ScopedCancellationException(message: String, val kind: Int) : CancellationException(message)
