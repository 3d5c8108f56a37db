/*
 * Takes a user name from the login screen and turns away an empty or all-space entry with a toast.
 * It saves the name under UserInfo/username, sets IfUserInfo to 1 in a second preferences file,
 * then opens the shelf and finishes itself.
 */
package com.brabedex.notebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * First run: keeps the user name that MyNoteActivity and DetailShowActivity read, and marks the
 * user as known for SplashActivity.
 */
public class LoginActivity extends Activity {
    private EditText et_username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        et_username = (EditText) findViewById(R.id.et_username);
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming first means an entry of only spaces counts as empty and is rejected.
                String username = et_username.getText().toString().trim();
                if (username.equals("")) {
                    Toast.makeText(LoginActivity.this, "请输入用户名", Toast.LENGTH_SHORT).show();
                    return;
                }
                // commit() writes synchronously, so both values are on disk before MainActivity is
                // started.
                getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit()
                        .putString("username", username).commit();
                getSharedPreferences("IfUserInfo", Context.MODE_PRIVATE).edit()
                        .putInt("IfUserInfo", 1).commit();
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                // Finishing removes the login screen from the back stack, so Back from the shelf
                // does not return here.
                finish();
            }
        });
    }
}
