package app.screens;

import app.tablerows.TableRowData;

/**
 * Provider picking: the screen that shows a provider list hands the row the member picks to its
 * ValidationListener (e.g. VisitDetailsScreen, which fills the PCP fields from it).
 */
public final class ProviderPickerScreen {

    /**
     * Only holds the listener type, so it is never instantiated.
     */
    private ProviderPickerScreen() {
    }

    public interface ValidationListener {
        void onRowSelected(TableRowData row);
    }
}
