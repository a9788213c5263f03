/*
 * Compile-time constants for a trade identifier and the base URLs of three remote services.
 */
package ag.simplicity.lisa.service

object FlavorConstants {
    const val TradeID: String = "1"

    const val ServerURL: String = "https://www.wholesale.example"

    const val VMC_URL: String = "http://visual.example/vmp/"

    const val NEWS_URL: String = "https://feed.example/api/v1/news/"
}
