/*
 * Lists every note of one book and routes to the screens that add, show, edit or delete notes.
 * onCreate takes the book name and author from the intent. get_sqlite_data finds the book's note
 * table through book_outline and copies its rows into three parallel arrays, and creat_list turns
 * them into list rows whose positions match the array indices. A tap shows a note, a long press
 * offers delete or edit, and the add button opens the note editor. Delete, edit and add each end
 * by starting a fresh BookDetailActivity, so the list is read from the database again.
 */
package com.brabedex.notebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookDetailActivity extends Activity {

    Button btn_add_book_detail, btn_back_book_detail;
    TextView tv_book_detail_title, tv_warning;
    ListView lv_book_detail;
    SimpleAdapter adapter;

    //    从数据库读取来的数据保存在这个变量里
    String book_name = "";
    String book_author = "";
    /**
     * Filled by get_sqlite_data from book_outline and passed on to the add and edit screens, which
     * need it to name the table in their SQL.
     */
    String table_book_name = "";
    /**
     * Number of rows to show. get_sqlite_data sets it from the table's row count in both branches,
     * so the initial 1 is overwritten before creat_list reads it.
     */
    int detail_number = 1;
    /**
     * 100 slots per array until get_sqlite_data sizes them to the note table. Filled by
     * get_sqlite_data and indexed by list position.
     */
    String[] detail_time = new String[100];
    String[] detail_page = new String[100];
    String[] detail_content = new String[100];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail);

        /* ***********画面遷移のデータ取得********************* */
        Intent intent = this.getIntent();
        book_name = intent.getStringExtra("str");
        // Only the name and author come in. The table name is looked up by name, so callers need
        // not pass it.
        book_author = intent.getStringExtra("str_author");

        /* ***********ユーザーVIEWの取り込み********************* */
        tv_book_detail_title = (TextView) findViewById(R.id.tv_book_detail_title);
        tv_warning = (TextView) findViewById(R.id.tv_warning_detail);
        btn_add_book_detail = (Button) findViewById(R.id.btn_add_book_detail);
        btn_back_book_detail = (Button) findViewById(R.id.btn_back_book_detail);
        lv_book_detail = (ListView) findViewById(R.id.lv_book_detail);

        /* ***********随意変数の処理********************* */
        tv_book_detail_title.setText(book_name);//表题设定

        /* ***************数据处理******************** */
        get_sqlite_data();
        creat_list();

        /* * * * VIEWのイベント１：「添加记录」********* */
        btn_add_book_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(BookDetailActivity.this, AddBookDetailActivity.class);
                intent.putExtra("str", book_name);
                intent.putExtra("str_author", book_author);
                intent.putExtra("str_table_book_name", table_book_name);//传表名进入detail添加界面
                startActivity(intent);
                finish();
            }
        });

        /* * * * VIEWのイベント２：「退出」********* */
        btn_back_book_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this screen, and the activity below it in the back stack shows again.
                finish();
            }
        });

        /* * * * VIEWのイベント３：「点击子项详情」********* */
        lv_book_detail.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                Intent intent = new Intent();
                intent.setClass(BookDetailActivity.this, DetailShowActivity.class);
                //传递的是单条笔记的信息！
                intent.putExtra("str_time", detail_time[position]);
                intent.putExtra("str_page", detail_page[position]);
                intent.putExtra("str_content", detail_content[position]);
                intent.putExtra("str_book_name", book_name);
                intent.putExtra("str_book_author", book_author);
                intent.putExtra("IFCLOUD", "local");//本地书
                // This screen is not finished, so returning from the note view lands back on the
                // same list.
                startActivity(intent);

            }
        });

        /* * * * VIEWのイベント４：「点击子项编辑或删除」********* */
        lv_book_detail.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BookDetailActivity.this);
                builder.setTitle("删除或修改"); // 设置消息框标题
                // The neutral button deletes only after a second confirmation dialog; the negative
                // button below opens the editor.
                builder.setNeutralButton("删除", new DialogInterface.OnClickListener() { // 设置中性响应点
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(BookDetailActivity.this);
                        builder.setTitle("确认删除？"); // 设置消息框标题

                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                /* * * * 数据从sqlite中删除 ********* */
                                SQLiteDatabase db=new DBHelper(BookDetailActivity.this).getReadableDatabase();
                                // Time has minute precision, so page and content single out the
                                // note among those written in the same minute.
                                String delete_data="DELETE FROM "+quote_identifier(table_book_name)+" WHERE time=? AND page=? AND content=?;";
                                // Binds the stored time, page and content of the pressed row.
                                // Every row with all three equal is removed, so exact duplicates
                                // go together.
                                db.execSQL(delete_data, new Object[]{detail_time[position], detail_page[position], detail_content[position]});
                                db.close();

                                dialog.dismiss();
                                //刷新本界面
                                Intent intent = new Intent();
                                // Starting this activity again with the same extras reloads the
                                // list from the table, and finish drops the old copy.
                                intent.setClass(BookDetailActivity.this, BookDetailActivity.class);
                                intent.putExtra("str", book_name);
                                intent.putExtra("str_author", book_author);
                                startActivity(intent);
                                finish();
                            }
                        });

                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                         builder.show();
                        // Closes the first menu once the confirmation dialog has been shown over
                        // it.
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("修改", new DialogInterface.OnClickListener() { // 设置消极响应点
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setClass(BookDetailActivity.this, AlterDetailActivity.class);
                        intent.putExtra("str_time", detail_time[position]);
                        intent.putExtra("str_page", detail_page[position]);
                        intent.putExtra("str_content", detail_content[position]);
                        intent.putExtra("str_book_name", book_name);
                        intent.putExtra("str_table_book_name", table_book_name);
                        intent.putExtra("str_book_author", book_author);
                        startActivity(intent);
                        // AlterDetailActivity starts a new BookDetailActivity after saving, so
                        // this one is finished rather than kept.
                        finish();
                        dialog.dismiss();
                    }
                });

                builder.show();

                // Returning true consumes the long press, so the item-click handler does not also
                // fire.
                return true;
            }
        });
    }
    /* * * * 根据书名从sqlite中获取所有笔记数据 ********* */
    public void get_sqlite_data() {
        DBHelper helper=new DBHelper(BookDetailActivity.this);//helper帮助对象，实例化
        SQLiteDatabase db=helper.getReadableDatabase();//打开数据库，db是操作对象，通过它可以操作数据库
        //通过书名，在封面表中找到相对应的官方表名
        Cursor cursor = db.rawQuery("SELECT table_bookname FROM book_outline WHERE book_name = ?", new String[] { book_name });
        // Steps onto the first match only. If two books share a name, the first row's table is
        // used.
        cursor.moveToNext();
        //依据找到的官方表名，读取详细笔记数据
        String table_bookname = cursor.getString(cursor.getColumnIndex("table_bookname"));
        table_book_name = table_bookname;

        // Reads all columns and all rows with no ordering requested, so rows come in the order
        // SQLite returns them.
        Cursor c=db.query(table_bookname, null, null, null, null, null, null);
        // With no notes the warning text stays visible, detail_number becomes 0 and the 100-slot
        // arrays are left untouched, so creat_list adds no rows.
        if(c.getCount()==0) {
            detail_number = c.getCount();
        } else {
            tv_warning.setVisibility(View.GONE);
            detail_number = c.getCount();
            // Resized to exactly the row count, so array index i holds cursor row i.
            detail_time = new String[detail_number];
            detail_page = new String[detail_number];
            detail_content = new String[detail_number];

            for (int i = 0; i < c.getCount(); i++) {
                //游标移到表的相应行去，再取对列的值
                c.moveToNext();
                detail_time[i] = c.getString(c.getColumnIndex("time"));
                detail_page[i] = c.getString(c.getColumnIndex("page"));
                detail_content[i] = c.getString(c.getColumnIndex("content"));

            }
        }
        // Both cursors are closed before the database they came from.
        c.close();
        cursor.close();
        db.close();

    }

    private static String quote_identifier(String name) {
        // Wraps the name in double quotes and doubles inner quotes, for the DELETE built in the
        // long-press handler.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    public void creat_list() {

        List<Map<String, Object>> listItems =
                new ArrayList<Map<String, Object>>();

        // Loops to detail_number rather than the array length, so the leftover 100-slot arrays of
        // an empty table produce no rows.
        for (int i = 0; i < detail_number; i++) {
            Map<String, Object> listItem = new HashMap<String, Object>();
            listItem.put("tv_time_book_detail", detail_time[i]);
            listItem.put("tv_page_book_detail", detail_page[i]);
            // Curly quotes are added for display only. The arrays keep the raw text that delete
            // and edit match on.
            listItem.put("tv_content_book_detail", "“" + detail_content[i] + "”");
            listItems.add(listItem);

        }

        // The key array and the id array pair up by position: time, page and content go into the
        // three TextViews of item_book_detail.
        adapter = new SimpleAdapter(this, listItems,
                R.layout.item_book_detail,
                new String[]{"tv_time_book_detail", "tv_page_book_detail", "tv_content_book_detail"},
                new int[]{R.id.tv_time_book_detail, R.id.tv_page_book_detail, R.id.tv_content_book_detail}
        );

        //添加并且显示
        lv_book_detail.setAdapter(adapter);
    }

}
