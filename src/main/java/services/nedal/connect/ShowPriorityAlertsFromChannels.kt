/*
 * Delegates straight to showPriorityAlerts and adds no behavior of its own.
 */
package services.nedal.connect

internal suspend fun MainActivity.showPriorityAlertsFromChannels() = showPriorityAlerts()
