/*
 * Builds a horizontal table row for a file entry. When the row data is a FileListItem, an icon
 * chosen from the file extension comes first, and the shared TableRow bind steps then fill in the
 * rest. The click handler is replaced, so a tap decodes the item's base64 content into the
 * documents folder and hands the file to AppUtils.openFile with a MIME type looked up from the
 * extension. Any failure along that path is logged and shown to the user as an error alert.
 */
package galronex;

import android.util.Base64;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.FileContent;
import com.gardafen.members.sdk.views.rows.TableRow;

import app.db.Dimens;
import app.db.DrawableIds;
import app.db.ViewIds;
import app.screens.RowListScreen;
import app.tablerows.FileListItem;
import app.tablerows.TableRowData;
import app.ui.AppUtils;
import app.ui.DebugLog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Row of a file: its icon (by extension) and name. A tap writes the file's contents to the
 * documents folder and opens it.
 */
public final class FileListRow extends TableRow {
    private final MainActivity activity;
    private final RowListScreen presenter;
    private final LinearLayout container;
    private final int position;

    public FileListRow(MainActivity activity, TableRowData rowData, RowListScreen presenter, LinearLayout container, int position) {
        super(activity);
        this.rowData = rowData;
        this.activity = activity;
        this.presenter = presenter;
        this.container = container;
        this.position = position;

        // contentView must exist before bindAll runs, because the icon is added into it. The tag
        // is set first, so the row data is already attached when the bind steps run.
        inflateLayout();
        setTag(ViewIds.rowDataTag, rowData);
        bindAll();
    }

    private void inflateLayout() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(android.view.Gravity.CENTER_VERTICAL);
        int side = activity.getResources().getDimensionPixelSize(Dimens.sideMargin);
        int vertical = activity.getResources().getDimensionPixelSize(Dimens.fieldPadding);
        layout.setPadding(side, vertical, side, vertical);
        layout.setDuplicateParentStateEnabled(true);
        contentView = layout;
        addView(layout);
    }

    /**
     * The extension is lowercased before matching: "DOCX" gives the document icon, "PDF" gives the
     * pdf icon, and anything unlisted, such as "xls", gives the generic file icon.
     */
    private static int iconFor(String extension) {
        switch (extension.toLowerCase()) {
            case "pdf":
                return DrawableIds.pdfIcon;
            case "doc":
            case "docx":
            case "txt":
            case "rtf":
                return DrawableIds.documentIcon;
            default:
                return DrawableIds.fileIcon;
        }
    }

    private void bindAll() {
        // Rows of any other type get no icon.
        if (rowData instanceof FileListItem) {
            ImageView icon = new ImageView(activity);
            icon.setImageResource(iconFor(((FileListItem) rowData).fileContent.getExtension()));
            int size = activity.getResources().getDimensionPixelSize(Dimens.rowIconSize);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.rightMargin = activity.getResources().getDimensionPixelSize(Dimens.fieldPadding);
            ((LinearLayout) contentView).addView(icon, params);
        }
        bindClickListener(presenter, rowData, this);
        applyEnabledState(rowData);
        bindHeader(rowData);
        styleLabel(rowData);
        applyBackground(presenter, rowData);
        applyAccessibility(rowData);
        attachRow(presenter, rowData, position, container);
    }

    @Override
    protected void bindClickListener(RowListScreen screen, TableRowData row, TableRow rowView) {
        // The base click behaviour is not called, so a tap on a row that is not a FileListItem
        // does nothing.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (row instanceof FileListItem) {
                    openFile(((FileListItem) row).fileContent);
                }
            }
        });
    }

    private void openFile(FileContent content) {
        try {
            // Only the last path segment of the stored name is kept, so "reports/a.pdf" becomes
            // "a.pdf" directly in the documents folder.
            File file = new File(AppUtils.getDocumentsDir(activity), new File(content.getFilename()).getName());
            // Opening the stream truncates any file with the same name, so each tap rewrites the
            // file from the row's current content.
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(Base64.decode(content.getBase64Content(), Base64.DEFAULT));
            } finally {
                out.close();
            }
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(content.getExtension().toLowerCase());
            AppUtils.openFile(activity, file, mimeType != null ? mimeType : "*/*", null);
        } catch (Exception e) {
            DebugLog.error(this, "Failed to open file: " + e.getMessage());
            activity.showErrorAlert(SdkCore.listener.getLocalizedString("Unable to open %s", content.getFilename()));
        }
    }
}
