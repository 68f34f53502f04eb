/*
 * Exposes request as a suspend lambda taking a path and optional JSON body.
 */
package services.nedal.connect

import org.json.JSONObject

internal fun MainActivity.showDispatchRequest(): suspend (String, JSONObject?) -> String = { path, body -> request(path, body) }
