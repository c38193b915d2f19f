package com.gardafen.members.sdk.data;

import org.json.JSONObject;

/**
 * One entry of a provider's "provider_specialties".
 */
public final class Specialty {
    private final String specialtyName;
    private final int providerSpecialtyId;

    /**
     * Missing keys give an empty name and an id of 0.
     */
    public Specialty(JSONObject json) {
        specialtyName = json.optString("specialty_name");
        // A value that is neither a number nor a numeric string also gives 0, so 0 cannot be told
        // from a missing id.
        providerSpecialtyId = json.optInt("provider_specialty_id");
    }

    public String getSpecialtyName() {
        return specialtyName;
    }

    public int getProviderSpecialtyId() {
        return providerSpecialtyId;
    }
}
