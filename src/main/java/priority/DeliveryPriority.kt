/*
 * Delivery levels a TransportContext carries; DEFAULT is its default priority.
 */
package priority

enum class DeliveryPriority {
    DEFAULT,
    VERY_LOW,
    HIGHEST,
}
