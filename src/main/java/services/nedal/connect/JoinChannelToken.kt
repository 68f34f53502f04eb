/*
 * Joins a channel through a token path built from the id.
 */
package services.nedal.connect

internal suspend fun MainActivity.joinChannelToken(id: String) {
    join("/channels/$id/token")
}
