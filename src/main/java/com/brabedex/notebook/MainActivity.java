/*
 * Loads every row of book_outline into a list once, at creation, and shows each row as a card with
 * its name, its author and a cover decoded from the stored file path. Tapping a card opens the
 * book's detail screen with its name and author as extras. The add button passes the trimmed ISBN
 * field to the add-book screen and closes the shelf. Two more buttons open the category list of
 * server notes and the user's own uploaded notes.
 */
package com.brabedex.notebook;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The bookshelf: one card per row of book_outline, and the ways to add a book and to read the
 * cloud notes.
 */
public class MainActivity extends Activity {
    /**
     * Filled by read_books before the adapter is set; the adapter and the item click handler both
     * index this same list, so a position maps to the same book in both.
     */
    private final List<Data> books = new ArrayList<Data>();
    private EditText et_isbn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        et_isbn = (EditText) findViewById(R.id.et_isbn);
        // Must run before setAdapter so the adapter starts with the loaded rows; nothing here
        // rereads the table later, so a newly added book only shows on a fresh MainActivity.
        read_books();

        ListView lv_books = (ListView) findViewById(R.id.lv_books);
        lv_books.setAdapter(new ArrayAdapter<Data>(this, R.layout.item_book, books) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row view when the list offers one; every field is set again
                // below, so nothing from a previous book stays on the card.
                View view = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.item_book, parent, false);
                Data data = getItem(position);
                ((TextView) view.findViewById(R.id.tv_book_name)).setText(data.getBook_name());
                ((TextView) view.findViewById(R.id.tv_book_author)).setText(data.getBook_author());
                // A null URI, meaning no file was found at load time, clears the cover instead of
                // leaving an image from a recycled view.
                Uri photo = data.getBook_photo_uri();
                ((ImageView) view.findViewById(R.id.iv_book_cover))
                        .setImageBitmap(photo == null ? null : BitmapFactory.decodeFile(photo.getPath()));
                return view;
            }
        });
        lv_books.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this, BookDetailActivity.class);
                // The detail screen is identified by name and author under the keys "str" and
                // "str_author", not by a row id.
                intent.putExtra("str", books.get(position).getBook_name());
                intent.putExtra("str_author", books.get(position).getBook_author());
                startActivity(intent);
            }
        });

        findViewById(R.id.btn_add_book).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, AddbookActivity.class);
                // No check is made here; an empty field is passed on as an empty string.
                intent.putExtra("ISBN", et_isbn.getText().toString().trim());
                startActivity(intent);
                // AddbookActivity opens a new shelf when it is done.
                finish();
            }
        });
        findViewById(R.id.btn_cloud).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, CloudActivity.class);
                // The category code and its label are fixed, so this button always opens the same
                // category.
                intent.putExtra("leibie", "styx");
                intent.putExtra("leibieword", "通知");
                startActivity(intent);
            }
        });
        findViewById(R.id.btn_my_note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, MyNoteActivity.class));
            }
        });
    }

    private void read_books() {
        SQLiteDatabase db = new DBHelper(this).getReadableDatabase();
        // Columns are read by index, so this SELECT order of name, author, photo path must match
        // the getString indexes below.
        Cursor c = db.rawQuery("SELECT book_name, book_author, book_photo_url FROM book_outline", null);
        while (c.moveToNext()) {
            Data data = new Data();
            data.setBook_name(c.getString(0));
            data.setBook_author(c.getString(1));
            data.setBook_photo_url(c.getString(2));
            // The cover URI is set only when the stored path names an existing file; otherwise it
            // stays unset and the card shows no image.
            File photo = new File(data.getBook_photo_url());
            if (photo.exists()) {
                data.setBook_photo_uri(Uri.fromFile(photo));
            }
            books.add(data);
        }
        // The list keeps only plain strings and URIs, so the cursor and database can be closed as
        // soon as the loop ends.
        c.close();
        db.close();
    }
}
