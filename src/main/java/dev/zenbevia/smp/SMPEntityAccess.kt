/*
 * Mutable holder for an access type, an access value and optional expiry text.
 */
package dev.zenbevia.smp

class SMPEntityAccess {
    var accessType = 0
    var access = 0
    var expires: String? = null
}
