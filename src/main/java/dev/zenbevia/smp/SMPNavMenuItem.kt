/*
 * Read-only value holder for seven text fields and one integer, all set at construction.
 */
package dev.zenbevia.smp

class SMPNavMenuItem(val objId: String, val desc: String, val date: String, val entity: String, val url: String, val text: String, val target: String, val icon: Int) {
}
