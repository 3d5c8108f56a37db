/*
 * Fetches the signed-in user's notes from a server and shows them as a paged pull-to-refresh list;
 * tapping a row opens a detail screen. A background thread posts the username to the notes
 * endpoint and passes the JSON array text to a main-thread Handler. That Handler copies every note
 * into six parallel arrays and adds the first batch of rows to the list behind a SimpleAdapter.
 * Pulling down refetches and rebuilds the list through a second Handler. Pulling up appends the
 * next batch from the arrays already held, with no network call. The arrays, the row list and the
 * counters change only in main-thread callbacks.
 */
package com.brabedex.notebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyNoteActivity extends Activity {
	
	
	ListView listView;
	private Button btn_back;
	ProgressBar pb;
	String username = "";
	private Context context;
	TextView tv_warning_cloud;
	private boolean isPrepared;
	private long exitTime = 0;
	TextView tv_title;
	String title = "我的笔记";
	SimpleAdapter adapter;// 适配器
	private PullToRefreshListView mPullToRefreshListView;
	/**
	 * Row maps behind the adapter, keyed by its from-names. A pull-up appends to it and a
	 * pull-down clears and refills it, so it always holds the note arrays' entries from index 0
	 * onward, in the same order.
	 */
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * The six parallel arrays are indexed by a note's position in the server reply. Entries 0 to
	 * NUMBER_OF_NOTE-1 hold the latest reply, and ensureNoteCapacity replaces all six together
	 * when a reply is longer than they are.
	 */
	String note_title[] = new String[500];// 格式化的书名
	String note_time[] = new String[500];// 格式化的时间
	String note_page[] = new String[500];
	String note_content[] = new String[500];
	String note_author[] = new String[500];
	int note_id[] = new int[500];
	int NUMBER_OF_NOTE = 0;// 笔记的最大序号
	/**
	 * This is the batch size for both the first screen and each pull-up. It drops to the reply
	 * length when fewer notes arrive, e.g. a reply of 4 notes gives 4.
	 */
	int NUMBER_ONCE_LOAD = 7;// 第一次显示的笔记数目
	/**
	 * The next batch starts at index NUMBER_OF_LOADTIME*NUMBER_ONCE_LOAD, so after a first screen
	 * of 7 the next batch starts at 7.
	 */
	int NUMBER_OF_LOADTIME = 1;// 下拉刷新的次数

	/**
	 * Runs on the main thread and receives the first fetch from creat_list_cloud. A what of 0
	 * means a non-200 reply or an I/O error; any other value carries the response body in obj.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// 手机网络获取失败
				tv_warning_cloud.setText("数据传过来的时候出车祸了...等会再来吧~");
				pb.setVisibility(View.GONE);
				// The adapter is attached even over an empty list, so a later pull-down, which
				// only calls notifyDataSetChanged, has an adapter on the view to update.
				listView.setAdapter(adapter);
			} else {
				String jsons = (String) msg.obj;
				JSONArray jsonArray;
				try {
					// 获取网络笔记数据并生成数组
					jsonArray = new JSONArray(jsons);
					// The arrays must be grown before writing, because the loop below stores up to
					// index length-1.
					ensureNoteCapacity(jsonArray.length());
					NUMBER_OF_NOTE = jsonArray.length();// 更新笔记的最大序号
					// 检查最大序号是否小于第一次显示的笔记数目，如果小于则将最大序号赋值给第一次显示的笔记数目
					if (jsonArray.length() < NUMBER_ONCE_LOAD)
						NUMBER_ONCE_LOAD = jsonArray.length();
					// 循环写入笔记的数组
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject temp = (JSONObject) jsonArray.get(i);
						note_time[i] = temp.getString("time");
						note_title[i] = temp.getString("title");
						note_page[i] = temp.getString("page");
						note_content[i] = temp.getString("content");
						note_author[i] = temp.getString("author");
						note_id[i] = temp.getInt("id");
					}

					// 加载第一次的ListView
					for (int i = 0; i < NUMBER_ONCE_LOAD; i++) {

						Map<String, Object> map = new HashMap<String, Object>();
						map.put("tv_number", "第" + (i + 1) + "/"
								+ jsonArray.length() + "个");
						map.put("tv_time", note_time[i]);
						map.put("tv_title", "《" + note_title[i] + "》");
						map.put("tv_page", "—" + note_page[i] + "—");
						map.put("tv_content", "“" + note_content[i] + "”");
						list.add(map);

					}
					tv_warning_cloud.setVisibility(View.GONE);// 隐藏加载时候的提示消息

				} catch (JSONException e) {
					pb.setVisibility(View.GONE);
					tv_warning_cloud.setText("数据传过来的时候出车祸了...等会再来吧~");
					System.out.println("Jsons parse error !");
					e.printStackTrace();
				}

				// 设置数据适配器

				pb.setVisibility(View.GONE);// 隐藏加载时候的进度圈
				listView.setAdapter(adapter);

			}

		}
	};

	/**
	 * Receives pull-down results from the thread started in onRefresh. A what of 1 carries the
	 * body; any other value means the request failed.
	 */
	public Handler handler2 = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 1) {

				// 有网络回应
				String estr = (String) msg.obj;
				JSONArray jsonArray;
				try {
					jsonArray = new JSONArray(estr);
					ensureNoteCapacity(jsonArray.length());
					NUMBER_OF_NOTE = jsonArray.length();// 更新笔记的最大序号
					NUMBER_ONCE_LOAD = 7;// 上次回复较少时缩小的批量，每次刷新从7条重新开始
					// 检查最大序号是否小于第一次显示的笔记数目，如果小于则将最大序号赋值给第一次显示的笔记数目
					if (jsonArray.length() < NUMBER_ONCE_LOAD)
						NUMBER_ONCE_LOAD = jsonArray.length();

					// 循环写入笔记的数组
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject temp = (JSONObject) jsonArray.get(i);
						note_time[i] = temp.getString("time");
						note_title[i] = temp.getString("title");
						note_page[i] = temp.getString("page");
						note_content[i] = temp.getString("content");
						note_author[i] = temp.getString("author");
						note_id[i] = temp.getInt("id");
					}

					// The list is cleared and the batch counter reset only after parsing succeeds,
					// so a bad reply leaves the rows on screen unchanged.
					list.clear();
					NUMBER_OF_LOADTIME = 1;
					for (int i = 0; i < NUMBER_ONCE_LOAD; i++) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("tv_number", "第" + (i + 1) + "/"
								+ jsonArray.length() + "个");
						map.put("tv_time", note_time[i]);
						map.put("tv_title", "《" + note_title[i] + "》");
						map.put("tv_page", "—" + note_page[i] + "—");
						map.put("tv_content", "“" + note_content[i] + "”");
						list.add(map);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(context, "刷新错误", Toast.LENGTH_SHORT).show();
				}
				adapter.notifyDataSetChanged();
				// This runs on every path; it ends the header's refreshing state.
				mPullToRefreshListView.onRefreshComplete();
				
			} else {
				// 无网络回应
				Toast.makeText(context, "刷新错误", Toast.LENGTH_SHORT).show();
				mPullToRefreshListView.onRefreshComplete();
			}

		}
	};

	// 回复的笔记多于数组容量时，六个数组一起换成够大的
	private void ensureNoteCapacity(int count) {
		if (count > note_id.length) {
			note_title = new String[count];
			note_time = new String[count];
			note_page = new String[count];
			note_content = new String[count];
			note_author = new String[count];
			note_id = new int[count];
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud);

		SharedPreferences preferences = getSharedPreferences("UserInfo",
				Context.MODE_PRIVATE);
		// If the key is absent, this falls back to the literal text null. The fetch thread encodes
		// this value as the request body.
		username = preferences.getString("username", "null");

		// The fetch starts before the views and adapter below are assigned. Its reply goes through
		// handler, whose handleMessage runs on the main looper, so it cannot run until onCreate
		// has returned.
		creat_list_cloud();

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		isPrepared = true;
		context = getApplicationContext();
		tv_warning_cloud = (TextView) findViewById(R.id.tv_warning_cloud);
		tv_title = (TextView) findViewById(R.id.tv_title_cloud);
		pb = (ProgressBar) findViewById(R.id.progressBar_cloud);
		tv_title.setText("  " + title + "  ");
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		listView = mPullToRefreshListView.getRefreshableView();
		adapter = new SimpleAdapter(
				getApplicationContext(),
				list,
				R.layout.item_cloud_note,
				new String[] { "tv_time", "tv_title", "tv_page", "tv_content",
						"tv_number" },
				new int[] { R.id.tv_time_cloud, R.id.tv_title_cloud,
						R.id.tv_page_cloud, R.id.tv_content_cloud,
						R.id.tv_number_note });
		// BOTH lets the list be pulled down at the top and up at the bottom. onRefresh tells the
		// two apart with isShownHeader.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		// Set a listener to be invoked when the list should be refreshed.
		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {

						// Pulling down refetches every note on a new thread. The reply goes to
						// handler2, which rebuilds the list instead of only filling the first
						// batch.
						if (refreshView.isShownHeader()) {
							// 在这里发送联网请求，获取数据
							new Thread(new Runnable() {
								@Override
								public void run() {
									String data_upload = null;
									try {
										data_upload = "username="
												+ URLEncoder.encode(username,
														"utf-8");
									} catch (UnsupportedEncodingException e1) {
										e1.printStackTrace();
									}

									String get_note_url = "http://notes.example/app/getnotebyusername.php";
									HttpURLConnection urlConnection;
									URL url;
									try {
										url = new URL(get_note_url);
										urlConnection = (HttpURLConnection) url
												.openConnection();

										urlConnection.setDoOutput(true);
										urlConnection.setDoInput(true);
										urlConnection.setReadTimeout(4500);
										urlConnection.setRequestMethod("POST");
										urlConnection.setUseCaches(false);
										urlConnection
												.setInstanceFollowRedirects(true);
										urlConnection
												.setRequestProperty(
														"Content-Type",
														"application/x-www-form-urlencoded");
										urlConnection.connect();
										DataOutputStream out = new DataOutputStream(
												urlConnection
														.getOutputStream());
										out.writeBytes(data_upload);
										out.flush();
										out.close();
										// Only HTTP 200 counts as a reply. Its body is sent with
										// what 1, while other codes and I/O errors send what 0.
										if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
											InputStreamReader in = new InputStreamReader(
													urlConnection
															.getInputStream());
											String strr = "";
											int ch;
											while ((ch = in.read()) != -1) {
												strr = strr + (char) ch;
											}
											Message msg2 = new Message();
											msg2.what = 1;
											msg2.obj = strr;
											handler2.sendMessage(msg2);// 通知主进程更改UI。
											in.close();

										} else {
											Message msg = new Message();
											msg.what = 0;
											handler2.sendMessage(msg);// 通知主进程更改UI。
										}

									} catch (MalformedURLException e) {
										e.printStackTrace();
									} catch (ProtocolException e2) {
										e2.printStackTrace();
									} catch (IOException e3) {
										e3.printStackTrace();
										Message msg = new Message();
										msg.what = 0;
										handler2.sendMessage(msg);
									}
								}
							}).start();

						} else {

							// Do work to refresh the list here.
							// 在这里加载Listview数据
							listView.postDelayed(new Runnable() {

								@Override
								public void run() {

									// Pulling up appends from the arrays already filled. With 20
									// notes and a batch of 7: 20-7=13 > 7, so indices 7 to 13 are
									// added and the counter becomes 2. Next, 20-14=6, so indices
									// 14 to 19 are added. Then 20-21 is below zero and the
									// no-more-data toast shows.
									if (NUMBER_OF_NOTE
											- NUMBER_OF_LOADTIME
											* NUMBER_ONCE_LOAD > NUMBER_ONCE_LOAD) {

										for (int i = 0; i < NUMBER_ONCE_LOAD; i++) {

											int j = i + NUMBER_OF_LOADTIME
													* NUMBER_ONCE_LOAD;
											Map<String, Object> map = new HashMap<String, Object>();
											map.put("tv_number", "第" + (j + 1)
													+ "/" + NUMBER_OF_NOTE
													+ "个");
											map.put("tv_time", note_time[j]);
											map.put("tv_title",
													"《" + note_title[j] + "》");
											map.put("tv_page", "—" + note_page[j]
													+ "—");
											map.put("tv_content", "“"
													+ note_content[j] + "”");
											list.add(map);

										}

										NUMBER_OF_LOADTIME++;

									}

									else {

										// Zero or less means every note is listed. The counter is
										// not advanced, so each later pull shows the toast again.
										if (NUMBER_OF_NOTE
												- NUMBER_OF_LOADTIME
												* NUMBER_ONCE_LOAD <= 0) {
											Toast.makeText(context,
													"没有更多数据了...",
													Toast.LENGTH_SHORT).show();
										} else {
											// A partial or exact last batch remains, so the loop
											// runs to the last note instead of a fixed batch
											// count.
											for (int i = 0; i < NUMBER_OF_NOTE
													- NUMBER_OF_LOADTIME
													* NUMBER_ONCE_LOAD; i++) {

												int j = i + NUMBER_OF_LOADTIME
														* NUMBER_ONCE_LOAD;
												Map<String, Object> map = new HashMap<String, Object>();
												map.put("tv_number", "第"
														+ (j + 1) + "/"
														+ NUMBER_OF_NOTE + "个");
												map.put("tv_time", note_time[j]);
												map.put("tv_title", "《"
														+ note_title[j] + "》");
												map.put("tv_page", "—"
														+ note_page[j] + "—");
												map.put("tv_content", "“"
														+ note_content[j] + "”");
												list.add(map);
											}
											NUMBER_OF_LOADTIME++;
										}

									}

									// Both branches, including the toast case, end the footer's
									// refreshing state here after the 500 ms delay.
									adapter.notifyDataSetChanged();
									mPullToRefreshListView
											.onRefreshComplete();
								}
							}, 500);

						}

					}

				});

		// position counts the refresh header row above the items, so position-1 is the note's
		// index in the arrays, matching the order of rows in list.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				Intent intent = new Intent();
				intent.setClass(MyNoteActivity.this, DetailShowActivity.class);
				intent.putExtra("str_time", note_time[position - 1]);
				intent.putExtra("str_page", note_page[position - 1]);
				intent.putExtra("str_content", note_content[position - 1]);
				intent.putExtra("str_book_name", note_title[position - 1]);
				intent.putExtra("str_book_author", note_author[position - 1]);
				intent.putExtra("note_id", note_id[position - 1]);
				intent.putExtra("IFCLOUD", "upload");
				startActivity(intent);

			}
		});
	}

	/**
	 * Fetches the user's notes once on a new thread and reports to handler. It sends what 1 with
	 * the body for HTTP 200, and what 0 for other codes or an I/O error.
	 */
	public void creat_list_cloud() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String data_upload = null;
				try {
					data_upload = "username=" + URLEncoder.encode(username, "utf-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				String get_note_url = "http://notes.example/app/getnotebyusername.php";
				HttpURLConnection urlConnection;
				URL url;
				try {
					url = new URL(get_note_url);
					urlConnection = (HttpURLConnection) url.openConnection();

					urlConnection.setDoOutput(true);
					urlConnection.setDoInput(true);
					// A read that stalls longer than 4.5 seconds throws an IOException subclass,
					// which sends what 0.
					urlConnection.setReadTimeout(4500);
					urlConnection.setRequestMethod("POST");
					urlConnection.setUseCaches(false);
					urlConnection.setInstanceFollowRedirects(true);
					urlConnection.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					urlConnection.connect();
					DataOutputStream out = new DataOutputStream(
							urlConnection.getOutputStream());
					out.writeBytes(data_upload);
					out.flush();
					out.close();
					if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStreamReader in = new InputStreamReader(
								urlConnection.getInputStream());
						String strr = "";
						int ch;
						// The body is built one char per read, decoded with the reader's default
						// charset.
						while ((ch = in.read()) != -1) {
							strr = strr + (char) ch;

						}

						Message msg = new Message();
						msg.what = 1;
						msg.obj = strr;
						handler.sendMessage(msg);// 通知主进程更改UI。
						in.close();

					} else {
						Message msg = new Message();
						msg.what = 0;
						handler.sendMessage(msg);// 通知主进程更改UI。
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (ProtocolException e2) {
					e2.printStackTrace();
				} catch (IOException e3) {
					e3.printStackTrace();
					Message msg = new Message();
					msg.what = 0;
					handler.sendMessage(msg);
				}

			}
		}).start();
	}

}
