/*
 * Shows one message thread as rows: header action rows first, then one read-only row per message,
 * below a provider header view placed at the top of listContainer. onScreenSet sets a very large
 * page size and adds the header. A pull refresh requests the thread details URL, and onResponse
 * then swaps in the returned "MessageCenterDetail" screen and rebuilds the header. The loading
 * indicator on loadingRow is hidden on events, errors, cell-action callbacks, hiding and pausing.
 * A "printData" event draws the list into a one-page PDF and opens it.
 */
package app.screens;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.text.SpannableString;
import android.view.View;
import android.widget.LinearLayout;

import app.db.ViewIds;
import app.events.AppEvent;
import app.events.EventSource;
import app.galronex.ProviderRowView;
import app.tablerows.TableRowData;
import app.ui.AppUtils;
import app.ui.DebugLog;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldData2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.rows.TableRow;

import app.network.ResponseError;
import app.network.ServerResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.DateTimeZone;
import org.joda.time.base.BaseDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public final class MessageDetailScreen extends MessageCenterScreen {
    /**
     * Title of the current header view. onResponse uses its parent to remove the old header, and
     * onEvent sends it an accessibility event.
     */
    private TDTextView headerView2;

    /**
     * The row shows the sender as its title, the full date as its sub-label, the body as its text
     * and the short date on the right. A body that is empty or the literal "null" becomes a single
     * space.
     */
    private TableRowData addMessageRow(JSONObject obj) {
        String sender = obj.optString("sender_name");
        String body = obj.optString("body");
        TableRowData row = new TableRowData(sender, new SpannableString(formatFullDate(obj.optString("updated_at", ""))), 
        new SpannableString(!body.isEmpty() && !body.equals("null") ? body : " "), obj, true, this);
        row.showCarrot = false;
        row.enabled = false;
        row.viewed = true;
        row.disableEllipsize = true;
        row.rightLabel = formatShortDate(obj.optString("updated_at", ""));
        row.useHTMLBody = obj.optBoolean("html", false);
        this.rows.add(row);
        return row;
    }

    /**
     * Null or empty input returns "" without parsing.
     */
    private static String formatFullDate(String dateString) {
        return (dateString == null || dateString.isEmpty()) ? "" : formatDate(dateString, false);
    }

    /**
     * If parsing fails, the error is logged and the input string is returned unchanged. The long
     * form is short time, zone key, localized "on", then medium date, e.g. "3:04 AM EST on Jan 2,
     * 2020" in a US English locale.
     */
    private static String formatDate(String dateString, boolean shortDate) {
        String formatted = dateString;
        try {
            DateTimeFormatter shortDateFormatter;
            // Input must match this pattern with an offset, e.g. "2020-01-02T03:04:05+0000"; the
            // parsed time is converted to the device's default zone and printed in that zone.
            BaseDateTime dateTime = DateTimeFormat.forPattern("YYYY-MM-dd'T'HH:mm:ssZ").withZone(DateTimeZone.getDefault()).parseDateTime(dateString);
            if (shortDate) {
                shortDateFormatter = DateTimeFormat.shortDate();
                formatted = shortDateFormatter.print(dateTime);
            } else {
                shortDateFormatter = DateTimeFormat.shortTime();
                DateTimeFormatter mediumDateFormatter = DateTimeFormat.mediumDate();
                // The zone suffix comes from the device's default zone for that instant, the same
                // zone the time is printed in.
                String suffix = DateTimeZone.getDefault().getNameKey(dateTime.getMillis());
                formatted = "" + shortDateFormatter.print(dateTime) + " "
                        + suffix + " " + SdkCore.listener.getLocalizedString("on") + " " + mediumDateFormatter.print(dateTime);
            }
        } catch (Exception e) {
            DebugLog.error(MessageDetailScreen.class, "Failed to parse MCV2 date.");
        }
        return formatted;
    }

    /**
     * Each consultation action in the "messageHeaderView" field data becomes a clickable row that
     * is hidden from printing. Its cellAction lets onRowClicked run it. A left image name is
     * lowercased with hyphens turned into underscores to look up a drawable, e.g. "Video-Call"
     * becomes "video_call"; getIdentifier returns 0 when no such drawable exists.
     */
    private void addHeaderActions() {
        Field2 field = Field2.getFieldByName(this.screen.fields, "messageHeaderView");
        if (field != null) {
            Object o = field.data.get("field_data");
            if (!(o == null || !(o instanceof JSONObject))) {
                FieldData2 data = new FieldData2((JSONObject) o, field);
                if (data.actions != null && data.actions.size() > 0) {
                    for (FieldData2.ConsultationAction action : data.actions) {
                        TableRowData row = new TableRowData(action.getTitle(), "", action.getJsonObject(), this);
                        row.showCarrot = true;
                        row.enabled = true;
                        row.useMessageHeaderExtraCell = true;
                        row.hideFromPrinting = true;
                        if (!(action.getLeftImage() == null || action.getLeftImage().isEmpty())) {
                            row.storedImageID = this.context.getResources().getIdentifier(action.getLeftImage().toLowerCase().replace("-", "_"), "drawable", this.context.getPackageName());
                        }
                        row.cellAction = action.getAction();
                        this.rows.add(row);
                    }
                }
            }
        }
    }

    /**
     * Writes consult_details.pdf to the documents directory on a letter-size page, replacing any
     * old file, then opens it as application/pdf. Any exception is logged and nothing is opened.
     */
    @TargetApi(19)
    private void printToPdf() {
        File consult_details_file;
        FileOutputStream fos;
        try {
            consult_details_file = new File(AppUtils.getDocumentsDir(this.context), "consult_details.pdf");
            if (consult_details_file.exists()) {
                consult_details_file.delete();
            }
            fos = new FileOutputStream(consult_details_file);
            PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.NA_LETTER).setColorMode(2).setMinMargins(new PrintAttributes.Margins(5, 5, 5, 5)).setResolution(new PrintAttributes.Resolution("blank", "blank", 600, 600)).build();
            int childCount = this.listContainer.getChildCount();
            PrintedPdfDocument document = new PrintedPdfDocument(this.activity, attributes);
            ArrayList<View> viewsToDraw = new ArrayList();
            for (int i = 0; i < childCount; i++) {
                View child = this.listContainer.getChildAt(i);
                Object tag = child.getTag(ViewIds.printable);
                boolean isPrintable = tag != null && ((Boolean) tag).booleanValue();
                if (isPrintable) {
                    viewsToDraw.add(child);
                }
            }
            // A single page: the whole container is scaled down to fit it
            for (int i2 = 0; i2 < 1; i2++) {
                PdfDocument.Page page = document.startPage(i2);
                page.getCanvas().setDensity(page.getCanvas().getDensity() * 4);
                View content = this.listContainer;
                // The smaller ratio makes both sides fit: with a 612×792 canvas and a 1000×2000
                // container, the width ratio is 0.612 and the height ratio 0.396, so 0.396 is
                // used.
                float scale = ((float) page.getCanvas().getHeight()) / ((float) content.getHeight());
                float scale2 = ((float) page.getCanvas().getWidth()) / ((float) content.getWidth());
                float s = scale <= scale2 ? scale : scale2;
                Canvas canvas = page.getCanvas();
                canvas.scale(s, s);
                content.draw(canvas);
                document.finishPage(page);
            }
            document.writeTo(fos);
            document.close();
            AppUtils.openFile(this.activity, consult_details_file, "application/pdf", null);
        } catch (Exception e) {
            DebugLog.error(this, "Error creating message PDF");
        }
    }

    /**
     * Each view is inserted at index 0, so the final top-down order is spacer2, header, spacer1.
     * spacer2's top margin is four times the default font size, e.g. 64 for a size of 16.
     */
    private void addHeaderView(Screen s) {
        Field2 field = Field2.getFieldByName(s.fields, "messageHeaderView");
        if (field != null) {
            ProviderRowView headerView = new ProviderRowView(this.activity, field, this);
            View spacer1 = createDivider(false, true);
            this.listContainer.addView(spacer1, 0);
            this.listContainer.addView(headerView, 0);
            View spacer2 = createDivider(false, true);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) spacer2.getLayoutParams();
            params.topMargin = Math.round(SdkCore.defaultFontSize * 4.0f);
            this.listContainer.addView(spacer2, 0);
            this.headerView2 = headerView.titleView;
        }
    }

    private static String formatShortDate(String dateString) {
        return (dateString == null || dateString.isEmpty()) ? "" : formatDate(dateString, true);
    }

    @Override
    public void onEvent(AppEvent event, HashMap<EventSource, Object> passedInData) {
        // After the base handling, pull refresh is re-enabled and the loading row's indicator is
        // cleared.
        super.onEvent(event, passedInData);
        if (this.refreshLayout != null) {
            this.refreshLayout.setRefreshEnabled(true);
        }
        if (this.loadingRow != null) {
            RowListScreen.hideRowLoading(this.loadingRow);
        }
        // The accessibility event is sent only outside debug mode, while the voice assistant is
        // active and a header exists.
        if (!(SdkCore.debugMode || !SdkCore.isVoiceAssistantActive() || this.headerView2 == null)) {
            this.headerView2.sendAccessibilityEvent(8);
        }
    }

    @Override
    public void onPullRefresh(boolean reset) {
        // The response to this url action arrives in onResponse; reset also shows the loading
        // view.
        Action action = new Action();
        action.type = "url";
        action.value = "/screens/message_center/thread_details_for_consult";
        onAction(action, null);
        if (reset) {
            showLoading();
        }
    }

    @Override
    public void onRowClicked(TableRow r) {
        // Clicks are handled only while trackingEnabled is true, and starting an external action
        // sets it false here. Rows with a cellAction run it, and the others fall back to the base
        // handling.
        if (SdkCore.trackingEnabled) {
            resetRowLoading();
            this.loadingRow = r;
            TableRowData vals = (TableRowData) r.getTag(ViewIds.rowData);
            if (vals.rawData != null) {
                if (vals.cellAction != null) {
                    if (RowListScreen.isExternalAction(vals.cellAction)) {
                        SdkCore.trackingEnabled = false;
                        RowListScreen.showRowLoading(r);
                    }
                    onAction(vals.cellAction, null);
                    return;
                }
                super.onRowClicked(r);
            }
        }
    }

    @Override
    public void buildRows() {
        // The header action rows are added before the message rows, so they appear first.
        this.rows.clear();
        JSONArray array = getListData();
        addHeaderActions();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                addMessageRow(array.optJSONObject(i));
            }
        }
    }

    @Override
    public void performCellAction(Action a, Field2 f, Runnable error) {
        // The Runnable given to the base call hides the row loading indicator.
        super.performCellAction(a, f, new Runnable() {
            @Override
            public void run() {
                if (MessageDetailScreen.this.loadingRow != null) {
                    RowListScreen.hideRowLoading(MessageDetailScreen.this.loadingRow);
                }
            }
        });
    }

    @Override
    public void onError(ResponseError error) {
        if (this.loadingRow != null) {
            RowListScreen.hideRowLoading(this.loadingRow);
        }
        super.onError(error);
    }

    @Override
    public void onResponse(ServerResponse s) {
        // Outside a pull refresh the base handling applies. During one, the last screen named
        // "MessageCenterDetail" in the response becomes this.screen; if there is none, the screen
        // is unchanged.
        if (this.refreshLayout == null || !this.refreshLayout.isRefreshing()) {
            super.onResponse(s);
            return;
        }
        for (Screen ss : s.screens) {
            if (ss.name.equals("MessageCenterDetail")) {
                this.screen = ss;
            }
        }
        onRefreshComplete();
        // After a refresh the header is added again from the chosen screen, in place of the old one.
        if (this.headerView2 != null) this.listContainer.removeView((View) this.headerView2.getParent());
        addHeaderView(this.screen);
    }

    @Override
    public void onScreenSet(Screen s) {
        // The very large page size lets the whole thread show at once.
        this.pageSize = 9999;
        Field2.getFieldByName(s.footerFields, "emailPrintButton");
        super.onScreenSet(s);
        addHeaderView(s);
        if (this.refreshLayout != null) {
            this.refreshLayout.setRefreshEnabled(true);
        }
    }

    @Override
    public void onScreenHidden() {
        // Hiding the screen clears any row indicator still showing.
        if (this.loadingRow != null) {
            RowListScreen.hideRowLoading(this.loadingRow);
        }
        super.onScreenHidden();
    }

    @Override
    public void handleEvent(String action) {
        // Any action other than "printData" goes to the base handling.
        if (action.equals("printData")) {
            printToPdf();
        } else {
            super.handleEvent(action);
        }
    }

    @Override
    public void onPause() {
        // Pausing also clears any row indicator still showing.
        if (this.loadingRow != null) {
            RowListScreen.hideRowLoading(this.loadingRow);
        }
        super.onPause();
    }
}
