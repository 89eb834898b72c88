/*
 * Binds an expandable two-level list in which each group row is a book and each child row is a
 * note of that book, both read from database cursors. getChildrenCursor queries a book's notes by
 * its "cb_id", while the bind methods run further queries to count pages or notes and to read the
 * book's authority. Those authority flags decide which icons, colors and popup menu entries each
 * row shows, and menu choices are handed to NoteUtility, BookUtility, ShareUtility or the note
 * editor activity. Book and note menus share the one popup field, which is replaced each time a
 * menu opens and is dismissed through that field when an entry is chosen.
 */
package com.zendavel.qnote.bookview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.editor.QNoteEditorActivity;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.ui.QnotePopupWindow;
import com.zendavel.qnote.utility.Authority;

import java.util.ArrayList;
import java.util.List;

/**
 * Group cursor rows carry book columns and child cursor rows carry note columns.
 */
public class BookNoteCursorTreeAdapter extends CursorTreeAdapter {

    /**
     * Read at click time by the menu item handlers, so it always refers to the most recently
     * opened popup, whether that came from a book or a note row.
     */
    private PopupWindow pw = null;
    private Context m_context = null;
    /**
     * Used only to hide the share entries of the book menu when the trial flag is set.
     */
    private GlobalSettingsApplication loginInfo = null;

    public BookNoteCursorTreeAdapter(Cursor cursor, Context context) {
        super(cursor, context);
        // The context must be an Activity, or this cast throws ClassCastException.
        loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();

        m_context = context;

    }

