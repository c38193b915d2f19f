package com.gardafen.members.sdk.views;

import com.gardafen.members.sdk.data.Field2;

/**
 * Set on a field (Field2.clickActionListener) to run code when the field's view is tapped,
 * in place of the field's server action.
 */
public interface ClickActionListener {
    /**
     * Receives the tapped field's model, not its view.
     */
    void onClick(Field2 field);
}
