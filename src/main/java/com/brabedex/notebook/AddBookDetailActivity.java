/*
 * Lets the user write one note (a page number and its text) for a book and stores it as a row in
 * that book's own note table. The book name, author and note-table name arrive as intent extras.
 * Saving reads both fields and refuses an empty page or text with a toast. Otherwise it inserts
 * the row stamped with the current minute, opens BookDetailActivity for the same book and
 * finishes. Back returns there without writing anything.
 */
package com.brabedex.notebook;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AddBookDetailActivity extends Activity{
    Button btn_back, btn_save;
    EditText et_page, et_content;
    private long exitTime = 0;
    String book_name = "";
    String book_author = "";
    String detail_time = "";
    /**
     * Start as "false", but get_edit_data overwrites both before the save handler checks them, so
     * these initial values never reach the insert on that path.
     */
    String detail_content = "false";
    String detail_page = "false";
    String table_book_name = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_detail);

        /* ***********画面遷移のデータ取得********************* */
        Intent intent = this.getIntent();
        book_name = intent.getStringExtra("str");
        // insert_into_sqlite needs this to name the table. Only the name and author are passed
        // back on return, because BookDetailActivity looks the table up again itself.
        table_book_name = intent.getStringExtra("str_table_book_name");
        book_author = intent.getStringExtra("str_author");

        /* ***********ユーザーVIEWの取り込み********************* */
        btn_back = (Button) findViewById(R.id.btn_back_add_detail);
        btn_save = (Button) findViewById(R.id.btn_save_add_detail);
        et_page = (EditText) findViewById(R.id.et_add_detail_page);
        et_content = (EditText) findViewById(R.id.et_content_add_detail);

        /* * * * VIEWのイベント１：「保存」********* */
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                get_edit_data();//EditTextからデータを取得
                //判断数据是否为空
                if (detail_page.equals(""))
                    Toast.makeText(AddBookDetailActivity.this, "请在右上角输入页码", Toast.LENGTH_SHORT).show();
                else if (detail_content.equals(""))
                    Toast.makeText(AddBookDetailActivity.this, "请输入笔记内容", Toast.LENGTH_SHORT).show();
                else {
                    insert_into_sqlite();//所有数据输入完毕，写本条笔记进入相应的表
                    // BookDetailActivity re-reads its notes from the database, so the row just
                    // inserted appears in its list.
                    Intent intent = new Intent();
                    intent.setClass(AddBookDetailActivity.this, BookDetailActivity.class);
                    intent.putExtra("str", book_name);
                    intent.putExtra("str_author", book_author);
                    startActivity(intent);
                    // finish removes the editor, so Back from the list does not lead back into it.
                    finish();
                }
            }
        });

        /* * * * VIEWのイベント２：「戻る」********* */
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AddBookDetailActivity.this, BookDetailActivity.class);
                intent.putExtra("str", book_name);
                intent.putExtra("str_author", book_author);
                startActivity(intent);
                finish();
            }
        });
    }

    /* * * * 数据获取 ********* */
    public void get_edit_data(){
        detail_page=et_page.getText().toString();
        detail_content=et_content.getText().toString();
    }

    /* * * * 数据插入sqlite ********* */
    public void insert_into_sqlite(){
        DBHelper helper=new DBHelper(this);//helper帮助对象，实例化
        SQLiteDatabase db=helper.getReadableDatabase();//打开数据库，db是操作对象，通过它可以操作数据库
        // The table name is built into the SQL text and so goes through quote_identifier, while
        // the values use ? placeholders. ifupload is fixed at '0' for each new note.
        String insert_detail="INSERT INTO "+quote_identifier(table_book_name)+""+
                " (time,page,content,ifupload)"+
                " VALUES"+
                " (?,?,?,'0');";
        // The placeholders bind in order: time, page, content. getDetail_time also records the
        // stamp in detail_time as a side effect.
        db.execSQL(insert_detail, new Object[]{getDetail_time(), detail_page, detail_content});
        db.close();
    }

    private static String quote_identifier(String name) {
        // Wraps the name in double quotes and doubles any quote inside it, so a"b becomes "a""b"
        // and SQLite reads it as one identifier.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /* * * * 获取笔记添加时间 ********* */
    public String getDetail_time(){
        Date date = new Date(System.currentTimeMillis());
        // Minute precision with no seconds, so two notes saved in the same minute share the same
        // time text. This is why edit and delete also match on page and content.
        SimpleDateFormat format= new SimpleDateFormat("yyyy-MM-dd HH:mm");//格式设定
        detail_time = format.format(date);
        return detail_time;
    }

}
