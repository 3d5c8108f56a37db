/*
 * Shows the catalogue details of a scanned book and, on confirm, registers the book in local
 * storage. onCreate takes the ISBN from the intent, and connect_to_douban fetches the record on a
 * background thread. The reply comes back through handler, which fills the views on the main
 * thread and makes confirm clickable again. Confirm creates a new empty note table named after the
 * current second, adds a book_outline row linking title, authors and photo path to that table,
 * then returns to MainActivity. A failed request shows a retry message and hides confirm instead.
 */
package com.brabedex.notebook;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AddbookActivity extends Activity{
    private Button btn_confirm,btn_cancel;
    private TextView tv_book_name,tv_book_author,tv_book_publish,tv_book_info,tv_author_info,tv_waitting;
    private ImageView iv_book_photo;
    private String name;
    private String isbn;
    private String author;
    private String author_info;
    private String publish;
    private String info;
    private String img_url;
    private String img_url_big;
    /**
     * images holds the raw JSON text of the reply's images object. finalauthor holds the author
     * names joined by spaces, which is shown and stored.
     */
    private String images, finalauthor;
    /**
     * Receives each author from the reply's author array in order, index by index.
     */
    private String[] allauthor = new String[20];//命令写的大一点！
    private ProgressBar pb_waitting;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addbook);

        Intent intent = this.getIntent();
        // The ISBN is appended to the request URL and also names the local photo file path stored
        // at confirm.
        isbn = intent.getStringExtra("ISBN");//获取通过intent传过来的ISBN号

        initViews();

        // Runs after initViews because it disables btn_confirm, which must already have been
        // found.
        connect_to_douban();

    }

    /**
     * Created on the main thread with no Looper argument, so handleMessage runs on that thread.
     * The worker in connect_to_douban posts here because views may only be changed from the main
     * thread.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            // what 0 comes from a non-200 status or an IOException. Any other value carries the
            // reply body as a String in obj.
            if(msg.what==0){
                tv_waitting.setText("未检索到相关信息，您可能扫描了其他二维码，或网络状况不好，请重试。");
                // GONE hides confirm entirely, so a failed lookup produces neither a note table
                // nor a book_outline row.
                btn_confirm.setVisibility(View.GONE);//防止错误取得数据
            }
            else {
                String str = (String) msg.obj;

                // Each parse below has its own try, so one failure leaves only those fields null.
                // String concatenation then shows "null" in the views. A field missing from the
                // reply reads as "" and stops none of the others.
                try {

                    // 此时，我们要处理一下获取到的数据，得到我们想要的数据
                    JSONTokener jsonParser = new JSONTokener(str);
                    JSONObject BOOK = (JSONObject) jsonParser.nextValue();

                    name = BOOK.optString("title");
                    // optString returns the author array as its JSON text, for example ["A","B"],
                    // which the author block below parses again.
                    author = BOOK.optString("author");
                    author_info = BOOK.optString("author_intro");
                    img_url = BOOK.optString("image");
                    // images is likewise kept as JSON text and re-parsed below to read its large
                    // entry.
                    images = BOOK.optString("images");
                    publish = BOOK.optString("publisher");
                    info = BOOK.optString("summary");

                } catch (JSONException ex) {
                    System.out.println("Jsons parse error !");
                    ex.printStackTrace();
                }

                /* * * * 从JSON数组中获取作者 ********* */
                try {
                    //将author拆开
                    JSONArray arr = new JSONArray(author);
                    // Reset just before the loop, so an empty array gives "". A parse failure
                    // throws before this line and leaves finalauthor as it was, which is null on
                    // the first reply.
                    finalauthor = "";
                    for (int i = 0; i < arr.length(); i++) {
                        allauthor[i] = arr.getString(i);
                        // Each name is followed by a space: ["A","B"] yields "A B ", which the
                        // view shows as "A B /著".
                        finalauthor += allauthor[i] + " ";
                    }
                } catch (JSONException ex) {
                    System.out.println("Jsons parse error !");
                    ex.printStackTrace();
                }

                /* * * * 从images的JSON中获取数据 ********* */
                try {
                    //取得大图
                    JSONTokener jsonParser = new JSONTokener(images);
                    JSONObject IMAGE = (JSONObject) jsonParser.nextValue();
                    // getString throws when large is absent. The catch below handles that and
                    // leaves img_url_big unchanged.
                    img_url_big = IMAGE.getString("large");

                } catch (JSONException ex) {
                    System.out.println("Jsons parse error !");
                    ex.printStackTrace();
                }

                tv_book_name.setText("《" + name + "》");
                tv_book_author.setText(finalauthor + "/著");
                tv_book_publish.setText(publish);
                tv_author_info.setText("作者简介：" + author_info);
                tv_book_info.setText("书目简介：" + info);
                NormalLoadPictrue normalLoadPictrue = new NormalLoadPictrue();
                // Gets the small image URL. The ISBN passed with it matches the
                // bookphoto/<isbn>.png path that confirm writes into book_outline.
                normalLoadPictrue.getPicture(img_url, iv_book_photo, isbn);
                System.out.println(img_url);

                //工作完成，转圈重设VISIBLE==GONE
                pb_waitting.setVisibility(View.GONE);
                tv_waitting.setVisibility(View.GONE);
                // Re-enables the button that connect_to_douban made unclickable. This only happens
                // on a success message.
                btn_confirm.setClickable(true);
            }
        }
    };


    private void initViews() {
        btn_confirm = (Button)findViewById(R.id.btn_confirm);
        btn_cancel = (Button)findViewById(R.id.btn_cancel);
        tv_book_name = (TextView)findViewById(R.id.tv_douban_title);
        tv_book_author = (TextView)findViewById(R.id.tv_douban_author);
        tv_author_info = (TextView)findViewById(R.id.tv_author_info);
        tv_book_publish = (TextView)findViewById(R.id.tv_douban_publish);
        tv_book_info = (TextView)findViewById(R.id.tv_douban_info);
        tv_waitting = (TextView)findViewById(R.id.tv_waiting);
        pb_waitting = (ProgressBar) findViewById(R.id.pb_waitting);
        iv_book_photo = (ImageView)findViewById(R.id.iv_douban_photo);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//取消按钮
                Intent intent = new Intent();
                // Returns to MainActivity without writing anything to the database.
                intent.setClass(AddbookActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        btn_confirm.setOnClickListener(new View.OnClickListener() {//确定，记住数据
            @Override
            public void onClick(View v) {
                DBHelper helper=new DBHelper(AddbookActivity.this);//helper帮助对象，实例化
                SQLiteDatabase db=helper.getReadableDatabase();//打开数据库，db是操作对象，通过它可以操作数据库
                //获得当前系统日期
                Date date = new Date(System.currentTimeMillis());
                // 'BOOK' is quoted so it is written literally. The rest yields a name of letters,
                // digits and underscores that needs no quoting in the CREATE TABLE below. Names
                // differ only for books confirmed in different seconds.
                SimpleDateFormat format= new SimpleDateFormat("'BOOK'_yyyyMMdd_HHmmss");//格式设定
                SimpleDateFormat format_1= new SimpleDateFormat("yyyy-MM-dd");//格式设定
                // Date-only add time kept in book_outline, coarser than the per-note minute
                // stamps.
                String book_add_time=format_1.format(date);//系统日期
                String table_book_name = format.format(date);//当前系统时间作为表名
                //安卓本地存储创建表
                String creat_table_bookname = "CREATE TABLE "+table_book_name+""+
                        "(time CHAR(50),"+
                        "page CHAR(50),"+
                        "content CHAR(1000),"+
                        "ifupload CHAR(5));";
                // The four CHAR columns are the ones AddBookDetailActivity inserts into and
                // BookDetailActivity reads back. The table starts empty.
                db.execSQL(creat_table_bookname);
                //sqlite文件中写入book信息
                String img_local_url = Environment.getExternalStorageDirectory()+"/Notebook/bookphoto/"+isbn+".png";
                String insert_book_data = "INSERT INTO book_outline (book_name,book_author,book_photo_url,table_bookname,book_addtime) VALUES" +
                        "(?,?,?,?,?);";
                // String.valueOf turns a title or author left null (a reply that doesn't parse, or
                // no author list) into the text "null" rather than a SQL NULL.
                db.execSQL(insert_book_data, new Object[]{String.valueOf(name), String.valueOf(finalauthor),
                        img_local_url, table_book_name, book_add_time});
                db.close();
                Intent intent = new Intent();
                intent.setClass(AddbookActivity.this, MainActivity.class);
                startActivity(intent);
                // finish drops this screen, so Back from MainActivity does not return to the
                // fetched record.
                finish();
            }
        });
    }

    public void connect_to_douban(){
        // Stays unclickable until a success message arrives, so confirm cannot store fields that
        // are still null while the request runs.
        btn_confirm.setClickable(false);
        new Thread(new Runnable() {

            @Override
            public void run() {

                String get_book_url = "https://api.douban.com/v2/book/isbn/:" + isbn;

                URL url;
                try {
                    url = new URL(get_book_url);

                    // openConnection only prepares the connection; the request goes out at connect
                    // below.
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);
                    // Reads may block for at most 4500 ms; the resulting IOException sends what = 0.
                    urlConnection.setReadTimeout(4500);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setUseCaches(false);
                    urlConnection.setInstanceFollowRedirects(true);
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    urlConnection.connect();

                    // Any status other than 200 takes the else branch and sends what 0.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // 读取服务器返回的数据
                        InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());

                        String content_post = "";

                        int ch;
                        // Reads one char at a time and appends it to a String, so a body of n
                        // characters builds n intermediate strings before -1 ends the loop.
                        while ((ch = in.read()) != -1) {
                            content_post = content_post + (char) ch;
                        }
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = content_post;//post信息编入msg
                        // Sent before the reader is closed; the handler only needs the finished
                        // string in obj.
                        handler.sendMessage(msg);

                        in.close();

                    } else {
                        Message msg = new Message();
                        msg.what = 0;
                        handler.sendMessage(msg);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (ProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = 0;
                    handler.sendMessage(msg);
                }
            }
        }).start();

    }
}
