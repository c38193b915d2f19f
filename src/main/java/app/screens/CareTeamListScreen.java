package app.screens;

import com.gardafen.members.sdk.views.rows.TableRow;

import org.json.JSONArray;

/**
 * The member's care team: one compact provider row per member (the rows are built as in the
 * provider list). The row tapped last stays selected, so the member's detail screen can take it
 * off the list once the member has been removed.
 */
public final class CareTeamListScreen extends ProviderListController {

    public TableRow selectedRow;

    @Override
    public void onRowClicked(TableRow row) {
        this.selectedRow = row;
        super.onRowClicked(row);
    }

    /**
     * Takes the row at index (a row's position, as its data keeps it) off the list, with its entry
     * in the list data, and shows the list again.
     */
    public void removeRow(int index) {
        // An out-of-range index is ignored.
        if (index < 0 || index >= rows.size()) return;
        Object removed = rows.remove(index).rawData;
        if (rowsData != null) {
            JSONArray kept = new JSONArray();
            for (int i = 0; i < rowsData.length(); i++) {
                // Entries are compared by identity, so only the very object the row was built from
                // is dropped, not an equal copy.
                if (rowsData.opt(i) != removed) kept.put(rowsData.opt(i));
            }
            rowsData = kept;
        }
        // Cleared because the selected row may be the one just removed.
        selectedRow = null;
        refreshRows();
    }
}
