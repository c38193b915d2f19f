package app.screens;

import app.tablerows.SectionRowData;

import org.json.JSONObject;

/**
 * List of sections: each entry of the list data is a section, titled by its cell data, whose
 * "rows" are shown inside it while it is expanded ("expanded" in the entry opens it at first).
 */
public class SectionedListController extends RowListScreen {

    @Override
    public void buildRows() {
        // Without list data, the rows already built stay as they are.
        if (rowsData == null) return;
        rows.clear();
        for (int idx = 0; idx < rowsData.length(); idx++) {
            JSONObject object = rowsData.optJSONObject(idx);
            // Entries that are not objects give no section.
            if (object == null) continue;
            JSONObject cellData = object.optJSONObject("cell_data");
            // A section without cell data gets an empty title and subtitle.
            String title = cellData != null ? cellData.optString("title") : "";
            String subtitle = cellData != null ? cellData.optString("subtitle") : "";
            rows.add(new SectionRowData(title, subtitle, object, this));
        }
    }
}
