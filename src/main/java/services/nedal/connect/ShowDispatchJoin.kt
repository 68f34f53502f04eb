/*
 * Forwards path and id unchanged to join, returning whatever it returns.
 */
package services.nedal.connect

internal suspend fun MainActivity.showDispatchJoin(path: String, id: String) = join(path, id)
