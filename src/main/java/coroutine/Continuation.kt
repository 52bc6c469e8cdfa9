package coroutine

/** What resumes the caller once an update is done; the caller hands it in. */
interface Continuation
