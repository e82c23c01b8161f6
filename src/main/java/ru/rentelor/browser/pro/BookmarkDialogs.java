/*
 * Shows the saved-track library as a dialog with a search box above a two-line list. A tap opens a
 * bookmark, and a long press opens an action menu to open, rename, reorder, share or delete it.
 * The list, the adapter and the click handlers all read one shared `visible` list, which refresh
 * rebuilds in place from BookmarkStore.all() and then announces to the adapter. Each action that
 * changes the store calls back into refresh with the current search text, so the filter survives
 * the change. Deletion also asks the activity to update its bookmark button.
 */
package ru.rentelor.browser.pro;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds only the activity, used as context and UI host, and the store that owns the bookmark data.
 */
final class BookmarkDialogs {
    private final MainActivity activity;
    private final BookmarkStore store;

    BookmarkDialogs(MainActivity activity, BookmarkStore store) {
        this.activity = activity;
        this.store = store;
    }

    /**
     * Builds the layout in code: the search field on top, and the list with zero height and weight
     * 1 so it takes the rest of the dialog.
     */
    void showLibrary() {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = activity.dpValue(12);
        root.setPadding(padding, padding, padding, 0);
        EditText search = new EditText(activity);
        search.setSingleLine(true);
        search.setHint("Поиск по любимым трекам");
        root.addView(search, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        ListView list = new ListView(activity);
        root.addView(list, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f));

        // The adapter wraps this same list object, so refresh must change it in place rather than
        // replace it. The click handlers index into it too, so positions match the rows drawn.
        ArrayList<TrackBookmark> visible = new ArrayList<>();
        BookmarkAdapter adapter = new BookmarkAdapter(visible);
        list.setAdapter(adapter);
        // An empty query fills the list with every bookmark before the dialog is shown.
        refresh(visible, adapter, "");

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Любимые треки")
                .setView(root)
                .setNegativeButton("Закрыть", null)
                .create();

        // The position maps straight into visible. The URL goes to the activity, then the library
        // dialog closes.
        list.setOnItemClickListener((parent, view, index, id) -> {
            TrackBookmark bookmark = visible.get(index);
            activity.openBookmark(bookmark.url);
            dialog.dismiss();
        });
        list.setOnItemLongClickListener((parent, view, index, id) -> {
            TrackBookmark bookmark = visible.get(index);
            // The callback reads the search field when it runs, not when the menu opens, so after
            // a rename or move the list keeps the user's filter.
            showActions(bookmark, () -> refresh(visible, adapter, search.getText().toString()));
            return true;
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Refilters on every edit; the before and after hooks stay empty.
                refresh(visible, adapter, s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        dialog.show();
    }

    /**
     * which is the index into items, so reordering the labels means reordering the branches too.
     * Open and share leave the store untouched and don't call changed.
     */
    private void showActions(TrackBookmark bookmark, Runnable changed) {
        String[] items = {
                "Открыть",
                "Переименовать",
                "Поднять выше",
                "Опустить ниже",
                "Поделиться",
                "Удалить"
        };
        new AlertDialog.Builder(activity)
                .setTitle(bookmark.title)
                .setItems(items, (dialog, which) -> {
                    if (which == 0) {
                        activity.openBookmark(bookmark.url);
                    } else if (which == 1) {
                        rename(bookmark, changed);
                    } else if (which == 2) {
                        // Delta -1 moves the bookmark toward the top. The store ignores moves past
                        // either end, yet changed still runs and simply redraws the same order.
                        store.move(bookmark.id, -1);
                        changed.run();
                    } else if (which == 3) {
                        store.move(bookmark.id, 1);
                        changed.run();
                    } else if (which == 4) {
                        share(bookmark);
                    } else if (which == 5) {
                        confirmDelete(bookmark, changed);
                    }
                })
                .show();
    }

    /**
     * The cursor starts at the end of the current title. The raw text goes to the store, which
     * trims it and falls back to the URL when it is blank.
     */
    private void rename(TrackBookmark bookmark, Runnable changed) {
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setText(bookmark.title);
        input.setSelection(input.length());
        new AlertDialog.Builder(activity)
                .setTitle("Название закладки")
                .setView(input)
                .setPositiveButton("Сохранить", (dialog, which) -> {
                    store.rename(bookmark.id, input.getText().toString());
                    changed.run();
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    private void confirmDelete(TrackBookmark bookmark, Runnable changed) {
        new AlertDialog.Builder(activity)
                .setTitle("Удалить из любимых?")
                .setMessage(bookmark.title)
                .setPositiveButton("Удалить", (dialog, which) -> {
                    // The bookmark is removed first, then the list refreshes, then the activity
                    // button, so both read a store that no longer holds it.
                    store.remove(bookmark.id);
                    changed.run();
                    activity.refreshBookmarkButton();
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * Sends the title and URL on separate lines as plain text through the system chooser.
     */
    private void share(TrackBookmark bookmark) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, bookmark.title);
        intent.putExtra(Intent.EXTRA_TEXT, bookmark.title + "\n" + bookmark.url);
        activity.startActivity(Intent.createChooser(intent, "Поделиться треком"));
    }

    /**
     * Matches a case-insensitive substring in the title or URL after trimming the query. For
     * example "  Rock " becomes "rock" and matches the title "Classic ROCK mix". Locale.ROOT keeps
     * case folding independent of the device language.
     */
    private void refresh(
            List<TrackBookmark> visible,
            ArrayAdapter<TrackBookmark> adapter,
            String query) {
        String normalized = query.trim().toLowerCase(Locale.ROOT);
        visible.clear();
        for (TrackBookmark item : store.all()) {
            if (normalized.isEmpty()
                    || item.title.toLowerCase(Locale.ROOT).contains(normalized)
                    || item.url.toLowerCase(Locale.ROOT).contains(normalized)) {
                visible.add(item);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Uses the platform two-line row. super.getView fills text1 from toString, and this method
     * then overwrites both lines.
     */
    private final class BookmarkAdapter extends ArrayAdapter<TrackBookmark> {
        BookmarkAdapter(List<TrackBookmark> bookmarks) {
            super(activity, android.R.layout.simple_list_item_2, android.R.id.text1, bookmarks);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            TrackBookmark bookmark = getItem(position);
            TextView title = row.findViewById(android.R.id.text1);
            TextView url = row.findViewById(android.R.id.text2);
            // getItem can return null; empty strings keep the row drawable.
            title.setText(bookmark == null ? "" : bookmark.title);
            title.setTextColor(Color.rgb(17, 24, 39));
            url.setText(bookmark == null ? "" : bookmark.url);
            url.setTextColor(Color.rgb(107, 114, 128));
            return row;
        }
    }
}
