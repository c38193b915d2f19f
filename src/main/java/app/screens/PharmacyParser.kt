package app.screens

import app.format2.appendChecked
import app.json.JsonDeserializer
import com.gardafen.members.sdk.data.StoreInfo
import org.json.JSONObject

/**
 * Maps one pharmacy JSON object onto a new StoreInfo; keys use "|" to name nested address parts as
 * flat keys in the raw object.
 */
private object PharmacyParser : JsonDeserializer<StoreInfo>
{
    override fun fromJson( rawData: JSONObject ): StoreInfo
    {
        val storeInfo = StoreInfo()

        with ( storeInfo ) {

            // save the raw data
            this.rawData = rawData

            // optString yields an empty string, never null, for a missing key, so the emptiness
            // checks below see "" rather than null.
            storeName    = rawData.optString("StoreName")
            addressLine1 = rawData.optString("Address|AddressLine1")
            addressLine2 = rawData.optString("Address|AddressLine2")
            state        = rawData.optString("Address|State")
            zip          = rawData.optString("Address|ZipCode")
            primaryPhone = rawData.optString("PrimaryPhone")
            pharmacy_id = rawData.optString("id")
            erxVendorId = rawData.optString("erx_vendor_id")
            erxVendorCode = rawData.optString("erx_vendor_code")
            distance     = rawData.optString("distance")
            city         = rawData.optString("Address|City")
            isBranded    = rawData.optString("isBranded")

            // coordinates keep their previous value when not numeric
            rawData.optString( "Address|Latitude" ).toDoubleOrNull()?.let { lat = it }
            rawData.optString( "Address|Longitude" ).toDoubleOrNull()?.let { lng = it }


            // build the display address when any part of it is present
            if ( addressLine1.isNotEmpty() || city.isNotEmpty() || state.isNotEmpty() || zip.isNotEmpty() )
            {
                // addressLine1 and city are on separate lines; the comma and space are always
                // written, so a record with only a zip gives "\n,  12345".
                addressString.appendChecked( "$addressLine1\n$city, $state $zip" )
            }
        }

        return storeInfo
    }
}

/**
 * Gives access to the pharmacy parser, which builds a [StoreInfo] from one pharmacy object.
 */
object StoreInfoParser
{
    val deserializer: JsonDeserializer<StoreInfo> = PharmacyParser
}
