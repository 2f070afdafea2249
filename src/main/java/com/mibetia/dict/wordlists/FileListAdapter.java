/*
 * Feeds a list of stored word-list files, one row per file showing its name, entry count and open,
 * email and delete buttons. Each row view is inflated once and reused through a ViewHolder kept in
 * its tag. bindView refreshes the texts and puts the current file into each button's tag, so the
 * click listeners set up in createView read the file at click time and pass it to the
 * FileActionListener. setFiles replaces the contents and asks the list to redraw.
 */
package com.mibetia.dict.wordlists;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.engrus.free.R;

import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private FileActionListener listener;

    /**
     * The adapter's own list: setFiles copies entries into it and does not keep the caller's list.
     */
    private List<WordListStore.WordListFile> files;

    public FileListAdapter(FileActionListener listener) {
        this.listener = listener;
        this.files = new ArrayList<WordListStore.WordListFile>();
        this.inflater = LayoutInflater.from(StaticContextApplication.getAppContext());
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it does not stay with a file once setFiles changes the order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // A null convertView means there is no recycled row; otherwise the recycled row already
        // holds its ViewHolder in its tag.
        if(convertView == null) {
            convertView = createView(viewGroup);
        }

        bindView(position, convertView);

        return convertView;
    }

    private void bindView(int position, View view) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.nameView.setText(files.get(position).name);
        // The count is the single format argument of the file_contains string.
        holder.countView.setText(String.format(StaticContextApplication.getAppContext().getString(R.string.file_contains), files.get(position).count));
        // Tags are reset on every bind because a recycled row's buttons would otherwise still
        // point to the file it showed before.
        holder.deleteButton.setTag(files.get(position));
        holder.openButton.setTag(files.get(position));
        holder.emailButton.setTag(files.get(position));
    }

    private View createView(ViewGroup viewGroup) {
        ViewHolder holder = new ViewHolder();

        View view = inflater.inflate(R.layout.export_file, viewGroup, false);
        view.setTag(holder);
        holder.nameView = (TextView) view.findViewById(R.id.file_name);
        holder.countView = (TextView) view.findViewById(R.id.count);
        holder.emailButton = (Button) view.findViewById(R.id.email);
        holder.openButton = (Button) view.findViewById(R.id.open);
        holder.deleteButton = (Button) view.findViewById(R.id.delete);

        // Listeners are created once per row view and hold no position; the file comes from the
        // clicked button's tag.
        holder.emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WordListStore.WordListFile file = (WordListStore.WordListFile) v.getTag();
                listener.onEmail(file);
            }
        });

        holder.openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WordListStore.WordListFile file = (WordListStore.WordListFile) v.getTag();
                listener.onOpen(file);
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WordListStore.WordListFile file = (WordListStore.WordListFile) v.getTag();
                listener.onDelete(file);
            }
        });

        return view;
    }

    /**
     * The argument must not be null. Adapter changes belong on the UI thread, which is where
     * FileManagerActivity calls this.
     */
    public void setFiles(List<WordListStore.WordListFile> files) {
        this.files.clear();
        this.files.addAll(files);
        notifyDataSetChanged();
    }

    public interface FileActionListener {
        void onOpen(WordListStore.WordListFile file);
        void onEmail(WordListStore.WordListFile file);
        void onDelete(WordListStore.WordListFile file);
    }

    private class ViewHolder {
        public TextView nameView;
        public TextView countView;
        public Button openButton;
        public Button emailButton;
        public Button deleteButton;

    }
}
