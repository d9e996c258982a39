/*
 * Builds the row list once, on the first onCreateDialog, and keeps it in mEntries, so a dialog
 * rebuilt on the retained instance shows the same rows and the positions in mSelected keep
 * pointing at the same entries. EntryAdapter reads mEntries, mSelected and mSelectionMode straight
 * from the fragment, and every row tap goes through onEntryClicked. Theme, selection mode and
 * listeners should be set before showing, since onCreateDialog reads the mode to add the OK button
 * and the adapter reads it for the check boxes.
 */
package com.privenex.automaticscroll.ui.listDialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privenex.automaticscroll.R;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * A titled list dialog whose entries come from an EntryFactory. Header entries are shown as
 * section titles and cannot be selected. In single mode a tap reports onItemSelected and closes
 * the dialog; in multiple mode taps toggle entries and OK reports onItemsSelected.
 * The instance is retained across a rotation, so its factory, selection and listeners survive.
 */
public class DefaultListDialog extends DialogFragment {
    public static String TAG = DefaultListDialog.class.getSimpleName();

    public static final int SELECTION_MODE_SINGLE = 0;
    public static final int SELECTION_MODE_MULTIPLE = 1;

    /**
     * Icons are asked for lazily, for non-header rows only, the first time each row is drawn;
     * buildEntries runs at most once per dialog instance.
     */
    public interface EntryFactory {
        Drawable buildIcon(Entry entry);
        Drawable buildEndIcon(Entry entry);
        /** May return null when nothing can be listed. */
        List<Entry> buildEntries();
    }

    /**
     * onItemsSelected gets the entries in ascending position order, and an empty list when OK is
     * pressed with nothing checked.
     */
    public interface ItemSelectionListener {
        void onItemSelected(Entry item);
        void onItemsSelected(List<Entry> items);
    }

    private String mTitle;
    private EntryFactory mFactory;
    private int mTheme;
    private int mSelectionMode = SELECTION_MODE_SINGLE;
    private final List<ItemSelectionListener> mListeners = new ArrayList<>();
    private List<Entry> mEntries;
    /**
     * Positions into mEntries; the TreeSet keeps them unique and ascending.
     */
    private final TreeSet<Integer> mSelected = new TreeSet<>();

    /** Needed by the framework; a dialog without a factory shows an empty list. */
    public DefaultListDialog() {
    }

    public DefaultListDialog(String title, EntryFactory factory) {
        mTitle = title;
        mFactory = factory;
    }

    public void setTheme(int theme) {
        mTheme = theme;
    }

    public void setSelectionMode(int mode) {
        mSelectionMode = mode;
    }

    /** Adding the same listener again has no effect. */
    public void addItemSelectionListener(ItemSelectionListener listener) {
        // A null listener is ignored; registered listeners stay for the whole life of the retained
        // instance.
        if (listener != null && !mListeners.contains(listener))
            mListeners.add(listener);
    }

