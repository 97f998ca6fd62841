/*
 * Saves, deletes and re-keys the signed-in user's favourite stations in Firebase Realtime
 * Database, one node per station at a path built from the user's uid and a SHA-1 key of the
 * station. Each public write first checks for a current user. Without one it reports
 * "LOGIN_REQUIRED" through the callback and never reaches the database. Otherwise it writes or
 * removes the node. On success it calls the callback with true and then fires
 * StationInfo.onStationFavoriteState. On failure it passes the exception message. Saving stores
 * the computed key on the station as keyShaStation, so a later removal can reach the same node.
 */
package com.privelor.jukebox_new

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.privelor.jukebox_new.data.Station
import com.privelor.jukebox_new.data.toStation
import com.privelor.jukebox_new.networking.models.HomeStationDto
import java.security.MessageDigest

object FirebaseFavorites {

    /**
     * The SHA-1 digest is 20 bytes, and each one is formatted as two lowercase hex digits, so the
     * result is always a 40-character key.
     */
    private fun sha1Hex(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-1").digest(input.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    // Favourite key: SHA-1 of the station's identifying fields, missing or empty ones written as "null"
    fun getShaKey(station: Station): String {
        // The fields are joined with no separator, in this fixed order, so changing any of them
        // gives a different key.
        val input = listOf(station.idAsString() ?: "null", station.tdId ?: "null", station.name?.ifEmpty { "null" } ?: "null",
                station.ct ?: "null", station.brAsString() ?: "null").joinToString("")
        return sha1Hex(input)
    }

    fun favoriteStation(station: HomeStationDto, onResponse: (Boolean, String?) -> Unit) {
        // Converts the DTO and defers to the Station overload.
        favoriteStation(station.toStation(), onResponse)
    }

    fun favoriteStation(station: Station, onResponse: (Boolean, String?) -> Unit) {
        val userKey = FirebaseAuth.getInstance().currentUser?.uid
        if (userKey == null) {
            onResponse(false, "LOGIN_REQUIRED")
            return
        }
        val stationKey = getShaKey(station)
        // The key is set on the caller's station before the write, so the stored record carries
        // its own key.
        station.keyShaStation = stationKey
        val path = "/jukebox/users/$userKey/favourites/$stationKey"
        FirebaseDatabase.getInstance().getReference(path).setValue(station)
                .addOnSuccessListener {
                    onResponse(true, null)
                    StationInfo.onStationFavoriteState?.invoke()
                }
                .addOnFailureListener { onResponse(false, it.message) }
    }

    fun unFavoriteStation(station: Station, onResponse: (Boolean, String?) -> Unit) {
        val userKey = FirebaseAuth.getInstance().currentUser?.uid
        if (userKey == null) {
            onResponse(false, "LOGIN_REQUIRED")
            return
        }
        // A stored key is preferred over recomputing it, so a station whose fields changed since
        // it was saved still removes the node it was saved under.
        val stationKey = station.keyShaStation ?: getShaKey(station)
        val path = "/jukebox/users/$userKey/favourites/$stationKey"
        FirebaseDatabase.getInstance().getReference(path).removeValue()
                .addOnSuccessListener {
                    onResponse(true, null)
                    StationInfo.onStationFavoriteState?.invoke()
                }
                .addOnFailureListener { onResponse(false, it.message) }
    }

    fun updateFavoriteStation(oldSha: String, newStation: Station, onResponse: (Boolean, String?) -> Unit) {
        val userKey = FirebaseAuth.getInstance().currentUser?.uid
        if (userKey == null) {
            onResponse(false, "LOGIN_REQUIRED")
            return
        }
        val newSha = getShaKey(newStation)
        newStation.keyShaStation = newSha
        val database = FirebaseDatabase.getInstance()
        val newPath = "/jukebox/users/$userKey/favourites/$newSha"
        val oldPath = "/jukebox/users/$userKey/favourites/$oldSha"
        // A changed key means a new path: the new entry is written first and the old one removed
        // only after that succeeds, so a failed write keeps the old entry.
        if (newSha != oldSha) {
            database.getReference(newPath).setValue(newStation).addOnSuccessListener {
                // If this removal fails, the new entry already exists, so both entries stay and
                // the callback still reports false.
                database.getReference(oldPath).removeValue().addOnSuccessListener {
                    onResponse(true, null)
                    StationInfo.onStationFavoriteState?.invoke()
                }.addOnFailureListener { onResponse(false, it.message) }
            }.addOnFailureListener { onResponse(false, it.message) }
        } else {
            // With an unchanged key the write simply overwrites the existing node in place.
            database.getReference(newPath).setValue(newStation).addOnSuccessListener {
                onResponse(true, null)
                StationInfo.onStationFavoriteState?.invoke()
            }.addOnFailureListener { onResponse(false, it.message) }
        }
    }
}
