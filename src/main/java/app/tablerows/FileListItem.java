package app.tablerows;

import com.gardafen.members.sdk.data.FileContent;

import app.chat.BaseScreen;

/**
 * Row of a file list: the file's name as its label, and the file itself.
 */
public final class FileListItem extends TableRowData {
	public final FileContent fileContent;

	public FileListItem(FileContent fileContent, BaseScreen baseScreen) {
		// fileContent must not be null: its filename and raw data are read here; the raw data
		// becomes the row's data.
		super(fileContent.getFilename(), "", fileContent.getRawData(), baseScreen);
		this.fileContent = fileContent;
	}
}
