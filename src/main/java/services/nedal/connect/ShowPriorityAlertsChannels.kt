/*
 * Delegates straight to showChannels, adding no behaviour of its own.
 */
package services.nedal.connect

internal suspend fun MainActivity.showPriorityAlertsChannels() = showChannels()
