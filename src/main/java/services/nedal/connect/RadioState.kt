/*
 * The states of a push-to-talk session, published by RadioService and shown by MainActivity.
 */
package services.nedal.connect

enum class RadioState {
    IDLE,
    CONNECTING,
    LISTENING,
    TRANSMITTING,
    BUSY,
    UNAVAILABLE,
    RECONNECTING,
    FAILED,
}
