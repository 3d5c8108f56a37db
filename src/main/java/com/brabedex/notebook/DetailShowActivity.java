/*
 * Shows one reading note passed in through the launching Intent and lets the user sync it to a web
 * server or share it through the WeChat and QQ share SDKs. onCreate reads the note fields. For a
 * note whose IFCLOUD extra is "local", it then looks up the note's ifupload flag in the local
 * SQLite tables through check_upload. The upload button runs setBtn_upload on a background thread.
 * A 200 reply is passed to handler on the main thread, which flags the row with set_ifupload and
 * disables the button. Each onCreate also starts shareRecord, a separate background POST of the
 * username and note id.
 */
package com.brabedex.notebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

public class DetailShowActivity extends Activity{
	private boolean isPrepared;
	TextView tv_book_name, tv_time, tv_page, tv_content;
	Button btn_back, btn_share, btn_upload;
	/**
	 * Where the note came from. "upload" means a server note: it is shared as a link, the QQ
	 * button is shown, and no upload is offered. "local" means a row in the local database. Any
	 * other value, including null, takes the non-"upload" branches.
	 */
	String IFCLOUD = "";
	/**
	 * ifupload stays empty unless check_upload finds the matching row, and the upload button posts
	 * only while it is exactly "0".
	 */
	String detail_time = "", detail_page = "", detail_content = "", book_author= "", book_name = "", ifupload = "";
	String username = "";
	/**
	 * Server-side id used in the share links and in shareRecord. It falls back to 1 when the
	 * Intent carries no note_id.
	 */
	int note_id = 1;
	private long exitTime = 0;
	private static final String appid = "YOUR_WX_APP_ID";
	private IWXAPI wxApi;
	Tencent mTencent;  
	
