/*
 * Carries one card's book name, author, photo URL and photo Uri through plain getters and setters,
 * with the three strings starting empty and the Uri null until set.
 */
package com.brabedex.notebook;

import android.net.Uri;

/**
 * Data 类
 * 装载每一个卡片的数据
 */

public class Data {
    private String book_name = "";
    private String book_author = "";
    private String book_photo_url = "";
    private Uri book_photo_uri;


    public String getBook_author() {
        return book_author;
    }

    public String getBook_name() {
        return book_name;
    }

    public String getBook_photo_url() {
        return book_photo_url;
    }

    public Uri getBook_photo_uri() {
        return book_photo_uri;
    }

    /**
     * Setters store the value as given, so passing null replaces the empty default with null.
     */
    public void setBook_photo_url(String book_photo_url) {
        this.book_photo_url = book_photo_url;
    }

    public void setBook_name(String book_name) {
        this.book_name = book_name;
    }

    public void setBook_author(String book_author) {
        this.book_author = book_author;
    }

    public void setBook_photo_uri(Uri book_photo_uri) {
        this.book_photo_uri = book_photo_uri;
    }
}
