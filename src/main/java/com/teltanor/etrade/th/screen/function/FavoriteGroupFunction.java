/*
 * Lets the user manage favorite groups: the session's options are shown as draggable rows that can
 * be added, renamed, removed and reordered, and each change is sent to the server with an
 * ItemPacket. The groups list wraps each session option in a GroupItem that holds the pending name
 * and edit state, and GroupAdapter binds rows to these items. Adds and removes are sent at once
 * with "A" and "D" packets. Renames and moves only set flags, and saveGroups sends them later;
 * getFlags and allFunctionsReady both call it. Every reply is parsed on a worker thread and
 * applied on the UI thread, updating both groups and the session's accountFilter options.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltanor.component.TouchInterceptor;
import com.teltanor.component.ToastUtil;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.common.LazyValue;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.model.Tuple;
import com.teltanor.etrade.th.records.ItemPacket;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.OptionRequest;
import com.teltanor.etrade.th.screen.FunctionScreen;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class FavoriteGroupFunction extends ScreenFunction {
    private EditText nameEdit;
    private Button addButton;
    private TouchInterceptor groupList;

    /**
     * Working copy of the groups in display order, one GroupItem per session option. The adapter,
     * the drop listener, the add and remove replies and saveGroups all read or change this list.
     */
    List<GroupItem> groups;
    GroupAdapter adapter;

    /**
     * Set by a drag-and-drop move. It makes saveGroups resend every group with fresh sequence
     * numbers, and it is cleared only after the server answers "0000" or when there are no groups
     * to send.
     */
    private boolean orderChanged = false;
    /**
     * Set by an add, a remove, a rename or a move. fireGroupChangedIfNeeded turns it into a single
     * MyFavoriteGroupChanged event and clears it.
     */
    private boolean groupsChanged = false;
    /**
     * Default name prefix, read once from resources; refreshNewGroupName appends a count to it.
     */
    private String newGroupPrefix;

    public FavoriteGroupFunction(FunctionScreen screen2, ViewGroup container2) {
        super(screen2, container2);
        newGroupPrefix = screen2.activity.getString(R.string.myfavorite_setting_new_group_prefix);
        // hideKeyboard inflates and wires the layout and finishes by calling refreshNewGroupName,
        // which reads newGroupPrefix, so the prefix must be loaded on the line above first. The
        // returned view becomes rootView3.
        rootView3 = hideKeyboard();
    }

    /**
     * Fills the add field with the prefix plus a number: the group count, or the count plus one
     * right after an add has been sent but not yet applied. For example, 3 groups give prefix3 at
     * start and prefix4 just after pressing add.
     */
    private void refreshNewGroupName(boolean add) {
        nameEdit.setText(newGroupPrefix + (groups.size() + (add ? 1 : 0)));
    }

    /**
     * Dispatches at most one MyFavoriteGroupChanged for a batch of changes; with nothing pending
     * it does nothing.
     */
    private void fireGroupChangedIfNeeded() {
        if (groupsChanged) {
            this.screen2.functionEvents.dispatch(ScreenEvent.ScreenEventType.MyFavoriteGroupChanged, null);
            groupsChanged = false;
        }
    }

    /**
     * Pushes pending renames and reorders to the server as one "U" update packet. A reorder sends
     * every group, since any sequence may shift; otherwise only renamed groups go out. Each option
     * sent is a shallow copy carrying the new label, so the live info keeps its old label until
     * the server answers "0000". A failure shows a toast and leaves edited and orderChanged set,
     * so the next save sends them again.
     */
    private void saveGroups() {
        List<OptionRequest.Option> options;
        List<GroupItem> items;
        if (orderChanged) {
            // Order changed: send every group with its new sequence
            options = new ArrayList<>();
            items = new ArrayList<>();
            int i = 0;
            // Sequence is the 1-based list position: the top row gets 1 and the third row gets 3.
            for (int j = groups.size(); i < j; ++i) {
                GroupItem group = groups.get(i);
                OptionRequest.Option option = group.info.shallowCopy();
                option.label = group.name;
                option.sequence = i + 1;
                options.add(option);
                items.add(group);
            }

            if (!options.isEmpty()) {
                // Checked inside the reply handler. The reply is applied only if version.value
                // still equals what its provider returns; otherwise it is dropped with no toast.
                final LazyValue version = new LazyValue();
                final ItemPacket itemPacket = new ItemPacket(this.screen2.activity, this.screen2.screenType);
                itemPacket.send(
                        ItemPacket.buildPacket(
                                SessionState.getInstance().accountNo, "U",
                                options.toArray(new OptionRequest.Option[0]), ItemPacket.FLAG_ENTRIES),
                        new KmmRequest.ResponseListener() {
                            @Override
                            public final void onResult(final Packet packet) {
                                // Both onResult and onFinish reset the packet, so it is cleared
                                // whichever callback runs.
                                itemPacket.reset();
                                // The payload is parsed off the UI thread, then the result is
                                // posted back because the groups list, the adapter and the session
                                // options are changed on the UI thread.
                                screen2.runOnWorkerThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        final ItemPacket.Item item = ItemPacket.parseItem(packet.payload);
                                        screen2.activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public final void run() {
                                                if ((version.value == version.provider.get()))
                                                    if (item.code.equals("0000")) {
                                                        int i = 0;
                                                        for (int j = options.size(); i < j; ++i) {
                                                            GroupItem item = items.get(i);
                                                            OptionRequest.Option option = options.get(i);
                                                            // items and options share indices, so position i
                                                            // pairs each group with the copy sent for it. The
                                                            // confirmed label and sequence are copied into the
                                                            // live info, and the rename mark is cleared.
                                                            item.info.label = option.label;
                                                            item.edited = false;
                                                            item.info.sequence = i + 1;
                                                            // Each option is removed from the session's option
                                                            // collection and then added back, in the new list
                                                            // order.
                                                            SessionState.getInstance().accountFilter.options.remove(item.info);
                                                            SessionState.getInstance().accountFilter.options.add(item.info);
                                                        }

                                                        fireGroupChangedIfNeeded();
                                                        orderChanged = false;
                                                    } else {
                                                        ToastUtil.makeToast(screen2.activity, R.string.update_myfavorite_fail_msg).show();
                                                    }
                                            }
                                        });
                                    }
                                });
                            }

                            @Override
                            public final void onFinish() {
                                itemPacket.reset();
                            }
                        });
            } else {
                // No groups at all, so there is nothing to send and the flags are settled locally.
                fireGroupChangedIfNeeded();
                orderChanged = false;
            }
        } else {
            // Only renamed groups are sent
            options = new ArrayList();
            items = new ArrayList();
            for (GroupItem group : groups) {
                if (group.edited) {
                    // The copy keeps its stored sequence; only the label changes.
                    OptionRequest.Option option = group.info.shallowCopy();
                    option.label = group.name;
                    options.add(option);
                    items.add(group);
                }
            }

            if (!options.isEmpty()) {
                final ItemPacket itemPacket = new ItemPacket(this.screen2.activity, this.screen2.screenType);
                itemPacket.send(ItemPacket
                        .buildPacket(SessionState.getInstance().accountNo,
                                "U", options.toArray(new OptionRequest.Option[0]), ItemPacket.FLAG_ENTRIES),
                        new KmmRequest.ResponseListener() {
                            @Override
                            public final void onResult(final Packet packet) {
                                itemPacket.reset();
                                screen2.runOnWorkerThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        final ItemPacket.Item item = ItemPacket.parseItem(packet.payload);
                                        screen2.activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public final void run() {
                                                // This branch applies a "0000" reply without the
                                                // version check used in the reorder branch.
                                                if (item.code.equals("0000")) {
                                                    int i = 0;

                                                    for (int j = options.size(); i < j; ++i) {
                                                        GroupItem item = items.get(i);
                                                        // Only the label is confirmed here; sequences are
                                                        // left as they were.
                                                        item.info.label = options.get(i).label;
                                                        item.edited = false;
                                                    }

                                                    fireGroupChangedIfNeeded();
                                                } else {
                                                    ToastUtil.makeToast(screen2.activity,
                                                            R.string.update_myfavorite_fail_msg).show();
                                                }

                                            }
                                        });
                                    }
                                });
                            }

                            @Override
                            public final void onFinish() {
                                itemPacket.reset();
                            }
                        });
            } else {
                // Nothing was renamed, but an add or remove may still have set groupsChanged,
                // which is announced here.
                fireGroupChangedIfNeeded();
            }
        }
    }

    /**
     * Saves pending changes, then takes every row out of edit mode. The save is asynchronous, so
     * rows redraw before the server replies.
     */
    @Override
    public final void allFunctionsReady() {
        saveGroups();

        for (GroupItem group : groups) {
            group.selected = false;
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Claims the Open0004 event whether or not the view is loaded. When it is loaded, dirty is
     * cleared later through the handler's queue rather than at once. Every other event is left
     * unclaimed.
     */
    @Override
    protected final boolean consumeEvent(ScreenFunction fc, ScreenEvent.ScreenEventType et, Object data) {
        if (et == ScreenEvent.ScreenEventType.Open0004) {
            if (this.loaded) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        dirty = false;
                    }
                });
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    protected final void destroy() {
    }

    /**
     * Only starts a save of pending renames and reorders.
     */
    @Override
    public final void getFlags() {
        saveGroups();
    }

    /**
     * Returns false, after one error message, if any renamed group has a blank or whitespace-only
     * name; groups never renamed are not checked. The inner do-while skips items that are unedited
     * or non-blank. The outer loop keeps scanning after a hit, so the message appears once, at the
     * end.
     */
    @Override
    public final boolean getOrientation() {
        boolean valid = true;
        Iterator iterator = groups.iterator();

        while (true) {
            GroupItem item;
            do {
                if (!iterator.hasNext()) {
                    if (!valid) {
                        Dialogs.showMessage(this.screen2.activity, R.string.error_empty_myfavorite_group_name);
                    }

                    return valid;
                }

                item = (GroupItem) iterator.next();
            } while (!item.edited || !item.name.trim().equals(""));

            valid = false;
        }
    }

    @Override
    protected final void getLayoutWidth() {
    }

    /**
     * Inflates the screen layout, copies the session options into groups and wires the list, name
     * field and add button. It returns the root view.
     */
    @Override
    protected final View hideKeyboard() {
        View view = LayoutInflater.from(screen2.activity).inflate(
                R.layout.function_0004_main, container2, false);
        nameEdit = view.findViewById(R.id.et_group_name);
        addButton = view.findViewById(R.id.btn_new);
        groupList = view.findViewById(R.id.list);
        groups = new ArrayList<>();
        // One GroupItem per session option, in the collection's iteration order.
        Iterator iterator = SessionState.getInstance().accountFilter.options.iterator();

        while (iterator.hasNext()) {
            OptionRequest.Option o = (OptionRequest.Option) iterator.next();
            groups.add(new GroupItem(o));
        }

        adapter = new GroupAdapter();
        groupList.setAdapter(adapter);
        // A drag moves the item from index from to index to; for example, moving from 0 to 2 turns
        // A,B,C into B,C,A. Nothing is sent until saveGroups, which then resends every sequence.
        groupList.setDropListener(new TouchInterceptor.DropListener() {
            @Override
            public void onDrop(int from, int to) {
                GroupItem item = groups.remove(from);
                groups.add(to, item);
                adapter.notifyDataSetChanged();
                orderChanged = true;
                groupsChanged = true;
            }
        });
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Add is enabled only when the field holds non-whitespace text, but the name is
                // not trimmed when it is added.
                if (editable.toString().trim().equals("")) {
                    addButton.setEnabled(false);
                } else {
                    addButton.setEnabled(true);
                }

            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name is taken untrimmed. The duplicate check is an exact, case-sensitive
                // match against each group's current, possibly unsaved name, so "A " is accepted
                // when "A" exists.
                String newGroupName = nameEdit.getText().toString();
                Iterator iterator = groups.iterator();

                boolean isDup;
                while (true) {
                    if (!iterator.hasNext()) {
                        isDup = false;
                        break;
                    }

                    GroupItem existGroupName = (GroupItem) iterator.next();
                    if (existGroupName.name.equals(newGroupName)) {
                        isDup = true;
                        break;
                    }
                }

                if (isDup) {
                    Dialogs.showMessage(screen2.activity, R.string.myfavorite_setting_group_name_duplicate);
                } else if (groups.size() >= 30 + 1) {
                    Dialogs.showErrorDialog(
                            screen2.activity, null, screen2.activity.getString(R.string.myfavorite_setting_exceed_group_limit, 30), null);
                } else {
                    final OptionRequest.Option newGroup = new OptionRequest.Option();
                    newGroup.label = newGroupName;
                    // Bitmap of group codes in use; pick the lowest free code from 2 to 127
                    byte[] codes = new byte[32];
                    int avail = -1;

                    // Mark every code already in use, one bit per code: code 10 sets bit 2 of
                    // codes[1]. Masking with 255 keeps codes above 127 inside the 32-byte table
                    // instead of going negative.
                    for (int i = 0, l = groups.size(); i < l; ++i) {
                        GroupItem group = groups.get(i);
                        int code = group.info.code & 255;
                        int idx = code / 8;
                        codes[idx] |= 1 << (code % 8);
                    }

                    // Codes 0 and 1 are never handed out. The scan stops at the first clear bit:
                    // with codes 1, 2, 3 and 5 in use, it picks 4.
                    for (int i = 2; i <= 127; ++i) {
                        if ((codes[i / 8] & 1 << (i % 8)) == 0) {
                            avail = i;
                            break;
                        }
                    }

                    // If no code from 2 to 127 is free, avail stays -1 and casts to byte -1, so
                    // the negative check catches the full case.
                    newGroup.code = (byte) avail;
                    if (newGroup.code < 0) {
                        ToastUtil.makeToast(screen2.activity, "I am full").show();
                    } else {
                        // The new group goes after the highest stored sequence, not after the list
                        // length; sequences 1, 2 and 5 give 6.
                        int maxSequence = 0;
                        for (GroupItem group : groups) {
                            maxSequence = Math.max(maxSequence, group.info.sequence);
                        }
                        newGroup.sequence = maxSequence + 1;
                        // The add is sent immediately. The group enters groups and the session
                        // options only after a "0000" reply, on the UI thread.
                        final ItemPacket itemPacket = new ItemPacket(FavoriteGroupFunction.this.screen2.activity, FavoriteGroupFunction.this.screen2.screenType);
                        itemPacket.send(
                                ItemPacket.buildSinglePacket(SessionState.getInstance().accountNo, "A", newGroup, ItemPacket.FLAG_ENTRIES),
                                new KmmRequest.ResponseListener() {
                                    @Override
                                    public final void onResult(final Packet packet) {
                                        itemPacket.reset();
                                        WorkerPool.execute(new Runnable() {
                                            @Override
                                            public final void run() {
                                                final ItemPacket.Item item = ItemPacket.parseItem(packet.payload);
                                                screen2.activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public final void run() {
                                                        if (item.code.equals("0000")) {
                                                            groups.add(new GroupItem(newGroup));
                                                            adapter.notifyDataSetChanged();
                                                            SessionState.getInstance().accountFilter.options.add(newGroup);
                                                        } else {
                                                            ToastUtil.makeToast(FavoriteGroupFunction.this.screen2.activity,
                                                                    R.string.add_myfavorite_fail_msg).show();
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    }

                                    @Override
                                    public final void onFinish() {
                                        itemPacket.reset();
                                    }
                                });
                        // These lines run right after sending, before the outcome is known. The
                        // default name advances to count the pending group, groupsChanged is set,
                        // and Open0004_EditStock is dispatched with the new name and option.
                        refreshNewGroupName(true);
                        groupsChanged = true;
                        Tuple tuple = new Tuple(newGroup.label, newGroup);
                        dispatchEvent(FavoriteGroupFunction.this, ScreenEvent.ScreenEventType.Open0004_EditStock, tuple);
                    }
                }
            }
        });
        // Seeds the add field with the prefix plus the current group count.
        refreshNewGroupName(false);
        return view;
    }

    /**
     * Pairs a session option with its row's editing state. name is the displayed, possibly unsaved
     * name; edited marks a rename the server has not confirmed; selected puts the row in edit
     * mode.
     */
    private class GroupItem {
        public OptionRequest.Option info;
        public String name;
        public boolean edited;
        public boolean selected;

        public GroupItem(OptionRequest.Option group) {
            info = group;
            name = group.label;
        }
    }

    /**
     * Serves groups to the drag list. Row ids are positions, so they change whenever rows move.
     */
    private class GroupAdapter extends TouchInterceptor.DragListAdapter {
        @Override
        public int getCount() {
            return FavoriteGroupFunction.this.groups.size();
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Switches a row between display and edit mode; 8, 0 and 4 are View.GONE, VISIBLE and
         * INVISIBLE. In edit mode the label is removed and the edit field and actions are shown.
         * Otherwise the actions are hidden but keep their space, and code 1 gets its own icon.
         */
        private void bindRow(FavoriteGroupFunction.GroupViewHolder holder) {
            FavoriteGroupFunction.GroupItem item = holder.item;
            if (item.selected) {
                holder.icon.setImageResource(R.drawable.icon_edit);
                holder.nameText.setVisibility(8);
                holder.nameEditText.setVisibility(0);
                holder.actionLayout.setVisibility(0);
            } else {
                if (item.info.code != 1) {
                    holder.icon.setImageResource(R.drawable.icon_down);
                } else {
                    holder.icon.setImageResource(R.drawable.icon_down1);
                }

                holder.nameText.setVisibility(0);
                holder.nameEditText.setVisibility(8);
                holder.actionLayout.setVisibility(4);
            }

        }

        /**
         * Inflates a row and attaches its listeners only when no row view is reused. The listeners
         * read holder.item when they fire, so after recycling they act on whichever group the row
         * now shows.
         */
        @Override
        public View getView(final int position, View row, ViewGroup parent) {
            if (row == null) {
                row = LayoutInflater.from(FavoriteGroupFunction.this.screen2.activity).inflate(
                        R.layout.function_0004_group_dragitem, parent, false);
                final GroupViewHolder holder = new GroupViewHolder();
                holder.icon = row.findViewById(R.id.iv_icon);
                holder.nameText = row.findViewById(R.id.tv_group_name);
                holder.nameEditText = row.findViewById(R.id.et_group_name);
                holder.actionLayout = row.findViewById(R.id.layout_action);
                holder.editButton = row.findViewById(R.id.btn_edit);
                holder.removeButton = row.findViewById(R.id.btn_remove);
                holder.icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FavoriteGroupFunction.GroupItem item = holder.item;
                        // Code 1 rows never enter edit mode. Leaving edit mode is blocked while a
                        // renamed name is empty; unlike getOrientation, this check does not trim.
                        if (item.info.code != 1) {
                            if (item.selected && item.edited &&
                                    holder.nameEditText.getText().toString().equals("")) {
                                Dialogs.showMessage(
                                        FavoriteGroupFunction.this.screen2.activity, R.string.error_empty_myfavorite_group_name);
                            } else {
                                item.selected = !item.selected;
                                bindRow(holder);
                            }
                        }

                    }
                });
                holder.nameEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        String newName = editable.toString();
                        // Comparing with the label text filters out the watcher calls caused by
                        // binding, so only real typing marks the group renamed, and the label
                        // follows the field as the user types.
                        if (!newName.equals(holder.nameText.getText().toString())) {
                            holder.item.name = newName;
                            holder.nameText.setText(newName);
                            holder.item.edited = true;
                            groupsChanged = true;
                        }

                    }
                });
                holder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(screen2.activity);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The group is taken from the row when OK is pressed. It is
                                // removed from groups and the session options only after a "0000"
                                // reply, while groupsChanged is set straight away.
                                final FavoriteGroupFunction.GroupItem groupItem = holder.item;
                                final OptionRequest.Option group = groupItem.info;
                                final ItemPacket itemPacket = new ItemPacket(screen2.activity, screen2.screenType);
                                itemPacket.send(
                                        ItemPacket.buildSinglePacket(SessionState.getInstance().accountNo, "D", group, ItemPacket.FLAG_ENTRIES),
                                        new KmmRequest.ResponseListener() {
                                            @Override
                                            public final void onResult(final Packet packet) {
                                                itemPacket.reset();
                                                WorkerPool.execute(new Runnable() {
                                                    @Override
                                                    public final void run() {
                                                        final ItemPacket.Item item = ItemPacket.parseItem(packet.payload);
                                                        screen2.activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public final void run() {
                                                                if (item.code.equals("0000")) {
                                                                    groups.remove(groupItem);
                                                                    adapter.notifyDataSetChanged();
                                                                    SessionState.getInstance().accountFilter.options.remove(groupItem.info);
                                                                } else {
                                                                    ToastUtil.makeToast(FavoriteGroupFunction.this.screen2.activity,
                                                                            R.string.remove_myfavorite_fail_msg).show();
                                                                }

                                                            }
                                                        });
                                                    }
                                                });
                                            }

                                            @Override
                                            public final void onFinish() {
                                                itemPacket.reset();
                                            }
                                        });
                                groupsChanged = true;
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, null);
                        AlertDialog dialog = builder.create();
                        View messageView = Dialogs.createTextView(
                                screen2.activity, screen2.activity.getString(R.string.myfavorite_setting_remove_group_confirm));
                        dialog.setView(messageView, 0, 0, 0, 0);
                        dialog.show();
                    }
                });
                holder.editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens stock editing for this row's group with its current name, which
                        // may not be saved yet.
                        Tuple tuple = new Tuple(holder.item.name, holder.item.info);
                        dispatchEvent(FavoriteGroupFunction.this, ScreenEvent.ScreenEventType.Open0004_EditStock, tuple);
                    }
                });
                row.setTag(holder);
            }

            // Points the new or recycled row at the group now at this position.
            GroupViewHolder holder1 = (GroupViewHolder) row.getTag();
            GroupItem item = groups.get(position);
            holder1.item = item;
            // Setting the texts fires the watcher; keep the edited flag as it was
            boolean edited = item.edited;
            // nameText is set first so that the edit field's watcher sees matching text and does
            // not mark the group as renamed or set groupsChanged.
            holder1.nameText.setText(item.name);
            holder1.nameEditText.setText(item.name);
            bindRow(holder1);
            item.edited = edited;
            return row;
        }
    }

    /**
     * Row view references plus the group the row currently shows, stored as the row's tag so
     * getView can reuse them.
     */
    private class GroupViewHolder {
        public FavoriteGroupFunction.GroupItem item;
        public ImageView icon;
        public TextView nameText;
        public EditText nameEditText;
        public LinearLayout actionLayout;
        public ImageButton editButton;
        public ImageButton removeButton;

        private GroupViewHolder() {
        }
    }
}