	//-----------------------网络发送线程返回的数据----------------
	public Handler handler=new Handler()
	{
		// Runs on the main thread for the message setBtn_upload sends, and only after a 200 reply.
		// msg.obj is the raw reply body, shown ahead of the fixed suffix. A failed post never gets
		// here, so the local row keeps ifupload at 0 and the button stays usable.
		@Override
		public void handleMessage(Message msg)
		{
			String str = (String)msg.obj;
			Toast.makeText(DetailShowActivity.this, str + "审核通过后将显示在笔记墙上!", Toast.LENGTH_LONG).show();
			set_ifupload();//服务器收下后才记为已上传
			btn_upload.setText("已同步");
			btn_upload.setClickable(false);
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		isPrepared = true;
		// wxApi must exist before any share click, since both WeChat share listeners call
		// wxApi.sendReq.
		regtowx();
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this.getApplicationContext());

		//初始化视图
		setContentView(R.layout.activity_detail_show);
		
		//获取信息
		Intent intent = getIntent();
		book_name = intent.getStringExtra("str_book_name");
		detail_time = intent.getStringExtra("str_time");
		detail_page = intent.getStringExtra("str_page");
		detail_content = intent.getStringExtra("str_content");
		book_author = intent.getStringExtra("str_book_author");
		note_id = intent.getIntExtra("note_id", 1);
		IFCLOUD = intent.getStringExtra("IFCLOUD");
		SharedPreferences	userinfosp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		// Falls back to the literal string "null" when no user is stored, and that string is then
		// posted as the username.
		username = userinfosp.getString("username","null");
		
		// check_upload matches on book_name, detail_time, detail_page and detail_content, so it
		// must run after those are read from the Intent.
		if("local".equals(IFCLOUD)){
			check_upload();//来源：本地
		}
		
		//初始化
		tv_book_name = (TextView)findViewById(R.id.tv_title_detail_show);
		tv_time = (TextView)findViewById(R.id.tv_time_detail_show);
		tv_page = (TextView)findViewById(R.id.tv_page_detail_show);
		tv_content = (TextView)findViewById(R.id.tv_content_detail_show);
		btn_back = (Button)findViewById(R.id.btn_back_detail_show);
		btn_share = (Button)findViewById(R.id.btn_share_detail_show);
		btn_upload = (Button)findViewById(R.id.btn_cloud_upload);
		
		//从intent中填写详细内容
		tv_book_name.setText("《" +book_name+ "》");
		tv_time.setText(detail_time);
		tv_page.setText(detail_page);
		tv_content.setText(detail_content);
		
		//返回监听事件
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if("upload".equals(IFCLOUD)){
					finish();
				}else{
					finish();
				}
				
			}
		});
		
		//上传监听事件
				btn_upload.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Server notes are already synced, so they only get a toast. A local note
						// is posted only while ifupload is "0", meaning check_upload found an
						// un-uploaded row.
						if("upload".equals(IFCLOUD)){
							Toast.makeText(DetailShowActivity.this, "同步完成！", Toast.LENGTH_SHORT).show();
						}else{
							if("0".equals(ifupload)){
									setBtn_upload();
							}else{
								Toast.makeText(DetailShowActivity.this, "同步完成！", Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
		
		//分享监听事件
		btn_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View layout = getLayoutInflater().inflate(R.layout.dialog_share, null);
				ImageButton btn_session = (ImageButton)layout.findViewById(R.id.btn_session_share);
				ImageButton btn_timeline = (ImageButton)layout.findViewById(R.id.btn_timeline_share);
				Button btn_qq = (Button)layout.findViewById(R.id.btn_qq_share);
				// QQ sharing is offered only for server notes because its target URL is the
				// note_share page keyed by note_id.
				if(!"upload".equals(IFCLOUD))//不是从云笔记过来
					btn_qq.setVisibility(Button.INVISIBLE);
				AlertDialog.Builder builder = new AlertDialog.Builder(DetailShowActivity.this);
				builder.setView(layout);
				// dialog is final so the inner share listeners can dismiss it.
				final AlertDialog dialog = builder.create();
				btn_session.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// The link share uses the note text as the title and the book name as the
						// description.
						if("upload".equals(IFCLOUD)){//点击分享的笔记来源于网络，则直接分享链接到微信好友
							WXWebpageObject webpage = new WXWebpageObject();
							webpage.webpageUrl = "www.notes.example/app/note_share.php?id="+note_id;
							WXMediaMessage msg = new WXMediaMessage(webpage);
							msg.title = detail_content;
							msg.description = book_name;
							SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.message = msg;
							req.scene = SendMessageToWX.Req.WXSceneSession;
							wxApi.sendReq(req);
							dialog.dismiss();
						}else{//内容来源于书籍，直接分享文本到好友
							//初始化WX文本分享对象
							WXTextObject textobj =  new WXTextObject();
							// The parts are joined with no separators. For example, content "abc",
							// book "X" and author "Y" give "abcFromXByY". This branch leaves the
							// dialog open.
							textobj.text = (detail_content + "From" + book_name + "By" + book_author);
							//初始化WX消息类
							WXMediaMessage msg = new WXMediaMessage();
							msg.mediaObject = textobj;
							//设置微信消息的描述
							msg.description = book_name + "From" + book_author;
							//请求
							SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.message = msg;
							req.scene = SendMessageToWX.Req.WXSceneSession;
							wxApi.sendReq(req);
						}
					}
				});
				btn_timeline.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// Same as the session share above, except the scene is the timeline.
						if("upload".equals(IFCLOUD)){//点击分享的笔记来源于网络，则直接分享链接到微信好友或朋友圈
							WXWebpageObject webpage = new WXWebpageObject();
							webpage.webpageUrl = "www.notes.example/app/note_share.php?id="+note_id;
							WXMediaMessage msg = new WXMediaMessage(webpage);
							msg.title = detail_content;
							msg.description = book_name;
							SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.message = msg;
							req.scene = SendMessageToWX.Req.WXSceneTimeline;
							wxApi.sendReq(req);
							dialog.dismiss();
						}else{//内容来源于书籍，直接分享文本到好友或朋友圈
							//初始化WX文本分享对象
							WXTextObject textobj =  new WXTextObject();
							textobj.text = (detail_content + "From" + book_name + "By" + book_author);
							//初始化WX消息类
							WXMediaMessage msg = new WXMediaMessage();
							msg.mediaObject = textobj;
							//设置微信消息的描述
							msg.description = book_name + "From" + book_author;
							//请求
							SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.message = msg;
							req.scene = SendMessageToWX.Req.WXSceneTimeline;
							wxApi.sendReq(req);
						}
					}
				});
				btn_qq.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The summary is the note text, and the result of the share comes back
						// through BaseUiListener.
						Bundle params = new Bundle();
						params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
						params.putString(QQShare.SHARE_TO_QQ_TITLE, "Reader@读书笔记");
						params.putString(QQShare.SHARE_TO_QQ_SUMMARY,  detail_content);
						params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, "http://www.notes.example/app/note_share.php?id="+note_id);
						params.putString(QQShare.SHARE_TO_QQ_APP_NAME, "笔墨书摘");
							mTencent.shareToQQ(DetailShowActivity.this, params, new BaseUiListener());  
					}
				});
				dialog.show();
			}
		});
