/*
 * Shows a paged list of notes fetched from a web service for one category, passed in by the
 * launching intent as "leibie" with its display title as "leibieword". onCreate starts a
 * background fetch through creat_list_cloud, whose reply reaches handler on the main thread.
 * handler parses the JSON array into the parallel note_* arrays and puts the first batch into
 * list, which backs the SimpleAdapter. Pulling down repeats the fetch but reports to handler2,
 * which rebuilds list from scratch; pulling up adds further batches from the arrays already held,
 * with no network call. NUMBER_OF_NOTE, NUMBER_ONCE_LOAD and NUMBER_OF_LOADTIME together track how
 * far the list has been filled, and tapping a row opens DetailShowActivity with that note's
 * fields.
 */
package com.brabedex.notebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudActivity extends Activity {
    private Button btn_back;
    private Context context;
    private boolean isPrepared;
    private long exitTime = 0;
    TextView tv_warning_cloud;
    TextView tv_title;
    ProgressBar pb;

    /**
     * Overwritten in onCreate by the "leibie" extra before any fetch starts; it is appended to the
     * request URL.
     */
    String leibie = "styx";
    String title = "通知";
    /**
     * Row maps shown by adapter, one per note and keyed by the adapter's from-names; rows are only
     * appended or cleared, never reordered.
     */
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    /**
     * Parallel arrays: index i in each holds one field of the same note from the latest reply.
     * They start at size 500 and are grown by ensureNoteCapacity when a reply is longer.
     */
    String[] note_title = new String[500];
    String[] note_time = new String[500];
    String[] note_page = new String[500];
    String[] note_content = new String[500];
    String[] note_author = new String[500];
    int[] note_id = new int[500];

    ListView listView;
    SimpleAdapter adapter;
    /**
     * Paging state: NUMBER_OF_NOTE is the reply length, NUMBER_ONCE_LOAD the batch size (7, or the
     * reply length if smaller), and NUMBER_OF_LOADTIME the count of batches already in list, so
     * the next batch starts at index NUMBER_OF_LOADTIME * NUMBER_ONCE_LOAD.
     */
    int NUMBER_OF_NOTE = 0;
    int NUMBER_ONCE_LOAD = 7;
    int NUMBER_OF_LOADTIME = 1;

    private PullToRefreshListView mPullToRefreshListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud);
        Intent intent = getIntent();
        // Read before creat_list_cloud so the fetch thread sees the category.
        leibie = intent.getStringExtra("leibie");
        title = intent.getStringExtra("leibieword");

        // The fetch starts before the views below are looked up; this works because handler runs
        // on the main thread and so cannot process the reply until onCreate has returned.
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

        // The from-keys and to-ids pair up by position, so every map put into list must use these
        // five keys.
        adapter = new SimpleAdapter(getApplicationContext(),
                list,
                R.layout.item_cloud_note,
                new String[]{"tv_time", "tv_title", "tv_page", "tv_content", "tv_number"},
                new int[]{R.id.tv_time_cloud, R.id.tv_title_cloud, R.id.tv_page_cloud, R.id.tv_content_cloud, R.id.tv_number_note});

        // BOTH enables pull-down (header) and pull-up (footer) refresh; onRefresh tells them apart
        // by isShownHeader.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener< ListView >() {
            @Override
            public void onRefresh(PullToRefreshBase< ListView > refreshView) {
                // Pull-down refetches the whole category on a new thread. This block matches
                // creat_list_cloud except that results go to handler2, which replaces the list
                // instead of filling it for the first time.
                if (refreshView.isShownHeader()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String get_note_url = "http://www.notes.example/app/get_note_class.php?class=" + leibie;
                            try {
                                URL url = new URL(get_note_url);
                                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                                urlConnection.setDoOutput(true);            //设置这个url连接输出可用
                                urlConnection.setDoInput(true);             //设置这个url连接输入可用
                                urlConnection.setReadTimeout(4500);
                                urlConnection.setRequestMethod("POST");
                                urlConnection.setUseCaches(false);             //POST请求不能使用缓存
                                urlConnection.setInstanceFollowRedirects(true);
                                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                                urlConnection.connect();
                                // Only HTTP 200 counts as success; any other code sends what = 0.
                                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {   //请求成功
                                    InputStreamReader inputStreamReader = new InputStreamReader(urlConnection.getInputStream());
                                    int tempChar = 0;
                                    String content_post = "";
                                    // Reads one char at a time until read returns -1 at end of
                                    // stream, building the whole body as one string.
                                    while ((tempChar = inputStreamReader.read()) != -1) {  //用tempChar接收每一个读入的字符
                                        content_post += (char) tempChar;  //int转为char后追加到content_post
                                    }
                                    Message msg = new Message();
                                    msg.what = 1;
                                    msg.obj = content_post;
                                    handler2.sendMessage(msg);
                                    inputStreamReader.close();

                                } else {   //请求失败
                                    Message msg = new Message();
                                    msg.what = 0;
                                    handler2.sendMessage(msg);
                                }
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            } catch (ProtocolException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                // A failed connection or read is reported the same way as a
                                // non-200 reply.
                                e.printStackTrace();
                                Message msg = new Message();
                                msg.what = 0;
                                handler2.sendMessage(msg);
                            }
                        }
                    }).start();
                } else {
                    // Pull-up takes the next batch from the arrays already filled, after a 500 ms
                    // delay; postDelayed runs it on the main thread, so list and adapter can be
                    // touched directly.
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // With 20 notes and a batch of 7, the first pull-up sees 20 - 7 = 13 >
                            // 7 and adds indices 7 to 13; the next sees 20 - 14 = 6 and adds the
                            // last six, 14 to 19; the one after sees 20 - 21 = -1 and only shows
                            // the no-more toast.
                            if (NUMBER_OF_NOTE - NUMBER_OF_LOADTIME * NUMBER_ONCE_LOAD > NUMBER_ONCE_LOAD) {
                                for (int i = 0; i < NUMBER_ONCE_LOAD; i++) {
                                    int j = i + NUMBER_OF_LOADTIME * NUMBER_ONCE_LOAD;
                                    final Map<String, Object> map = new HashMap<String, Object>();
                                    map.put("tv_number", "第" + (j + 1) + "/" + NUMBER_OF_NOTE + "个");
                                    map.put("tv_time", note_time[j]);
                                    map.put("tv_title", "《" + note_title[j] + "》");
                                    map.put("tv_page", "—" + note_page[j] + "—");
                                    map.put("tv_content", "“" + note_content[j] + "”");
                                    list.add(map);
                                }
                                NUMBER_OF_LOADTIME++;
                            } else if (NUMBER_OF_NOTE - NUMBER_OF_LOADTIME * NUMBER_ONCE_LOAD <= 0) {
                                Toast.makeText(context, "没有更多数据了...", Toast.LENGTH_SHORT).show();
                            } else {
                                // The remaining count here is between 1 and NUMBER_ONCE_LOAD, so
                                // this adds just the tail of the arrays.
                                for (int i = 0; i < NUMBER_OF_NOTE - NUMBER_OF_LOADTIME * NUMBER_ONCE_LOAD; i++) {
                                    int j = i + NUMBER_OF_LOADTIME * NUMBER_ONCE_LOAD;
                                    final Map< String, Object > map = new HashMap< String, Object >();
                                    map.put("tv_number", "第" + (j + 1) + "/" + NUMBER_OF_NOTE + "个");
                                    map.put("tv_time", note_time[j]);
                                    map.put("tv_title", "《" + note_title[j] + "》");
                                    map.put("tv_page", "—" + note_page[j] + "—");
                                    map.put("tv_content", "“" + note_content[j] + "”");
                                    list.add(map);
                                }
                                NUMBER_OF_LOADTIME++;
                            }
                            // Runs in all three branches, so the footer indicator is dismissed
                            // even when nothing was added.
                            adapter.notifyDataSetChanged();
                            mPullToRefreshListView.onRefreshComplete();
                        }
                    }, 500);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.setClass(CloudActivity.this, DetailShowActivity.class);
                // The array index is position - 1, so the row at position 1 reads note 0.
                intent.putExtra("str_time", note_time[position - 1]);
                intent.putExtra("str_page", note_page[position - 1]);
                intent.putExtra("str_content", note_content[position - 1]);
                intent.putExtra("str_book_name", note_title[position - 1]);
                intent.putExtra("str_book_author", note_author[position - 1]);
                intent.putExtra("note_id", note_id[position - 1]);
                intent.putExtra("IFCLOUD", "upload");          //直接在跳转的同时识别是cloud还是local的数据，方便跳转后获取数据库
                startActivity(intent);
            }
        });
    }

    /**
     * Handles the first fetch's result on the main thread. what = 0 shows the warning text and
     * hides the progress bar; otherwise the body is parsed, the arrays are filled and the first
     * NUMBER_ONCE_LOAD notes are added to list.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                tv_warning_cloud.setText("数据传送过来的时候出车祸了...等会再来吧~");
                pb.setVisibility(View.GONE);
                listView.setAdapter(adapter);
            } else {
                String str = (String) msg.obj;
                try {
                    JSONArray arr = new JSONArray(str);
                    // Must run before the fill loop so every index below arr.length() exists in
                    // all six arrays.
                    ensureNoteCapacity(arr.length());
                    NUMBER_OF_NOTE = arr.length();
                    // The batch size only shrinks here and is never reset; with a 3-note reply it
                    // becomes 3, and the first pull-up sees 3 - 3 = 0 and reports no more data.
                    if (arr.length() < NUMBER_ONCE_LOAD) {
                        NUMBER_ONCE_LOAD = arr.length();
                    }
                    int i;
                    for (i = 0; i < arr.length(); i++) {
                        JSONObject temp = (JSONObject) arr.get(i);
                        // getString and getInt throw JSONException for a missing key, which jumps
                        // to the catch with the arrays partly overwritten and no rows added.
                        note_time[i] = temp.getString("time");
                        note_title[i] = temp.getString("title");
                        note_page[i] = temp.getString("page");
                        note_content[i] = temp.getString("content");
                        note_author[i] = temp.getString("author");
                        note_id[i] = temp.getInt("id");
                    }

                    for (i = 0; i < NUMBER_ONCE_LOAD; i++) {       //先显示第一批数据，上拉时再加载其余的
                        final Map< String, Object > map = new HashMap< String, Object >();
                        map.put("tv_number", "第" + (i + 1) + "/" + arr.length() + "个");
                        map.put("tv_time", note_time[i]);
                        map.put("tv_title", "《" + note_title[i] + "》");
                        map.put("tv_page", "—" + note_page[i] + "—");
                        map.put("tv_content", "“" + note_content[i] + "”");
                        list.add(map);
                    }
                    tv_warning_cloud.setVisibility(View.GONE);
                } catch (JSONException ex) {
                    // A parse failure shows the same warning as a failed request.
                    pb.setVisibility(View.GONE);
                    tv_warning_cloud.setText("数据传送过来的时候出车祸了...等会再来吧~");
                    System.out.println("Jsons parse error !");
                    ex.printStackTrace();
                }

                pb.setVisibility(View.GONE);
                // The adapter is attached once the first fetch has answered, so a refresh shows.
                listView.setAdapter(adapter);
            }

        }

    };

    /**
     * Handles a pull-down refresh result: on success the arrays are refilled and list is rebuilt
     * with only the first batch; on what = 0 it just shows a toast. Both paths call
     * onRefreshComplete so the header indicator goes away.
     */
    public Handler handler2 = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                String str = (String) msg.obj;
                try {
                    JSONArray arr = new JSONArray(str);
                    ensureNoteCapacity(arr.length());
                    NUMBER_OF_NOTE = arr.length();
                    // A shorter reply before may have shrunk the batch; each refresh starts from 7.
                    NUMBER_ONCE_LOAD = 7;
                    if (arr.length() < NUMBER_ONCE_LOAD) {
                        NUMBER_ONCE_LOAD = arr.length();
                    }
                    int i;
                    for (i = 0; i < arr.length(); i++) {
                        JSONObject temp = (JSONObject) arr.get(i);
                        note_time[i] = temp.getString("time");
                        note_title[i] = temp.getString("title");
                        note_page[i] = temp.getString("page");
                        note_content[i] = temp.getString("content");
                        note_author[i] = temp.getString("author");
                        note_id[i] = temp.getInt("id");
                    }
                    list.clear();                             //必须在刷新之前清除原有数据，否则会重复显示
                    // Reset so the next pull-up continues right after the first batch.
                    NUMBER_OF_LOADTIME = 1;
                    for (i = 0; i < NUMBER_ONCE_LOAD; i++) {
                        final Map <String, Object> map = new HashMap <String, Object>();
                        map.put("tv_number", "第" + (i + 1) + "/" + arr.length() + "个");
                        map.put("tv_time", note_time[i]);
                        map.put("tv_title", "《" + note_title[i] + "》");
                        map.put("tv_page", "—" + note_page[i] + "—");
                        map.put("tv_content", "“" + note_content[i] + "”");
                        list.add(map);
                    }
                } catch (JSONException e) {
                    // Any parse failure happens in the fill loop above, before list.clear, so the
                    // rows already shown stay as they were.
                    e.printStackTrace();
                    Toast.makeText(context, "刷新错误", Toast.LENGTH_SHORT).show();
                }
                adapter.notifyDataSetChanged();
                mPullToRefreshListView.onRefreshComplete();

            } else {
                // what = 0 arrives after a non-200 reply or a failed connection; list and the
                // arrays are untouched.
                Toast.makeText(context, "刷新错误", Toast.LENGTH_SHORT).show();
                mPullToRefreshListView.onRefreshComplete();
            }
        }
    };

    /**
     * Grows all six arrays to exactly count when count exceeds their current length, measured on
     * note_id because all six always share one length. The new arrays replace the old ones, so
     * earlier contents are dropped; callers refill indices 0 to count - 1 right after. Smaller
     * counts keep the existing arrays.
     */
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

    /**
     * Fetches the category on a new thread and hands the result to handler: what = 1 with the
     * body, or 0 for a non-200 reply or a failed connection.
     */
    public void creat_list_cloud() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // No request body is written; the category travels only in the query string.
                String get_note_url = "http://www.notes.example/app/get_note_class.php?class=" + leibie;
                try {
                    URL url = new URL(get_note_url);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);            //设置这个url连接输出可用
                    urlConnection.setDoInput(true);             //设置这个url连接输入可用
                    urlConnection.setReadTimeout(4500);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setUseCaches(false);             //POST请求不能使用缓存
                    urlConnection.setInstanceFollowRedirects(true);
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    urlConnection.connect();
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {   //请求成功
                        InputStreamReader inputStreamReader = new InputStreamReader(urlConnection.getInputStream());
                        int tempChar = 0;
                        String content_post = "";
                        while ((tempChar = inputStreamReader.read()) != -1) {  //用tempChar接收每一个读入的字符
                            content_post += (char) tempChar;  //int转为char后追加到content_post
                        }
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = content_post;
                        handler.sendMessage(msg);
                        inputStreamReader.close();

                    } else {   //请求失败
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
