package barcode

import channel.MethodResult

/** Holds the method call that waits for the next scan. */
class ScanController {
    @Volatile
    var pendingResult: MethodResult? = null
}