// Runs on every opening of this screen, independent of any share click, and does its network work
// off the main thread.
shareRecord();
		
	}	
	/**
	 * Creates the WeChat API handle for appid and registers the app. wxApi stays null until this
	 * runs.
	 */
	private void regtowx(){
		wxApi = WXAPIFactory.createWXAPI(this, appid);
		wxApi.registerApp(appid);
	}
	
	/**
	 * Posts the note as a URL-encoded form on a new thread, because network calls cannot run on
	 * the main thread. Each field is UTF-8 encoded so characters such as & or = in the text do not
	 * split the form fields.
	 */
	private void setBtn_upload(){
		//网络
		new Thread(new Runnable(){
			public void run(){
				try{
					//获取数据
					String data_upload = "time=" + java.net.URLEncoder.encode(detail_time,"utf-8") 
							+ "&title=" + java.net.URLEncoder.encode(book_name,"utf-8")
							+ "&page=" + java.net.URLEncoder.encode(detail_page,"utf-8")
							+ "&content=" + java.net.URLEncoder.encode(detail_content,"utf-8")
							+ "&author=" + java.net.URLEncoder.encode(book_author,"utf-8")
							+ "&username=" + java.net.URLEncoder.encode(username,"utf-8");
					//获取服务器
					URL url;
					String url_upload = "http://www.notes.example/app/post_note.php";
					url = new URL(url_upload);
					//链接的工作
					HttpURLConnection urlconn = (HttpURLConnection) url.openConnection();
					urlconn.setDoOutput(true);
					urlconn.setDoInput(true);
					urlconn.setReadTimeout(9000);
					urlconn.setRequestMethod("POST");
					urlconn.setUseCaches(false);
					urlconn.setInstanceFollowRedirects(true);
					urlconn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					urlconn.connect();
					//写入outputstream流
					DataOutputStream outstream = new DataOutputStream(urlconn.getOutputStream());
					// writeBytes keeps only the low byte of each char, which is enough because
					// URLEncoder output is ASCII.
					outstream.writeBytes(data_upload);
					outstream.flush();//清空缓冲区
					outstream.close();
					//回显服务器返回的数据
					if(urlconn.getResponseCode() == HttpURLConnection.HTTP_OK){
						InputStreamReader Instream = new InputStreamReader(urlconn.getInputStream());
						int b;
						String content_post = "";
						// Reads one char at a time using the platform default charset and builds
						// the body by string concatenation.
						while((b=Instream.read())!=-1){
							content_post = content_post + (char)b;//转换成字符串
						}
						Message message = new Message();
						message.what = 1;
						message.obj = content_post;
						// Passing the body through handler keeps the Toast, the button change and
						// the database write on the main thread.
						handler.sendMessage(message);//向handler发送数据
						Instream.close();
					}
					urlconn.disconnect();
				}catch (MalformedURLException e1) {
					e1.printStackTrace();
				} catch (ProtocolException e2) {
					e2.printStackTrace();
				} catch (IOException e3) {
					e3.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Finds the per-book table name in book_outline by book_name. It then scans every row of that
	 * table and copies ifupload from each row whose time, page and content all equal this note's,
	 * so when several rows match, the last one wins.
	 */
	public void check_upload(){//用于判断状态show 0 or 1
		//查询该书对应的表，读取ifupload状态
		DBHelper dbHelper = new DBHelper(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT table_bookname FROM book_outline WHERE book_name = ?", new String[]{book_name});
		cursor.moveToNext();
		String table_bookname = cursor.getString(cursor.getColumnIndex("table_bookname"));//获得table_bookname
		
		// All columns of all rows are read, and the filtering is done in the loop below.
		Cursor c = db.query(table_bookname, null, null, null, null, null, null);//(String table, String[] columns, String selection,String[] selectionArgs, String groupBy, String having,String orderBy)
		for(int i=0;i<c.getCount();i++){
			c.moveToNext();
			if(detail_time.equals(c.getString(c.getColumnIndex("time"))) && detail_page.equals(c.getString(c.getColumnIndex("page")))
					&& detail_content.equals(c.getString(c.getColumnIndex("content"))))//只取本条笔记的状态
				ifupload = c.getString(c.getColumnIndex("ifupload"));
		}
		c.close();
		cursor.close();
		db.close();
	}
	
	/**
	 * Resolves the per-book table the same way as check_upload and sets ifupload to '1' on every
	 * row matching this note's time, page and content. The table name is concatenated into the SQL
	 * because SQLite cannot bind table names as parameters, while the values are bound.
	 */
	public void set_ifupload(){
		//本地
		DBHelper dbHelper = new DBHelper(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT table_bookname FROM book_outline WHERE book_name = ?", new String[]{book_name});
		cursor.moveToNext();
		String table_bookname = cursor.getString(cursor.getColumnIndex("table_bookname"));//获得table_bookname
		cursor.close();
		//update ifupload
		String update_data ="UPDATE "+table_bookname+" SET ifupload='1' WHERE time=? AND page=? AND content=?;";
		db .execSQL(update_data, new Object[]{detail_time, detail_page, detail_content});
		db .close();
	}
	
	/**
	 * Posts the username and note_id with the same connection setup as setBtn_upload. The reply
	 * body is read and then dropped, and failures are only logged.
	 */
	private void shareRecord(){
		//网络
		new Thread(new Runnable(){
			public void run(){
				try{
					//获取数据
					String data_upload = "username=" + java.net.URLEncoder.encode(username,"utf-8") 
							+ "&noteid=" + note_id;
					//获取服务器
					URL url;
					String url_upload = "http://www.notes.example/app/sharerecord.php";
					url = new URL(url_upload);
					//链接的工作
					HttpURLConnection urlconn = (HttpURLConnection) url.openConnection();
					urlconn.setDoOutput(true);
					urlconn.setDoInput(true);
					urlconn.setReadTimeout(9000);
					urlconn.setRequestMethod("POST");
					urlconn.setUseCaches(false);
					urlconn.setInstanceFollowRedirects(true);
					urlconn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					urlconn.connect();
					//写入outputstream流
					DataOutputStream outstream = new DataOutputStream(urlconn.getOutputStream());
					outstream.writeBytes(data_upload);
					outstream.flush();//清空缓冲区
					outstream.close();
					//回显服务器返回的数据
					if(urlconn.getResponseCode() == HttpURLConnection.HTTP_OK){
						InputStreamReader Instream = new InputStreamReader(urlconn.getInputStream());
						int b;
						String content_post = "";
						while((b=Instream.read())!=-1){
							content_post = content_post + (char)b;//转换成字符串
						}
						Instream.close();
					}
					urlconn.disconnect();
				}catch (MalformedURLException e1) {
					e1.printStackTrace();
				} catch (ProtocolException e2) {
					e2.printStackTrace();
				} catch (IOException e3) {
					e3.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Receives the QQ share outcome and reports it as a toast. The error and cancel paths also
	 * call Util.dismissDialog, while completion does not.
	 */
	private class BaseUiListener implements IUiListener {  
		
		@Override
		public void onError(UiError e) {
			Util.toastMessage(DetailShowActivity.this, "onError: " + e.errorDetail);
			Util.dismissDialog();
		}

		@Override
		public void onCancel() {
			Util.toastMessage(DetailShowActivity.this, "onCancel: ");
			Util.dismissDialog();
		}

		@Override
		public void onComplete(Object response) {			
			Util.toastMessage(DetailShowActivity.this, "分享成功！");
		}
	}

}
