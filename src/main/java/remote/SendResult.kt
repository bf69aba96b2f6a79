package remote

sealed class SendResult {
    object SendSuccess : SendResult()
    /** Not sent; the report stays stored and is retried later. */
    object NetworkStopped : SendResult()
}
