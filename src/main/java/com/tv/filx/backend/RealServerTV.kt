package com.tv.filx.backend

import fi.iki.elonen.NanoHTTPD
import org.json.JSONObject

/**
 * The app's local backend on 127.0.0.1:7000. MainActivity posts the site cookie it fetched to
 * POST /api/cookie as {"cookie": "..."}; the value is kept as the cookie the backend's requests to
 * the site carry.
 */
class RealServerTV : NanoHTTPD(PORT) {

    companion object {
        const val PORT = 7000
    }

    @Volatile
    var cookie: String? = null
        private set

    override fun serve(session: IHTTPSession): Response {
        if (session.method != Method.POST || session.uri != "/api/cookie") {
            return jsonResponse(Response.Status.NOT_FOUND, JSONObject().put("error", "not found"))
        }
        return try {
            val files = HashMap<String, String>()
            session.parseBody(files)
            val value = JSONObject(files["postData"] ?: "{}").optString("cookie", "")
            if (value.isEmpty()) {
                jsonResponse(Response.Status.BAD_REQUEST, JSONObject().put("error", "cookie required"))
            } else {
                cookie = value
                jsonResponse(Response.Status.OK, JSONObject().put("status", "ok"))
            }
        } catch (e: Exception) {
            // A body that is not JSON is a bad request too.
            jsonResponse(Response.Status.BAD_REQUEST, JSONObject().put("error", e.message ?: "bad request"))
        }
    }

    private fun jsonResponse(status: Response.Status, obj: JSONObject): Response =
        newFixedLengthResponse(status, "application/json", obj.toString())
}
