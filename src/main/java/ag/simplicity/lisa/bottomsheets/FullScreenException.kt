/*
 * Exception type that FullScreenBottomSheet reports to Crashlytics when it has no context; its
 * constructors mirror Exception's.
 */
package ag.simplicity.lisa.bottomsheets

class FullScreenException: Exception {
    constructor(message: String) : super(message)
    constructor(message: String, cause: Throwable) : super(message, cause)
    constructor(cause: Throwable) : super(cause)
    constructor() : super()
}
