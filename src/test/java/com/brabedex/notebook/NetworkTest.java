/*
 * Runs the app's network features end to end against a Python server process that is started once
 * for the class, by pointing the JVM's HTTP and HTTPS proxy settings at it. Each test seeds the
 * server's data directory, which holds notes.json and the per-ISBN records, as well as the local
 * database. It then drives screens through AppTestBase and waits for background fetches with
 * waitUntil. The tests cover adding a book by ISBN, uploading local notes, paging and refreshing
 * the two note lists, failure warnings, and sharing.
 */
package com.brabedex.notebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The jobs that talk to the notes and book servers, against stubs/server.py as the JVM's proxy. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends AppTestBase {
    /**
     * The cover link put in the seeded ISBN record; the test writes a small PNG at covers/1.png in
     * the server's data directory to answer it.
     */
    private static final String COVER = "https://api.douban.com/covers/1.png";
    /**
     * The server process, its data directory and its port are shared by every test in the class
     * and set once in startServer.
     */
    private static Process server;
    private static File data;
    private static String port;

    @BeforeClass
    public static void startServer() throws Exception {
        data = Files.createTempDirectory("stub-data").toFile();
        String tls = System.getProperty("stub.dir");
        // Port argument 0 leaves the choice of port to the server; the certificate and key let it
        // answer HTTPS through the same proxy.
        server = new ProcessBuilder("python3", System.getProperty("stub.server"), "0", data.getPath(),
                tls + "/cert.pem", tls + "/key.pem").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // readLine blocks until the server writes its first line, and that line is taken as the
        // port.
        port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        for (String scheme : new String[]{"http", "https"}) {
            // Setting the standard proxy properties sends every HttpURLConnection in this JVM, the
            // app's included, to the server, whatever host the URL names.
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", port);
        }
    }

    @AfterClass
    public static void stopServer() {
        // Clearing the properties returns test classes that run later in the same JVM to direct
        // connections.
        server.destroy();
        for (String scheme : new String[]{"http", "https"}) {
            System.clearProperty(scheme + ".proxyHost");
            System.clearProperty(scheme + ".proxyPort");
        }
    }

    /** The server holds no notes, a user name is kept, and the first start makes book_outline. */
    @Before
    public void emptyServer() throws Exception {
        // Overwrites notes.json so that no notes or shares remain from an earlier test.
        write("notes.json", "{\"notes\": [], \"shares\": []}");
        keepUserName("林黛玉");
        startApp();
    }

    /** Points the JVM at the stub server, or at a closed port as when the network is down. */
    private static void network(boolean up) {
        // Only http.proxyPort is switched; https.proxyPort keeps the server's port, so only plain
        // HTTP requests fail.
        System.setProperty("http.proxyPort", up ? port : "1");
    }

    private static void write(String name, String text) throws Exception {
        File file = new File(data, name);
        // Creates parent folders such as isbn/ or covers/ so that nested names can be written
        // directly.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads notes.json back after the app has changed it, so assertions see uploads and share
     * records as the server stored them.
     */
    private static JSONObject server() {
        try {
            return new JSONObject(new String(Files.readAllBytes(new File(data, "notes.json").toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Seeds the server with count notes of one user and category; one more lacks its author when broken. */
    private static void seedNotes(int count, String username, String category, boolean broken) throws Exception {
        JSONArray notes = new JSONArray();
        for (int i = 1; i <= count; i++) {
            // Note i gets id i, a day digit of i % 9 + 1 that is always 1 to 9, and a title, page,
            // content and author that end in i; note 10, for example, gets day 2 and title 书10.
            notes.put(new JSONObject().put("id", i).put("time", "2026-12-0" + (i % 9 + 1) + " 10:00").put("title", "书" + i)
                    .put("page", "" + i).put("content", "笔记" + i).put("author", "作者" + i)
                    .put("username", username).put("class", category));
        }
        if (broken) {
            // The extra note, id 99, has every field except author, which is the reply that
            // checkBadReplyWarns expects a warning for.
            notes.put(new JSONObject().put("id", 99).put("time", "t").put("title", "t").put("page", "1")
                    .put("content", "c").put("username", username).put("class", category));
        }
        // Replaces the whole file, so notes and shares written by earlier steps are dropped.
        write("notes.json", new JSONObject().put("notes", notes).put("shares", new JSONArray()).toString());
    }

    private static AddbookActivity lookUp(MainActivity shelf, String isbn) {
        ((EditText) shelf.findViewById(R.id.et_isbn)).setText(isbn);
        // The add button passes the ISBN to AddbookActivity and finishes the shelf, so the add
        // screen is the next started activity.
        shelf.findViewById(R.id.btn_add_book).performClick();
        return next(shelf, AddbookActivity.class);
    }

    @Test
    public void addBookByIsbnShowsTheRecordKeepsTheCoverAndShelvesTheBook() throws Exception {
        // The record is stored under the ISBN's file name; author is an array, and image and
        // images.large both point at COVER.
        write("isbn/9787020024759.json", new JSONObject().put("title", "围城").put("author", new JSONArray().put("钱锺书"))
                .put("author_intro", "作家").put("image", COVER).put("images", new JSONObject().put("large", COVER))
                .put("publisher", "人民文学出版社").put("summary", "小说").toString());
        new File(data, "covers").mkdir();
        FileOutputStream out = new FileOutputStream(new File(data, "covers/1.png"));
        // A real 4x6 PNG, so the app's decode succeeds and the cover file gets written.
        Bitmap.createBitmap(4, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        MainActivity shelf = (MainActivity) startApp();
        AddbookActivity add = lookUp(shelf, "9787020024759");
        // The fields fill in from a background fetch, so a non-empty title marks the reply as
        // shown.
        waitUntil(() -> text(add, R.id.tv_douban_title).length() > 0);
        assertEquals("《围城》", text(add, R.id.tv_douban_title));
        assertEquals("钱锺书 /著", text(add, R.id.tv_douban_author));
        assertEquals("人民文学出版社", text(add, R.id.tv_douban_publish));
        assertEquals("作者简介：作家", text(add, R.id.tv_author_info));
        assertEquals("书目简介：小说", text(add, R.id.tv_douban_info));
        File cover = new File(Environment.getExternalStorageDirectory(), "Notebook/bookphoto/9787020024759.png");
        // The cover is saved before the bitmap is posted, so once the image view has a drawable,
        // the file can be checked.
        waitUntil(() -> ((ImageView) add.findViewById(R.id.iv_douban_photo)).getDrawable() != null);
        assertTrue(cover.isFile());

        add.findViewById(R.id.btn_confirm).performClick();
        Cursor c = db().rawQuery("SELECT table_bookname, book_photo_url FROM book_outline", null);
        assertTrue(c.moveToNext());
        // Note tables are named BOOK_ followed by eight digits, an underscore and six digits.
        assertTrue(c.getString(0).matches("BOOK_\\d{8}_\\d{6}"));
        assertEquals(cover.getPath(), c.getString(1));
        // The new book's note table exists and starts with no rows.
        assertEquals(0, db().rawQuery("SELECT * FROM " + c.getString(0), null).getCount());
        // Confirm opens a fresh shelf, which rereads book_outline and so lists the new book.
        shelf = next(add, MainActivity.class);
        ListView books = (ListView) shelf.findViewById(R.id.lv_books);
        // getView is called directly with no recycled view, to inspect the first card without
        // laying out the list.
        View card = books.getAdapter().getView(0, null, books);
        assertEquals("围城", text(card, R.id.tv_book_name));
        // The stored photo path names the saved file, so the card decodes a real bitmap for its
        // cover.
        assertNotNull(((BitmapDrawable) ((ImageView) card.findViewById(R.id.iv_book_cover)).getDrawable()).getBitmap());
    }

    @Test
    public void unknownIsbnSaysSoWithoutConfirmAndCancelGoesBack() {
        // An ISBN for which the server has no record file.
        AddbookActivity add = lookUp((MainActivity) startApp(), "0000");
        waitUntil(() -> text(add, R.id.tv_waiting).startsWith("未检索到相关信息"));
        assertEquals(View.GONE, add.findViewById(R.id.btn_confirm).getVisibility());
        add.findViewById(R.id.btn_cancel).performClick();
        next(add, MainActivity.class);
        // Cancelling adds nothing to book_outline.
        assertEquals(0, db().rawQuery("SELECT * FROM book_outline", null).getCount());
    }

    @Test
    public void everyAuthorShowsAndAMissingIntroStopsNoOtherField() throws Exception {
        // A record with two authors and no author_intro or image; the remaining fields must still
        // fill in.
        write("isbn/2.json", new JSONObject().put("title", "三体").put("author", new JSONArray().put("刘慈欣").put("宝树"))
                .put("publisher", "重庆出版社").put("summary", "小说").toString());
        AddbookActivity add = lookUp((MainActivity) startApp(), "2");
        waitUntil(() -> text(add, R.id.tv_douban_title).length() > 0);
        // The authors are joined with single spaces before the suffix.
        assertEquals("刘慈欣 宝树 /著", text(add, R.id.tv_douban_author));
        assertEquals("重庆出版社", text(add, R.id.tv_douban_publish));
        assertEquals("书目简介：小说", text(add, R.id.tv_douban_info));
    }

    /** Starts the app, opens the shelf's first book and taps its note in the given row. */
    private static DetailShowActivity openLocalNote(int row) {
        BookDetailActivity book = openBook();
        ((ListView) book.findViewById(R.id.lv_book_detail)).performItemClick(null, row, row);
        return next(book, DetailShowActivity.class);
    }

    private static String ifupload(String time) {
        // Returns the first row whose time matches; nothing here checks for more than one match.
        Cursor c = db().rawQuery("SELECT ifupload FROM BOOK_1 WHERE time = ?", new String[]{time});
        c.moveToNext();
        return c.getString(0);
    }

    @Test
    public void localNoteIsUploadedOnceAndItsShareRecordPosted() throws Exception {
        addBook("BOOK_1", "围城", "钱锺书", "");
        addNote("BOOK_1", "2026-12-17 10:00", "12", "第一条", "0");
        // The third note shares this note's time but has a different page and content, so the last
        // assertion can check that only the sent note was marked.
        addNote("BOOK_1", "2026-12-17 11:00", "30", "第二条", "0");
        addNote("BOOK_1", "2026-12-17 11:00", "31", "同一分钟", "0");

        // Of the three notes added above, row 1 opens the second one.
        DetailShowActivity show = openLocalNote(1);
        assertEquals("第二条", text(show, R.id.tv_content_detail_show));
        // Opening the note makes the app post a [user, 1] record to the server; this waits for it
        // before the upload starts.
        waitUntil(() -> server().toString().contains("[\"林黛玉\",1]"));
        show.findViewById(R.id.btn_cloud_upload).performClick();
        // The button's text changing marks the upload as done.
        waitUntil(() -> "已同步".equals(text(show, R.id.btn_cloud_upload)));
        assertEquals("上传成功！审核通过后将显示在笔记墙上!", ShadowToast.getTextOfLatestToast());
        assertEquals("1", ifupload("2026-12-17 11:00"));
        JSONObject note = server().getJSONArray("notes").getJSONObject(0);
        // The server's copy carries the uploading user with the note's book title, page, content,
        // author and time.
        assertEquals("林黛玉|围城|30|第二条|钱锺书|2026-12-17 11:00", note.getString("username") + "|" + note.getString("title")
                + "|" + note.getString("page") + "|" + note.getString("content") + "|" + note.getString("author")
                + "|" + note.getString("time"));

        // Reopening the note shows it as already synced, and no second copy is sent, as the count
        // of 2 below shows.
        DetailShowActivity again = openLocalNote(1);
        again.findViewById(R.id.btn_cloud_upload).performClick();
        assertEquals("同步完成！", ShadowToast.getTextOfLatestToast());

        // The book's first note is still to be uploaded although a later one was.
        DetailShowActivity first = openLocalNote(0);
        first.findViewById(R.id.btn_cloud_upload).performClick();
        waitUntil(() -> "已同步".equals(text(first, R.id.btn_cloud_upload)));
        assertEquals(2, server().getJSONArray("notes").length());
        assertEquals("1", ifupload("2026-12-17 10:00"));
        // The note written in the same minute as an uploaded one is still to be uploaded.
        assertEquals(1, db().rawQuery("SELECT * FROM BOOK_1 WHERE ifupload = '0'", null).getCount());
    }

    /**
     * Taps one of the shelf's list buttons and returns the screen it starts, checked against the
     * expected type.
     */
    private static <T extends Activity> T openList(int button, Class<T> type) {
        MainActivity shelf = (MainActivity) startApp();
        shelf.findViewById(button).performClick();
        return next(shelf, type);
    }

    private static ListView rows(Activity list) {
        // The pull-to-refresh wrapper holds the real ListView whose rows are counted and clicked.
        return ((PullToRefreshListView) list.findViewById(R.id.pull_refresh_list)).getRefreshableView();
    }

    /** Scrolls the list to its top or its end, as a user does before pulling there. */
    private static void scrollToEdge(ListView rows, boolean top) {
        waitUntil(() -> {
            // Scrolls 200 pixels on each looper pass until the list can go no further in that
            // direction.
            rows.scrollListBy(top ? -200 : 200);
            return top ? !rows.canScrollList(-1) : !rows.canScrollList(1);
        });
    }

    /** Checks paging on a list of 9 notes: 7 rows, 2 more on a pull up, then none, and a pull down anew. */
    private static void checkPaging(Activity list) {
        ListView rows = rows(list);
        View pull = list.findViewById(R.id.pull_refresh_list);
        waitUntil(() -> rows.getAdapter() != null);
        assertEquals(View.GONE, list.findViewById(R.id.tv_warning_cloud).getVisibility());
        // Row 0 is a header, so one page of 7 notes shows as 8 rows.
        assertEquals(1 + 7, rows.getCount());
        // Each row shows its 1-based position and the server's total, here 1 of 9.
        assertEquals("第1/9个", text(rows.getAdapter().getView(1, null, rows), R.id.tv_number_note));

        scrollToEdge(rows, false);
        // An upward drag at the list's end asks for the next page, and the 2 remaining notes bring
        // the total to 9.
        drag(pull, 300, 50);
        waitUntil(() -> rows.getCount() == 1 + 9);
        assertEquals("“笔记9”", text(rows.getAdapter().getView(9, null, rows), R.id.tv_content_cloud));
        scrollToEdge(rows, false);
        drag(pull, 300, 50);
        // With all 9 notes loaded, another pull finds nothing more and the row count stays at 10.
        waitUntil(() -> "没有更多数据了...".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1 + 9, rows.getCount());

        scrollToEdge(rows, true);
        // A downward drag at the top reloads only the first page, back to 7 notes.
        drag(pull, 50, 300);
        waitUntil(() -> rows.getCount() == 1 + 7);

        // Position 3 is the third note after the header, so the detail screen gets note_id 3.
        rows.performItemClick(null, 3, 3);
        DetailShowActivity show = next(list, DetailShowActivity.class);
        // A note opened from a list is marked as a server note, so its upload button reports it as
        // already synced.
        assertEquals("upload", show.getIntent().getStringExtra("IFCLOUD"));
        assertEquals(3, show.getIntent().getIntExtra("note_id", 0));
        assertEquals("笔记3", text(show, R.id.tv_content_detail_show));
        assertEquals("《书3》", text(show, R.id.tv_title_detail_show));
        waitUntil(() -> server().toString().contains("[\"林黛玉\",3]"));
        show.findViewById(R.id.btn_cloud_upload).performClick();
        assertEquals("同步完成！", ShadowToast.getTextOfLatestToast());
    }

    /** A failed first fetch warns; pulls down then show the notes, a full batch after a short reply, or say the fetch failed. */
    private static void checkFailedFetches(int button, Class<? extends Activity> type, String username, String category)
            throws Exception {
        // With HTTP blocked, the first fetch fails: a warning shows and the progress bar is
        // hidden.
        network(false);
        Activity list = openList(button, type);
        waitUntil(() -> text(list, R.id.tv_warning_cloud).startsWith("数据传"));
        assertEquals(View.GONE, list.findViewById(R.id.progressBar_cloud).getVisibility());
        network(true);
        View pull = list.findViewById(R.id.pull_refresh_list);
        seedNotes(3, username, category, false);
        drag(pull, 50, 300);
        // 3 notes are fewer than a page, so all of them show.
        waitUntil(() -> rows(list).getCount() == 1 + 3);
        // 501 notes are more than one page, so a refresh shows only the first 7.
        seedNotes(501, username, category, false);
        drag(pull, 50, 300);
        waitUntil(() -> rows(list).getCount() == 1 + 7);
        network(false);
        // A refresh that fails ends in an error toast.
        drag(pull, 50, 300);
        waitUntil(() -> "刷新错误".equals(ShadowToast.getTextOfLatestToast()));
        // HTTP is restored so later steps and tests reach the server again.
        network(true);
    }

    private static void checkBadReplyWarns(Activity list) {
        TextView warning = (TextView) list.findViewById(R.id.tv_warning_cloud);
        // A reply with a note that lacks its author still sets an adapter, and the warning becomes
        // visible.
        waitUntil(() -> rows(list).getAdapter() != null);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertTrue(warning.getText().toString().startsWith("数据传"));
    }

    @Test
    public void categoryListPagesRefreshesAndOpensNotes() throws Exception {
        // The category list gets 9 notes of one category from another user.
        seedNotes(9, "someone", "styx", false);
        checkPaging(openList(R.id.btn_cloud, CloudActivity.class));
        seedNotes(2, "someone", "styx", true);
        checkBadReplyWarns(openList(R.id.btn_cloud, CloudActivity.class));
        checkFailedFetches(R.id.btn_cloud, CloudActivity.class, "someone", "styx");
    }

    @Test
    public void myNotesListsTheUsersUploadsWithTheSamePaging() throws Exception {
        // 8 server notes by this user with no category; uploading the local note below adds a
        // ninth, giving the 9 that checkPaging expects.
        seedNotes(8, "林黛玉", null, false);
        // The book and note copy the fields a seeded note would have for i = 9, so the uploaded
        // note reads like the ninth one.
        addBook("BOOK_1", "书9", "作者9", "");
        addNote("BOOK_1", "2026-12-01 10:00", "9", "笔记9", "0");
        DetailShowActivity upload = openLocalNote(0);
        upload.findViewById(R.id.btn_cloud_upload).performClick();
        waitUntil(() -> "已同步".equals(text(upload, R.id.btn_cloud_upload)));
        checkPaging(openList(R.id.btn_my_note, MyNoteActivity.class));
        seedNotes(2, "林黛玉", null, true);
        checkBadReplyWarns(openList(R.id.btn_my_note, MyNoteActivity.class));
        checkFailedFetches(R.id.btn_my_note, MyNoteActivity.class, "林黛玉", null);
        // After checkFailedFetches the server holds 501 of this user's notes, so the list shows 7
        // rows and a total of 501.
        Activity many = openList(R.id.btn_my_note, MyNoteActivity.class);
        waitUntil(() -> rows(many).getCount() == 1 + 7);
        assertEquals("第1/501个", text(rows(many).getAdapter().getView(1, null, rows(many)), R.id.tv_number_note));
    }

    private static AlertDialog openShare(DetailShowActivity show) {
        show.findViewById(R.id.btn_share_detail_show).performClick();
        // The share sheet is the latest AlertDialog recorded by Robolectric.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String lastWeChatRequest() {
        // Returns the last message logged under the WXAPI tag, where each share request is
        // recorded.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("WXAPI");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void localNoteSharesTextToWeChatOnly() {
        addBook("BOOK_1", "围城", "钱锺书", "");
        addNote("BOOK_1", "2026-12-17 10:00", "12", "第一条", "0");
        DetailShowActivity show = openLocalNote(0);
        AlertDialog dialog = openShare(show);
        // A local note is shared as text with no url, and the btn_qq_share button is hidden.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.btn_qq_share).getVisibility());
        dialog.findViewById(R.id.btn_session_share).performClick();
        // The session button sends scene 0, with a description and text built from the note, its
        // book and the author; if the check fails, the logged request is shown.
        assertTrue(lastWeChatRequest(), lastWeChatRequest().startsWith(
                "sendReq scene=0 title=null description=围城From钱锺书 text=第一条From围城By钱锺书 url=null"));
        dialog.findViewById(R.id.btn_timeline_share).performClick();
        // The timeline button sends the same kind of request with scene 1.
        assertTrue(lastWeChatRequest().startsWith("sendReq scene=1 "));
    }

    @Test
    public void cloudNoteSharesItsLinkToWeChatAndQQ() throws Exception {
        seedNotes(3, "someone", "styx", false);
        CloudActivity list = openList(R.id.btn_cloud, CloudActivity.class);
        waitUntil(() -> rows(list).getAdapter() != null);
        // Position 2 is the second seeded note after the header, whose id is 2.
        rows(list).performItemClick(null, 2, 2);
        DetailShowActivity show = next(list, DetailShowActivity.class);

        AlertDialog dialog = openShare(show);
        dialog.findViewById(R.id.btn_timeline_share).performClick();
        // A server note shares a note_share.php link carrying its id, with the note's content as
        // title and the book as description; the dialog closes after sending.
        assertTrue(lastWeChatRequest(), lastWeChatRequest().matches(
                "sendReq scene=1 title=笔记2 description=书2 text=null url=\\S*note_share\\.php\\?id=2:.*"));
        assertFalse(dialog.isShowing());

        dialog = openShare(show);
        dialog.findViewById(R.id.btn_session_share).performClick();
        assertTrue(lastWeChatRequest().startsWith("sendReq scene=0 title=笔记2"));
        dialog = openShare(show);
        Button qq = (Button) dialog.findViewById(R.id.btn_qq_share);
        // For a server note the btn_qq_share button is shown.
        assertEquals(View.VISIBLE, qq.getVisibility());
        qq.performClick();
        // The tap ends in an error toast, which this waits for before checking its text.
        waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("onError: "));
        assertEquals("onError: QQ is not installed on this device", ShadowToast.getTextOfLatestToast());
    }
}
