/*
 * Edits one existing note and writes the change back to the book's note table.
 * BookDetailActivity's long-press menu supplies the note's time, page and content plus the book
 * name, author and table name as extras. The editor layout it shares with AddBookDetailActivity is
 * pre-filled with the page and content, and its back button is hidden. Save runs one UPDATE keyed
 * on the old values, then reopens BookDetailActivity for the same book.
 */
package com.brabedex.notebook;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class AlterDetailActivity extends Activity{

    Button btn_back, btn_save;
    EditText et_page, et_content;
    private long exitTime = 0;
    String book_name = "";
    String book_author = "";
    String detail_time = "";
    String detail_content = "false";
    String detail_page = "false";
    String table_book_name = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same layout as the add screen, so the view ids below match the ones used there.
        setContentView(R.layout.activity_add_detail);

        /* ***********画面遷移のデータ取得********************* */
        Intent intent = this.getIntent();
        book_name = intent.getStringExtra("str_book_name");
        detail_time = intent.getStringExtra("str_time");
        detail_page = intent.getStringExtra("str_page");
        // These fields keep the old page and content while the user edits, because the UPDATE
        // needs them to find the row.
        detail_content = intent.getStringExtra("str_content");
        table_book_name = intent.getStringExtra("str_table_book_name");
        book_author = intent.getStringExtra("str_book_author");

        /* ***********ユーザーVIEWの取り込み********************* */
        et_page = (EditText) findViewById(R.id.et_add_detail_page);
        et_content = (EditText) findViewById(R.id.et_content_add_detail);

        et_page.setText(detail_page);
        et_content.setText(detail_content);

        btn_back = (Button) findViewById(R.id.btn_back_add_detail);
        // Removed from layout and clicks, which leaves save as the only on-screen button.
        btn_back.setClickable(false);
        btn_back.setVisibility(View.GONE);

        btn_save = (Button) findViewById(R.id.btn_save_add_detail);

        /* * * * VIEWのイベント１：「保存」********* */
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

               // Values are taken exactly as typed, and empty text is written like any other.
               String newpage = et_page.getText().toString();
               String newcontent = et_content.getText().toString();


                /* * * * 数据修改入sqlite ********* */
                DBHelper helper=new DBHelper(AlterDetailActivity.this);//helper帮助对象，实例化
                SQLiteDatabase db=helper.getReadableDatabase();//打开数据库，db是操作对象，通过它可以操作数据库

                // The row is found by its time, which has minute precision, and its old page and
                // content, so another note of the same minute stays. ifupload goes back to '0'.
                String update_detail="UPDATE "+quote_identifier(table_book_name)+" SET page=?,content=?,ifupload='0' WHERE time=? AND page=? AND content=?;";
                // Bind order: the new page and content for SET, then the old time, page and
                // content for WHERE. If no row matches, nothing changes.
                db.execSQL(update_detail, new Object[]{newpage, newcontent, detail_time, detail_page, detail_content});
                db.close();

                Intent intent = new Intent();
                intent.setClass(AlterDetailActivity.this, BookDetailActivity.class);
                // BookDetailActivity reads its notes afresh from the table, so the edited text
                // shows in its list.
                intent.putExtra("str", book_name);
                intent.putExtra("str_author", book_author);
                startActivity(intent);
                finish();
            }
        });

    }

    private static String quote_identifier(String name) {
        // Same quoting as in AddBookDetailActivity: double quotes around the name, with inner
        // quotes doubled.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

}