    public boolean isShowing() {
        Dialog dialog = getDialog();
        return dialog != null && dialog.isShowing();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context ctx = getActivity();
        if (mEntries == null) {
            mEntries = (mFactory == null) ? null : mFactory.buildEntries();
            // A missing factory or a null result leaves an empty list, which also keeps
            // buildEntries from being called again.
            if (mEntries == null)
                mEntries = new ArrayList<>();
        }

        View root = LayoutInflater.from(ctx).inflate(R.layout.dialog_list, null);
        ListView listView = (ListView) root.findViewById(R.id.entries);
        final EntryAdapter adapter = new EntryAdapter(ctx);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEntryClicked(position, adapter);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, mTheme);
        builder.setTitle(mTitle);
        builder.setView(root);
        // Cancel only closes the dialog: no listener is called and mSelected is not cleared, so
        // the checks remain if the same instance is shown again.
        builder.setNegativeButton(android.R.string.cancel, null);
        if (mSelectionMode == SELECTION_MODE_MULTIPLE) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Example: checking positions 4 and then 1 gives items [entry 1, entry 4].
                    List<Entry> items = new ArrayList<>();
                    for (Integer pos : mSelected)
                        items.add(mEntries.get(pos));
                    LogHelper.log(TAG, "selected " + items.size());
                    // Iterating a copy lets a listener register another listener during the call
                    // without a ConcurrentModificationException.
                    for (ItemSelectionListener l : new ArrayList<>(mListeners))
                        l.onItemsSelected(items);
                }
            });
        }
        return builder.create();
    }

    private void onEntryClicked(int position, BaseAdapter adapter) {
        Entry entry = mEntries.get(position);
        // isEnabled already keeps ListView from sending header clicks; this check still stops a
        // header position from being toggled or reported.
        if (entry.isHeader())
            return;
        if (mSelectionMode == SELECTION_MODE_MULTIPLE) {
            // remove returns false when the position was absent, so this toggles: tapping position
            // 3 twice adds it and then removes it.
            if (!mSelected.remove(position))
                mSelected.add(position);
            // Redraws the rows so each check box is set again from mSelected.
            adapter.notifyDataSetChanged();
        } else {
            for (ItemSelectionListener l : new ArrayList<>(mListeners))
                l.onItemSelected(entry);
            // Unlike dismiss(), this does not throw when the tap arrives after the activity saved
            // its state.
            dismissAllowingStateLoss();
        }
    }

    /** Keeps a retained dialog from being dismissed by its own view teardown on a rotation. */
    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * The two view types make ListView recycle header views only for headers and item views only
     * for items, so convertView always has the layout its row expects.
     */
    private class EntryAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        /**
         * Filled per position once per adapter, that is once per onCreateDialog; a null icon is
         * cached too, so the factory is never asked twice for a row.
         */
        private final Map<Integer, Drawable[]> mIcons = new HashMap<>();

        EntryAdapter(Context ctx) {
            mInflater = LayoutInflater.from(ctx);
        }

        @Override public int getCount() { return mEntries.size(); }
        @Override public Object getItem(int position) { return mEntries.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public int getViewTypeCount() { return 2; }
        @Override public int getItemViewType(int position) { return mEntries.get(position).isHeader() ? 1 : 0; }
        @Override public boolean areAllItemsEnabled() { return false; }
        @Override public boolean isEnabled(int position) { return !mEntries.get(position).isHeader(); }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Entry entry = mEntries.get(position);
            if (entry.isHeader()) {
                View v = convertView != null ? convertView
                        : mInflater.inflate(R.layout.list_dialog_header, parent, false);
                ((TextView) v.findViewById(R.id.title)).setText(entry.getTitle());
                return v;
            }
            View v = convertView != null ? convertView
                    : mInflater.inflate(R.layout.list_dialog_item, parent, false);
            ((TextView) v.findViewById(R.id.title)).setText(entry.getTitle());

            Drawable[] icons = mIcons.get(position);
            if (icons == null) {
                // mFactory is non-null here, since without a factory mEntries is empty and no row
                // is drawn. Index 0 is the start icon, 1 the end icon.
                icons = new Drawable[]{ mFactory.buildIcon(entry), mFactory.buildEndIcon(entry) };
                mIcons.put(position, icons);
            }
            ImageView icon = (ImageView) v.findViewById(R.id.icon);
            icon.setImageDrawable(icons[0]);
            icon.setVisibility(icons[0] == null ? View.GONE : View.VISIBLE);
            ImageView endIcon = (ImageView) v.findViewById(R.id.end_icon);
            endIcon.setImageDrawable(icons[1]);
            endIcon.setVisibility(icons[1] == null ? View.GONE : View.VISIBLE);

            CheckBox check = (CheckBox) v.findViewById(R.id.check);
            check.setVisibility(mSelectionMode == SELECTION_MODE_MULTIPLE ? View.VISIBLE : View.GONE);
            // Set on every bind because a recycled row still carries the previous row's check
            // state.
            check.setChecked(mSelected.contains(position));
            return v;
        }
    }
}
