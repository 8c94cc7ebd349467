package com.telsavex.afterglow

import org.json.JSONArray
import org.json.JSONException

/** JSON array of each track's own JSON form. */
@Throws(JSONException::class)
fun List<Track>.json(): JSONArray =
    JSONArray().also { a -> forEach { a.put(it.json()) } }
