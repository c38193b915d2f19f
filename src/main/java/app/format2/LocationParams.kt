/*
 * Puts a location's latitude, longitude and accuracy into a request's params, building an empty
 * request when the receiver is null.
 */
package app.format2

import android.location.Location
import app.network.ServerRequest

fun ServerRequest?.withLocation(location: Location) = this.orEmptyParams().also {
    val params = it.params
    params["geoLat"] = location.latitude
    params["geoLon"] = location.longitude
    params["geoAccuracy"] = location.accuracy
}

fun ServerRequest?.orEmptyParams() = this ?: ServerRequest()
