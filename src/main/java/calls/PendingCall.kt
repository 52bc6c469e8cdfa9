package calls

import handlers.ListHandler

/** A call waiting to be handed to its handler, by name. */
class PendingCall(val handler: ListHandler, val name: String)
