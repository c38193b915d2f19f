/*
 * Relabels the last_completed_field field before the base class handles the screen. When that
 * field's field_data object has a non-empty completed_at_date, the title becomes a localized label
 * holding the formatted date.
 */
package app.screens;

import org.json.JSONObject;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;

import app.ui.AppUtils;

import app.chat.BaseScreen;

public final class LastCompletedScreen extends BaseScreen {
   @Override
   public void onScreenSet(Screen screen) {
      Field2 f = Field2.getFieldByName(screen.fields, "last_completed_field");
      if (f != null) {
         Object fieldData = f.data.get("field_data");
         if (fieldData != null && fieldData instanceof JSONObject) {
            // optString gives an empty string for a missing key, so a missing date leaves the
            // title as it is.
            String last_completed_at = ((JSONObject)fieldData).optString("completed_at_date");
            if (last_completed_at != null && !last_completed_at.isEmpty()) {
               f.title = SdkCore.listener.getLocalizedString("Last Completed Date: %s", AppUtils.formatDate(null, last_completed_at));
            }
         }
      }

      super.onScreenSet(screen);
   }
}
