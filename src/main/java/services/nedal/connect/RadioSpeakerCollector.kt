/*
 * Refreshes the radio speaker display on every emission; the emitted string itself is ignored.
 */
package services.nedal.connect

import kotlinx.coroutines.flow.FlowCollector

internal class RadioSpeakerCollector(
    private val activity: MainActivity,
) : FlowCollector<String> {
    override suspend fun emit(value: String) = activity.updateRadioSpeaker()
}
