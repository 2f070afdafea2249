/*
 * Lists stored word-list files and lets the user open, export or delete them. The files are read
 * on a worker thread and posted to a FileListAdapter, which calls back here for each button. Open
 * starts FileDetailsActivity with id and name extras; email asks for CSV or HTML, writes the
 * export to a folder on external storage and offers it through a send intent; delete asks for
 * confirmation, removes the file and reloads the list.
 */
package com.mibetia.dict.wordlists;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.widget.ListView;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.engrus.free.R;
import com.google.analytics.tracking.android.x;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

public class FileManagerActivity extends ActionBarActivity implements FileListAdapter.FileActionListener {

	private FileListAdapter adapter;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(getResources().getIdentifier(AppSettings.getInstance().getThemeName(), "style", getPackageName()));

		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_manager);

		listView = (ListView) findViewById(android.R.id.list);
		adapter = new FileListAdapter(this);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();

        // Title and list are refreshed on every resume, so the list shows changes made while the
        // activity was in the background.
        setTitle("Settings/" + getString(R.string.file_manager));
		loadFiles();
	}

	private void loadFiles() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<WordListStore.WordListFile> files = WordListStore.getInstance().listFiles();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The adapter update is posted back to the UI thread because adapter
						// changes must happen there.
						adapter.setFiles(files);
					}
				});
			}
		}).start();
	}

	@Override
	public void onOpen(WordListStore.WordListFile file) {
		Intent intent = new Intent(this, FileDetailsActivity.class);
		// These keys must match the ones FileDetailsActivity reads.
		intent.putExtra("FileDetailsActivity::INTENT_EXTRA_FILE_ID", file.id);
		intent.putExtra("FileDetailsActivity::INTENT_EXTRA_FILE_NAME", file.name);
		startActivity(intent);
	}

	@Override
	public void onEmail(final WordListStore.WordListFile file) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.export).setItems(R.array.export_menu, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// Position 0 of export_menu is CSV and every other choice is HTML, so this relies
				// on the order of that array.
				if (which == 0) {
					exportCsv(file);
				} else {
					exportHtml(file);
				}
			}
		});
		builder.show();
	}

	@Override
	public void onDelete(final WordListStore.WordListFile file) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.export);
		builder.setMessage(String.format(getString(R.string.file_delete_confirm), file.name));
		builder.setPositiveButton("YES",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// The delete runs on the main thread, and the list is then reloaded to
						// drop the row.
						WordListStore.getInstance().deleteFile(file.id);
						loadFiles();
					}
				});
		builder.setNegativeButton("NO",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.show();
	}

	/**
	 * Writes one line per entry, word then translation. Word a,b and translation say "hi" give the
	 * line "a,b","say ""hi""".
	 */
	private void exportCsv(WordListStore.WordListFile file) {
		List<WordListStore.WordListEntry> entries = WordListStore.getInstance().getEntries(file.id);

		StringBuilder content = new StringBuilder();
		for (WordListStore.WordListEntry entry : entries) {
			content.append(csvField(entry.word)).append(',').append(csvField(entry.translation)).append('\n');
		}

		writeExportFile(file, content.toString(), file.name + ".csv");
	}

	/** A CSV field, quoted (its quotes doubled) when it holds a comma, a quote or a line break. */
	private static String csvField(String value) {
		// (?s) lets .* span line breaks, so a value with a newline before or after the comma or
		// quote still matches.
		return value.matches("(?s).*[,\"\r\n].*") ? '"' + value.replace("\"", "\"\"") + '"' : value;
	}

	private void exportHtml(WordListStore.WordListFile file) {
		List<WordListStore.WordListEntry> entries = WordListStore.getInstance().getEntries(file.id);

		StringBuilder content = new StringBuilder();

		// The meta tag declares UTF-8, which matches getBytes() because Android's default charset
		// is UTF-8.
		content.append("<html><head><meta charset=\"UTF-8\"></head><body>");

		for (WordListStore.WordListEntry entry : entries) {
			content.append("<b>").append(entry.word).append("</b>").append("<br>");
			content.append("<i>").append(entry.translation).append("</i>").append("<br><br>");
		}

		content.append("</body></html>");

		writeExportFile(file, content.toString(), file.name + ".html");
	}

	private void writeExportFile(WordListStore.WordListFile wordListFile, String fileContent, String fileName) {
		// open file
		File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MibeTiaDictionary");

		// mkdirs makes any missing parent folders and does nothing when the folder exists.
		directory.mkdirs();

		// Each listed character becomes an underscore, so "My list?.csv" turns into
		// "My_list_.csv"; the dot is not in the list, so the extension survives.
		char[] illegalChars = "!@#$%^&*() `=+{}[];:'\",<>?/".toCharArray();
		for(int i = 0; i < illegalChars.length; i++) {
			if(fileName.indexOf(String.valueOf(illegalChars[i])) > -1) {
				fileName = fileName.replace(illegalChars[i], '_');
			}
		}

		File exportFile = new File(directory, fileName);

		FileOutputStream outputStream = null;

		try {
			outputStream = new FileOutputStream(exportFile);
		} catch (FileNotFoundException e) {
			x.a(e);
			// When the file cannot be opened, the exception goes to x.a and nothing is shared.
			return;
		}

		// write content
		try {
			// Write and close failures are also passed to x.a but do not stop the sharing step, so
			// an incomplete file can still be offered.
			outputStream.write(fileContent.getBytes());
		} catch (Exception e) {
			x.a(e);
		}

		// close file
		try {
			outputStream.close();
		} catch (Exception e) {
			x.a(e);
		}

		shareFile(exportFile, wordListFile);
	}

	/**
	 * Sends the export as a file Uri, typed text/html or application/csv by its extension, with
	 * the my_word_list string as subject.
	 */
	private void shareFile(File exportFile, WordListStore.WordListFile wordListFile) {
		Uri uri = Uri.fromFile(exportFile);
		Intent share = new Intent(Intent.ACTION_SEND);

		share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.my_word_list));
		share.putExtra(Intent.EXTRA_STREAM, uri);
		share.setType(exportFile.getName().endsWith(".html") ? "text/html" : "application/csv");
		startActivity(share);
	}
}
