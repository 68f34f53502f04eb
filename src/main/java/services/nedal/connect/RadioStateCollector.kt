/*
 * Maps each radio state from a flow onto the activity's screen. Connecting and failure become
 * status messages, and active states show the radio view. Once the radio goes idle, the user
 * returns to login or channels.
 */
package services.nedal.connect

import kotlinx.coroutines.flow.FlowCollector

internal class RadioStateCollector(
    private val activity: MainActivity,
) : FlowCollector<RadioState> {
    override suspend fun emit(value: RadioState) {
        when (value) {
            RadioState.CONNECTING -> activity.showStatus(R.string.joining)
            RadioState.RECONNECTING, RadioState.LISTENING, RadioState.TRANSMITTING,
            RadioState.BUSY, RadioState.UNAVAILABLE -> activity.showRadio(value)
            RadioState.FAILED -> if (activity.foreground) activity.showStatus(R.string.failed)
            // IDLE acts only while the radio view is showing. The flag is cleared first, so a
            // repeated IDLE does nothing.
            RadioState.IDLE -> if (activity.showingRadio) {
                activity.showingRadio = false
                // With no session the user goes back to login; otherwise channels are loaded
                // through runRequest.
                if (activity.session == null) activity.showLogin()
                else activity.runRequest { activity.showChannels() }
            }
        }
    }
}
