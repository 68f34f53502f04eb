/*
 * Delegates straight to showPriorityAlerts and adds no behavior of its own.
 */
package services.nedal.connect

private suspend fun MainActivity.showPriorityAlertsFromChannels() = showPriorityAlerts()