    /**
     * Child views get no holder: every bind looks up its views again and rebuilds all listeners
     * for the note at the cursor's current row.
     */
    @Override
    protected void bindChildView(final View view, final Context context, Cursor cursor, boolean isLastChild) {

        TextView textNoteName = (TextView) view.findViewById(R.id.note_name);
        TextView textPageCount = (TextView) view.findViewById(R.id.note_page_count);
        final RelativeLayout colorArea = (RelativeLayout) view.findViewById(R.id.color_area);
        final ImageView recycleImg = (ImageView) view.findViewById(R.id.note_recycle);
        final ImageView confilctImg = (ImageView) view.findViewById(R.id.note_confict);

        final RelativeLayout settingLayout = (RelativeLayout) view.findViewById(R.id.note_setting_layout);
        final Button btnNoteSetting = (Button) view.findViewById(R.id.btn_note_setting);
        final RelativeLayout noteItem = (RelativeLayout) view.findViewById(R.id.note_list_item);

        final String ntName = cursor.getString(cursor.getColumnIndex("note_name"));
        final int bookID = cursor.getInt(cursor.getColumnIndex("n_bookid"));
        final int noteType = cursor.getInt(cursor.getColumnIndex("note_type"));
        final int isDefault = cursor.getInt(cursor.getColumnIndex("note_is_default"));
        // A separate page query runs on every bind just to get a count, and the cursor is closed
        // at once so none are leaked while scrolling.
        Cursor pageCur = DBUtilityAP.queryPageCursorByNoteID(m_context, cursor.getInt(cursor.getColumnIndex("cn_id")));
        final int bkNoteCount = pageCur.getCount();
        pageCur.close();

        textNoteName.setText(ntName);
        textPageCount.setText(String.valueOf(bkNoteCount));
        // 30003: conflicted note
        if (noteType == 30003) {
            // Conflicted notes show only the conflict icon and a fixed title; settings and color
            // are hidden, so no menu can open for them.
            recycleImg.setVisibility(View.GONE);
            confilctImg.setVisibility(View.VISIBLE);
            colorArea.setVisibility(View.GONE);

            settingLayout.setVisibility(View.GONE);
            btnNoteSetting.setVisibility(View.GONE);
            textNoteName.setText(R.string.conflicted_note);
        } else {
            // 30002: trash note
            if (noteType == 30002) {
                // Trash notes keep the settings menu but hide the color swatch and show a fixed
                // title.
                recycleImg.setVisibility(View.VISIBLE);
                confilctImg.setVisibility(View.GONE);
                colorArea.setVisibility(View.GONE);

                textNoteName.setText(R.string.trash_note);

            } else {
                recycleImg.setVisibility(View.GONE);
                confilctImg.setVisibility(View.GONE);
                colorArea.setVisibility(View.VISIBLE);
            }

            // Made visible here before the authority check, which may hide both views again
            // further down.
            settingLayout.setVisibility(View.VISIBLE);
            btnNoteSetting.setVisibility(View.VISIBLE);

            // The book's authority is read fresh from the book table rather than from the note
            // cursor, then mapped to owner, read, edit and share flags.
            Cursor bkCur = DBUtilityAP.queryBookByBookCID(m_context, bookID);
            int auth = DBUtilityAP.getFieldID(bkCur, "book_authority");
            final Authority.AuthSetting setting = Authority.getAuthSetting(auth);
            bkCur.close();

            final String color = cursor.getString(cursor.getColumnIndex("note_color"));
            // Color.parseColor throws IllegalArgumentException if the stored color string is not
            // in a format it recognizes.
            colorArea.setBackgroundColor(Color.parseColor(color));

            // A read-only book (read right only, not owner, no edit, no share) leaves the swatch
            // inert; any other combination lets a click change the note color.
            if (!setting.bOwner && setting.bRead && !setting.bEdit && !setting.bShare) {
                colorArea.setOnClickListener(null);
            } else {
                colorArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The note ID is taken from the view tag at click time, so on a recycled
                        // view it is the note bound most recently, set at the end of this method.
                        NoteUtility.setNoteColor(m_context, (Integer) view.getTag(), color);
                    }
                });
            }

            // Without edit rights the settings views are hidden in the else branch, so the menu
            // can only open for editable books.
            if (setting != null && setting.bEdit) {
                View.OnClickListener ocl = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ListView menu = (ListView) LayoutInflater.from(context).inflate(R.layout.custom_menu, null);
                        List<Integer> list = new ArrayList<Integer>();
                        // Trash notes offer clear and restore-all; other notes offer add page,
                        // rename, move and, only when note_is_default is zero or less, delete.
                        if (noteType == 30002) {
                            list.add(Integer.valueOf(R.string.trash_clear));
                            list.add(Integer.valueOf(R.string.all_page_restore));
                        } else {
                            list.add(Integer.valueOf(R.string.add_page));
                            list.add(Integer.valueOf(R.string.rename));
                            if (isDefault <= 0) {
                                list.add(Integer.valueOf(R.string.note_delete));
                            }
                            list.add(Integer.valueOf(R.string.move_to));
                        }
                        // The item handler casts each clicked row's tag to the Integer resource
                        // ID, so the adapter must tag its rows with the IDs in this list.
                        MenuAdapter adapter = new MenuAdapter(context, R.layout.custom_menu_item, R.id.item_text, list);
                        menu.setAdapter(adapter);
                        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                                // Dismissing first triggers the dismiss listener, which resets the
                                // row background before the action runs.
                                pw.dismiss();
                                int action = (Integer) arg1.getTag();
                                switch (action) {
                                    case R.string.add_page: {
                                        Intent intent = new Intent(m_context, QNoteEditorActivity.class);
                                        Bundle bundle = new Bundle();
                                        // The bundle is stored under "pageEditorBundle", and
                                        // putExtras below also copies noteID and bookID into the
                                        // intent's top-level extras.
                                        intent.putExtra("pageEditorBundle", bundle);
                                        bundle.putInt("noteID", (Integer) view.getTag());
                                        bundle.putInt("bookID", bookID);

                                        intent.putExtras(bundle);
                                        m_context.startActivity(intent);
                                        break;
                                    }
                                    case R.string.rename:
                                        NoteUtility.renameNote(m_context, (Integer) view.getTag(), ntName);
                                        break;
                                    case R.string.note_delete:
                                        NoteUtility.deleteNote(m_context, (Integer) view.getTag());
                                        break;
                                    case R.string.trash_clear:
                                        NoteUtility.clearTrashNote(m_context);
                                        break;
                                    case R.string.move_to:
                                        NoteUtility.moveNote(m_context, (Integer) view.getTag());
                                        break;
                                    // Falls through into default, which only breaks.
                                    case R.string.all_page_restore:
                                        NoteUtility.restoreAllPages(m_context, bookID);
                                    default:
                                        break;
                                }

                            }
                        });

                        // Popup width is 60% of the left pane width, for example 500 px gives 300
                        // px; any other context leaves w at 0, giving a zero width.
                        int w = 0;
                        if (context instanceof TabletMainActivity) {
                            w = ((TabletMainActivity) context).getLeftLayoutWidth();
                        }

                        pw = new QnotePopupWindow(menu, (int) (w * 0.6), ViewGroup.LayoutParams.WRAP_CONTENT, true);
                        // With a background drawable set and outside touches enabled, a tap
                        // outside the popup dismisses it.
                        pw.setBackgroundDrawable(new BitmapDrawable());
                        pw.setOutsideTouchable(true);
                        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                noteItem.setBackgroundResource(R.color.white);
                            }
                        });
                        // Highlights the note row while its menu is open; the dismiss listener
                        // sets it back to white.
                        noteItem.setBackgroundResource(R.drawable.bg_note_s);
                        pw.showAsDropDown(btnNoteSetting);
                    }

                };
                settingLayout.setClickable(true);
                settingLayout.setVisibility(View.VISIBLE);
                btnNoteSetting.setVisibility(View.VISIBLE);

                // Both the layout and the button open the same menu, so a tap anywhere on the
                // setting area works.
                settingLayout.setOnClickListener(ocl);
                btnNoteSetting.setOnClickListener(ocl);
            } else {
                settingLayout.setVisibility(View.GONE);
                btnNoteSetting.setVisibility(View.GONE);

            }
        }
        // Set after all listeners are built; they read the tag lazily, so it always holds the
        // "cn_id" of the note currently in this view.
        view.setTag(cursor.getInt(cursor.getColumnIndex("cn_id")));

    }

    /**
     * A BookViewHolder kept in the view tag saves the findViewById lookups on recycled group
     * views; the tag is written back at the end of this method.
     */
    @Override
    protected void bindGroupView(final View view, final Context context, Cursor cursor, boolean isExpanded) {

        BookViewHolder viewHolder;
        if (!(view.getTag() instanceof BookViewHolder)) {

            viewHolder = new BookViewHolder();
            viewHolder.btnBookSetting = (Button) view.findViewById(R.id.btn_book_setting);
            viewHolder.settingLayout = (RelativeLayout) view.findViewById(R.id.book_setting_layout);
            viewHolder.textBookName = (TextView) view.findViewById(R.id.bk_name);
            viewHolder.textNoteCount = (TextView) view.findViewById(R.id.bk_note_count);
            viewHolder.shareBlock = (LinearLayout) view.findViewById(R.id.share_block);
            viewHolder.shareIcon = (ImageView) view.findViewById(R.id.share_icon);
            viewHolder.shareAuthor = (TextView) view.findViewById(R.id.share_author);
            viewHolder.systemIcon = (ImageView) view.findViewById(R.id.system_icon);
            viewHolder.bookIcon = (ImageView) view.findViewById(R.id.drag_handle);
        } else {
            viewHolder = (BookViewHolder) view.getTag();
        }

        // Stored in the holder so the menu actions read the book currently bound to this view, not
        // the one seen when the listener was created.
        viewHolder.bookID = cursor.getInt(cursor.getColumnIndex("cb_id"));
        final String bkName = cursor.getString(cursor.getColumnIndex("book_name"));
        final String author = cursor.getString(cursor.getColumnIndex("book_creator"));
        final int type = cursor.getInt(cursor.getColumnIndex("book_type"));
        final int auth = cursor.getInt(cursor.getColumnIndex("book_authority"));
        final int isDefault = cursor.getInt(cursor.getColumnIndex("book_is_default"));
        final Authority.AuthSetting setting = Authority.getAuthSetting(auth);

        final BookViewHolder holder = viewHolder;
        boolean isShared = false;
        // Non-owners always see the share block; its icon marks share rights, else edit rights,
        // else the remaining level, with the creator as the shown name.
        if (!setting.bOwner) {
            holder.shareBlock.setVisibility(View.VISIBLE);
            if (setting.bShare) {
                holder.shareIcon.setBackgroundResource(R.drawable.user_1);
            } else if (setting.bEdit) {
                holder.shareIcon.setBackgroundResource(R.drawable.user_3);
            } else {
                holder.shareIcon.setBackgroundResource(R.drawable.user_2);
            }
            holder.shareAuthor.setText(author);
        } else {

            String[] coAuthorProjection = new String[] { "coAuthor_id" };
            // For owners a book counts as shared when it has at least one co-author row; only the
            // ID column is projected because just the count is used.
            Cursor cur = DBUtilityAP.queryCoAuthorByBookCID(context, holder.bookID, coAuthorProjection);
            if (cur.getCount() > 0) {
                isShared = true;
                holder.shareBlock.setVisibility(View.VISIBLE);
                holder.shareIcon.setBackgroundResource(R.drawable.user);
                holder.shareAuthor.setText(author);
            } else {
                holder.shareBlock.setVisibility(View.GONE);
            }
            cur.close();
        }

        String[] noteProjection = new String[] { "cn_id" };
        // Counts the book's notes with a one-column projection; this is the same book filter
        // getChildrenCursor uses.
        Cursor noteCur = DBUtilityAP.queryNotesCursorByBookID(context, cursor.getInt(cursor.getColumnIndex("cb_id")), noteProjection);
        final int bkNoteCount = noteCur.getCount();
        noteCur.close();
        holder.textBookName.setText(bkName);
        holder.textNoteCount.setText(String.valueOf(bkNoteCount));

        // Copied into a final local so the click listener can capture it.
        final boolean bookShareStatus = isShared;
        // 60001: system book
        if (type == 60001) {
            // System books hide the count and settings and get a fixed title and background, so no
            // menu or touch listener is attached for them.
            holder.isSystem = true;
            view.setBackgroundResource(R.color.system_book_bk);
            holder.bookIcon.setBackgroundResource(R.drawable.system);
            holder.systemIcon.setVisibility(View.GONE);
            holder.textNoteCount.setVisibility(View.GONE);
            holder.settingLayout.setVisibility(View.GONE);
            holder.btnBookSetting.setVisibility(View.GONE);
            holder.textBookName.setText(R.string.system_book);
        } else {
            holder.isSystem = false;
            view.setBackgroundResource(R.drawable.book_item);
            holder.bookIcon.setBackgroundResource(R.drawable.book_icon);

            holder.systemIcon.setVisibility(View.GONE);
            holder.textNoteCount.setVisibility(View.VISIBLE);
            holder.settingLayout.setVisibility(View.VISIBLE);
            holder.btnBookSetting.setVisibility(View.VISIBLE);

            // Menu entries depend on rights: edit adds add note, owner plus edit adds rename, and
            // delete also needs book_is_default of zero or less.
            View.OnClickListener ocl = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ListView menu = (ListView) LayoutInflater.from(context).inflate(R.layout.custom_menu, null);
                    List<Integer> list = new ArrayList<Integer>();
                    if (setting.bEdit) {
                        list.add(Integer.valueOf(R.string.add_note));
                        if (setting.bOwner) {
                            list.add(Integer.valueOf(R.string.rename));
                            if (isDefault <= 0) {
                                list.add(Integer.valueOf(R.string.book_delete));
                            }
                        }
                    }
                    // Non-owners can unlink; with share rights and no trial flag, owners get share
                    // or modify share depending on co-authors, while non-owners get modify share.
                    // For example, a non-owner with edit and share sees add note, unlink and
                    // modify share.
                    if (!setting.bOwner) {
                        list.add(Integer.valueOf(R.string.unlink));//unlink
                    }
                    if (setting.bShare && loginInfo != null && !loginInfo.getIsTrialVersion()) {
                        if (setting.bOwner) {
                            if (bookShareStatus) {
                                list.add(Integer.valueOf(R.string.book_share_modify));
                            } else {
                                list.add(Integer.valueOf(R.string.book_share));
                            }
                        } else {
                            list.add(Integer.valueOf(R.string.book_share_modify));//sharer user
                        }
                    }
                    MenuAdapter adapter = new MenuAdapter(context, R.layout.custom_menu_item, R.id.item_text, list);
                    menu.setAdapter(adapter);
                    menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                            // Dismissing here also restores the normal row background through the
                            // dismiss listener.
                            pw.dismiss();
                            int id = holder.bookID;
                            int action = (Integer) arg1.getTag();
                            switch (action) {
                                case R.string.add_note:
                                    if (context instanceof TabletMainActivity) {
                                    }
                                    NoteUtility.addNote(context, id);
                                    break;
                                case R.string.rename:
                                    BookUtility.renameBook(context, id, bkName);
                                    break;
                                case R.string.unlink:
                                    BookUtility.unlinkBook(context, id);
                                    break;
                                case R.string.book_delete:
                                    BookUtility.deleteBook(context, id);
                                    break;
                                case R.string.book_share_modify:
                                case R.string.book_share:
                                    // Both share entries go to the same share flow; without share
                                    // rights a no-authority dialog is shown instead.
                                    if (!setting.bShare) {
                                        Authority.showNoAuthDialog(context);
                                    } else {
                                        ShareUtility.shareBook(context, id);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    int w = 0;
                    if (context instanceof TabletMainActivity) {
                        w = ((TabletMainActivity) context).getLeftLayoutWidth();
                    }
                    // Sized the same way as the note menu: 60% of the left pane width, or zero
                    // outside TabletMainActivity.
                    pw = new QnotePopupWindow(menu, (int) (w * 0.6), ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    pw.setBackgroundDrawable(new BitmapDrawable());
                    pw.setOutsideTouchable(true);
                    pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            view.setBackgroundResource(R.drawable.book_item); //action finish modify color
                        }
                    });
                    // Marks the book row as selected while its menu is open; dismissal restores
                    // the normal book background.
                    view.setBackgroundResource(R.color.listview_select); //begin modify color
                    pw.showAsDropDown(holder.btnBookSetting);
                }

            };

            // Setting buttons are not clickable while the book delete state is shown
            View.OnTouchListener otl = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Assumes the context is a TabletMainActivity; any other context makes this
                    // cast throw on the first touch.
                    if (((TabletMainActivity) context).isBookDeleteShow() && (
                            holder.settingLayout.isClickable() || holder.btnBookSetting.isClickable())) {
                        holder.settingLayout.setClickable(false);
                        holder.btnBookSetting.setClickable(false);
                    } else if (!((TabletMainActivity) context).isBookDeleteShow() && (
                            !holder.settingLayout.isClickable() || !holder.btnBookSetting.isClickable())) {
                        holder.settingLayout.setClickable(true);
                        holder.btnBookSetting.setClickable(true);
                    }

                    // Returning false lets the view's own touch handling run next, so it sees the
                    // clickable flags just updated for this gesture.
                    return false;
                }
            };
            viewHolder.settingLayout.setOnTouchListener(otl);
            viewHolder.btnBookSetting.setOnTouchListener(otl);
            // Setting a click listener also makes each view clickable again, so a rebind undoes
            // any earlier disable from the touch listener.
            viewHolder.settingLayout.setOnClickListener(ocl);
            viewHolder.btnBookSetting.setOnClickListener(ocl);
        }

        // Storing the holder lets the next bind of this recycled view skip the lookups.
        view.setTag(viewHolder);
    }


    /**
     * Called for each group to be expanded; the note cursor is selected by the group row's
     * "cb_id".
     */
    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        final int cbid = groupCursor.getInt(groupCursor.getColumnIndex("cb_id"));
        return DBUtilityAP.queryNotesCursorByBookID(m_context, cbid);
    }

    /**
     * Inflated without attaching to the parent; all content and listeners are set in
     * bindChildView.
     */
    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final View v = inflater.inflate(R.layout.note_list_item, parent, false);
        return v;
    }

    /**
     * Inflated without attaching; bindGroupView fills it and creates its holder on first bind.
     */
    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final View v = inflater.inflate(R.layout.book_list_item, parent, false);
        return v;
    }

    /**
     * Returns the superclass view unchanged.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View v = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        return v;
    }
}
