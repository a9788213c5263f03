/*
 * Three kinds of buyer request: product, product-group query and search.
 */
package ag.simplicity.lisa.util

enum class BuyerRequestType {
    BuyerProductRequest,
    ProductGroupQueryRequest,
    BuyerSearchRequest
}
