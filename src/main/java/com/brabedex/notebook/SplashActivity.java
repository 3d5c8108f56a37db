/*
 * Runs the launch screen: it sets up push and statistics services, prepares local storage, shows a
 * splash ad, then forwards to login or the main screen. onCreate starts push first, then the
 * full-screen layout and the ad. After that it creates the photo folder and, if absent, the
 * book_outline table. The ad's dismiss and failure callbacks, and a tap on the welcome image, each
 * call next. next reads a stored flag to pick the following activity and finishes this one.
 */
package com.brabedex.notebook;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.File;
import java.util.List;

public class SplashActivity extends Activity implements SplashADListener {
	private SplashAD splashAD;
	private ViewGroup container;
	private ImageView iv_wel;
	private SharedPreferences preferences;
	public static final String APP_ID = "YOUR_MI_APP_ID";//这里填写当前App的appID
	public static final String APP_KEY = "YOUR_MI_APP_KEY";//这里填写当前App的appKEY
	/**
	 * This tag is used for the push SDK log lines routed to Log.d.
	 */
	public static final String TAG = "com.brabedex.notebook";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initPush();// 初始化Xiaomi推送

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏
		setContentView(R.layout.activity_splash);
		// 广告显示Layout
		container = (ViewGroup) this.findViewById(R.id.splash_container);
		// 开始加载广告
		splashAD = new SplashAD(this, container, "YOUR_GDT_APP_ID", "YOUR_GDT_SPLASH_POS_ID", this, 0);
		// A tap on the welcome image skips the ad and moves on at once.
		findViewById(R.id.imageView_welcome).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SplashActivity.this.next();
			}
		});
		initFolder();// 创建笔记本文件夹
		initSqlite();// 创建sqlite
		initStatistics();// 创建统计
	}
	
	

	private void initPush() {
		// Push registers only in the app's main process, as found by shouldInit. The logger below
		// is set in every process.
		if (shouldInit()) {
			MiPushClient.registerPush(this, APP_ID, APP_KEY);
		}

		LoggerInterface newLogger = new LoggerInterface() {

			@Override
			public void setTag(String tag) {
			}

			@Override
			public void log(String content, Throwable t) {
				Log.d(TAG, content, t);
			}

			@Override
			public void log(String content) {
				Log.d(TAG, content);
			}


		};
		Logger.setLogger(this, newLogger);
	}
	//创建笔记本对应的图片文件夹
	private void initFolder() {
		
		// mkdirs also creates any missing parent such as Notebook.
		File destDir = new File(Environment.getExternalStorageDirectory()
				+ "/Notebook/bookphoto/");
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
	}

	
	//创建sqlite，和一个表
			private void initSqlite() {

				DBHelper myHelper = new DBHelper(this);
				SQLiteDatabase database = myHelper.getReadableDatabase();
				//检测是否已创建表
						String sql = "SELECT * FROM " + "sqlite_master"
								+ " WHERE type='table' AND name = ?";
						// sqlite_master lists existing tables. Zero rows for book_outline means
						// the table is created here, and an existing table is left alone.
						Cursor cursor = database.rawQuery(sql,
								new String[] { "book_outline" });
						if(cursor.getCount()==0){
							String sql2 = "CREATE TABLE " + "book_outline"
								+ " (book_name CHAR(50),book_author CHAR(50),book_photo_url CHAR(100),table_bookname CHAR(36),book_addtime CHAR(25));";
							database.execSQL(sql2);//创建表
						}
						cursor.close();
				database.close();
			}
		private void initStatistics() {
		    MiStatInterface.initialize(this, APP_ID, APP_KEY, "default channel");
		    MiStatInterface.setUploadPolicy(2, 47);
			}

	private void initUpdate() {
		

	}
	private void next() {
		if (isFinishing()) return;// 点击欢迎图后广告再回调时不再跳转
		preferences = getSharedPreferences("IfUserInfo",
				Context.MODE_PRIVATE);
		// A stored value of 0, also the default when never set, goes to login; any other value
		// opens the main screen. finish removes the splash from the back stack.
		int ifuser = preferences.getInt("IfUserInfo", 0);
		if (ifuser == 0) {
			Intent intent = new Intent(SplashActivity.this,
					LoginActivity.class);
			startActivity(intent);
			finish();
		} else {
			Intent intent = new Intent(SplashActivity.this,
					MainActivity.class);
			startActivity(intent);
			finish();
		}

	}
	@Override
	public void onADClicked() {
		
	}

	@Override
	public void onADDismissed() {
		Log.i("AD_DEMO", "SplashADDismissed");
		// Closing or finishing the ad moves on to the next screen.
		next();
	}

	@Override
	public void onNoAD(int eCode) {
		Log.i("AD_DEMO", "LoadSplashADFail, eCode=" + eCode);
		/** 如果加载广告失败，则直接跳转 */
		next();
	}

	@Override
	public void onADPresent() {
		Log.i("AD_DEMO", "SplashADPresent");
		
	}





	/**
	 * Returns true only when a running process has this pid and a name equal to the package name,
	 * the app's default process name. A process with any other name gets false.
	 */
	private boolean shouldInit() {
	        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
	        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
	        String mainProcessName = getPackageName();
	        int myPid = android.os.Process.myPid();
	        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
	            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
	                return true;
	            }
	        }
	        return false;
		}

}
