package reporting

import priority.DeliveryPriority

/** Reports waiting for upload through a transport. */
class UploadQueue(val transport: Transport)

class Transport(val context: TransportContext)

/** The backend reports go to, and the priority they go at. */
data class TransportContext(val backendName: String, val priority: DeliveryPriority = DeliveryPriority.DEFAULT) {
    fun withPriority(priority: DeliveryPriority): TransportContext = copy(priority = priority)
}
