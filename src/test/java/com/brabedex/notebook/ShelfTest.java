/*
 * Robolectric tests that drive the shelf and book screens through clicks and list adapters, then
 * check both the views and the SQLite rows behind them. Each book's notes live in a table named
 * after the book's id, such as BOOK_1, with page, content and an ifupload flag of '0' or '1'. A
 * test seeds books and notes through AppTestBase helpers, starts or reopens an activity so its
 * lists are read afresh, and follows each screen change with next. The note method reads a table
 * back, while click and longPress work the edit and delete dialogs.
 */
package com.brabedex.notebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest extends AppTestBase {
    /** A user name is kept, and the first start makes book_outline. */
    @Before
    public void firstStart() {
        // The name is kept before startApp because, as StartTest checks, a start with no name kept
        // lands on LoginActivity instead of MainActivity.
        keepUserName("reader");
        startApp();
    }

    /**
     * Returns the page, content and ifupload of the first row the query yields, as strings, or
     * null when the table is empty. The table name goes straight into the SQL, so it must be a
     * bare name such as BOOK_1.
     */
    private static String[] note(String table) {
        Cursor c = db().rawQuery("SELECT page, content, ifupload FROM " + table, null);
        String[] row = c.moveToNext() ? new String[]{c.getString(0), c.getString(1), c.getString(2)} : null;
        c.close();
        return row;
    }

    @Test
    public void shelfShowsEveryBookWithItsCoverAndOpensIt() throws Exception {
        // The start in firstStart has already made Notebook/bookphoto, so FileOutputStream can
        // create this file. A real 4 by 6 PNG gives the first cover something to decode.
        File cover = new File(Environment.getExternalStorageDirectory(), "Notebook/bookphoto/1.png");
        FileOutputStream out = new FileOutputStream(cover);
        Bitmap.createBitmap(4, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        addBook("BOOK_1", "围城", "钱锺书", cover.getPath());
        addBook("BOOK_2", "活着", "余华", "/nowhere/2.png");

        // The app is started again so that the shelf lists the two books added after firstStart.
        MainActivity shelf = (MainActivity) startApp();
        ListView books = (ListView) shelf.findViewById(R.id.lv_books);
        assertEquals(2, books.getAdapter().getCount());
        View first = books.getAdapter().getView(0, null, books);
        View second = books.getAdapter().getView(1, null, books);
        assertEquals("围城", text(first, R.id.tv_book_name));
        assertEquals("钱锺书", text(first, R.id.tv_book_author));
        assertNotNull(((BitmapDrawable) ((ImageView) first.findViewById(R.id.iv_book_cover)).getDrawable()).getBitmap());
        assertEquals("活着", text(second, R.id.tv_book_name));
        // The second cover path names no file, yet the row still gets a BitmapDrawable, only with
        // a null bitmap. Any other drawable would fail the cast.
        assertNull(((BitmapDrawable) ((ImageView) second.findViewById(R.id.iv_book_cover)).getDrawable()).getBitmap());

        // Position 1 picks the second book, so its name and author must arrive in the intent as
        // str and str_author.
        books.performItemClick(second, 1, 1);
        BookDetailActivity book = next(shelf, BookDetailActivity.class);
        assertEquals("活着", book.getIntent().getStringExtra("str"));
        assertEquals("余华", book.getIntent().getStringExtra("str_author"));
        assertEquals("活着", text(book, R.id.tv_book_detail_title));
    }

    @Test
    public void bookListsItsNotesOrWarnsAndOpensANote() {
        addBook("BOOK_1", "围城", "钱锺书", "");
        BookDetailActivity book = openBook();
        ListView notes = (ListView) book.findViewById(R.id.lv_book_detail);
        assertEquals(View.VISIBLE, book.findViewById(R.id.tv_warning_detail).getVisibility());
        assertEquals(0, notes.getAdapter().getCount());

        addNote("BOOK_1", "2026-12-17 10:00", "12", "第一条", "0");
        addNote("BOOK_1", "2026-12-17 11:00", "30", "第二条", "0");
        // The book is opened again so that a fresh activity reads the two new notes.
        book = openBook();
        notes = (ListView) book.findViewById(R.id.lv_book_detail);
        assertEquals(View.GONE, book.findViewById(R.id.tv_warning_detail).getVisibility());
        // Row 1 holds the 11:00 note. Its content is shown inside quotation marks that the stored
        // row lacks.
        View row = notes.getAdapter().getView(1, null, notes);
        assertEquals("2026-12-17 11:00", text(row, R.id.tv_time_book_detail));
        assertEquals("30", text(row, R.id.tv_page_book_detail));
        assertEquals("“第二条”", text(row, R.id.tv_content_book_detail));

        notes.performItemClick(row, 1, 1);
        DetailShowActivity show = next(book, DetailShowActivity.class);
        // A note opened from the book list is marked local in IFCLOUD, and its title shows the
        // book's name inside 《》.
        assertEquals("local", show.getIntent().getStringExtra("IFCLOUD"));
        assertEquals("第二条", text(show, R.id.tv_content_detail_show));
        assertEquals("《围城》", text(show, R.id.tv_title_detail_show));
        // No notes server answers here: the upload fails and the note stays to be uploaded.
        show.findViewById(R.id.btn_cloud_upload).performClick();
        assertEquals(0, db().rawQuery("SELECT * FROM BOOK_1 WHERE ifupload = '1'", null).getCount());

        // Two notes plus 99 more make 101, so the list must show every note rather than stopping
        // at 100.
        for (int i = 0; i < 99; i++) {
            addNote("BOOK_1", "2026-12-18 10:00", "" + i, "又一条", "0");
        }
        assertEquals(101, ((ListView) openBook().findViewById(R.id.lv_book_detail)).getAdapter().getCount());
    }

    @Test
    public void addNoteRefusesEmptyFieldsThenSavesIt() {
        addBook("BOOK_1", "围城", "钱锺书", "");
        BookDetailActivity book = openBook();
        book.findViewById(R.id.btn_add_book_detail).performClick();
        AddBookDetailActivity add = next(book, AddBookDetailActivity.class);
        // Both fields are empty here and the page toast comes first, so the page is checked before
        // the content.
        add.findViewById(R.id.btn_save_add_detail).performClick();
        assertEquals("请在右上角输入页码", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.et_add_detail_page)).setText("88");
        add.findViewById(R.id.btn_save_add_detail).performClick();
        assertEquals("请输入笔记内容", ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.btn_back_add_detail).performClick();
        assertNull(note("BOOK_1"));
        next(add, BookDetailActivity.class);

        book.findViewById(R.id.btn_add_book_detail).performClick();
        add = next(book, AddBookDetailActivity.class);
        ((EditText) add.findViewById(R.id.et_add_detail_page)).setText("88");
        ((EditText) add.findViewById(R.id.et_content_add_detail)).setText("一句话");
        add.findViewById(R.id.btn_save_add_detail).performClick();
        // The new note is stored with page 88 and ifupload '0', meaning it is not yet uploaded.
        assertEquals("[88, 一句话, 0]", java.util.Arrays.toString(note("BOOK_1")));
        book = next(add, BookDetailActivity.class);
        ListView notes = (ListView) book.findViewById(R.id.lv_book_detail);
        assertEquals("“一句话”", text(notes.getAdapter().getView(0, null, notes), R.id.tv_content_book_detail));
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work the button posted, such as dismissing the dialog,
        // showing the next dialog or starting an activity, before the test reads any state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog longPress(Activity book) {
        ListView notes = (ListView) book.findViewById(R.id.lv_book_detail);
        // The long-click listener is called directly for position 0 with a null view and id 0, so
        // the app must find the note from the position alone. The dialog it shows is then taken as
        // the latest AlertDialog.
        notes.getOnItemLongClickListener().onItemLongClick(notes, null, 0, 0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void editNoteStartsWithItsTextAndStoresTheNewOne() {
        addBook("BOOK_9", "活着", "余华", "");
        // Both notes share one time and are marked uploaded, so the test can check that the edit
        // touches only the pressed note.
        addNote("BOOK_9", "2026-12-17 10:00", "12", "旧的", "1");
        addNote("BOOK_9", "2026-12-17 10:00", "40", "同一分钟", "1");
        BookDetailActivity book = openBook();
        click(longPress(book), AlertDialog.BUTTON_NEGATIVE);
        AlterDetailActivity alter = next(book, AlterDetailActivity.class);
        EditText page = (EditText) alter.findViewById(R.id.et_add_detail_page);
        EditText content = (EditText) alter.findViewById(R.id.et_content_add_detail);
        assertEquals("12", page.getText().toString());
        assertEquals("旧的", content.getText().toString());
        page.setText("13");
        content.setText("新的");
        alter.findViewById(R.id.btn_save_add_detail).performClick();
        // Saving stores the new page and text and resets ifupload to '0'. The other note from the
        // same minute keeps its text and its '1'.
        assertEquals("[13, 新的, 0]", java.util.Arrays.toString(note("BOOK_9")));
        assertEquals(1, db().rawQuery("SELECT * FROM BOOK_9 WHERE content = '同一分钟' AND ifupload = '1'", null).getCount());
        book = next(alter, BookDetailActivity.class);
        ListView notes = (ListView) book.findViewById(R.id.lv_book_detail);
        assertEquals("“新的”", text(notes.getAdapter().getView(0, null, notes), R.id.tv_content_book_detail));
    }

    @Test
    public void deleteNoteOnlyWhenConfirmed() {
        addBook("BOOK_1", "围城", "钱锺书", "");
        addNote("BOOK_1", "2026-12-17 10:00", "12", "要删的", "0");
        BookDetailActivity book = openBook();
        // The neutral button asks for confirmation, and the negative button of that second dialog
        // cancels, so the note stays.
        click(longPress(book), AlertDialog.BUTTON_NEUTRAL);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(note("BOOK_1"));

        click(longPress(book), AlertDialog.BUTTON_NEUTRAL);
        // The positive button removes the row. The new BookDetailActivity then shows an empty list
        // and the warning again.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertNull(note("BOOK_1"));
        book = next(book, BookDetailActivity.class);
        assertEquals(0, ((ListView) book.findViewById(R.id.lv_book_detail)).getAdapter().getCount());
        assertEquals(View.VISIBLE, book.findViewById(R.id.tv_warning_detail).getVisibility());

        // Of two notes written in the same minute, only the one pressed is deleted.
        addNote("BOOK_1", "2026-12-17 11:00", "1", "删这条", "0");
        addNote("BOOK_1", "2026-12-17 11:00", "2", "留这条", "0");
        book = openBook();
        click(longPress(book), AlertDialog.BUTTON_NEUTRAL);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // Row 0 was the page 1 note, so the page 2 note is left as the only row.
        assertEquals("[2, 留这条, 0]", java.util.Arrays.toString(note("BOOK_1")));
    }
}
