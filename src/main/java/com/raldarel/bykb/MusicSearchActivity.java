/*
 * Searches a remote web service for songs by keyword, lets the user preview one, and returns a
 * local MP3 file to the caller. A search posts the keyword and page number, keeps up to
 * MAX_RESULTS entries that have a URL, and hands them to showResults. showResults stores them in
 * items and in a process-wide cache, then a background pass fills in durations. Clicking a row
 * selects it and previews it through the single MediaPlayer held in player, which stopPlayer and
 * the player callbacks coordinate. The use button downloads the selected URL into an app-specific
 * "search" folder, or reuses a non-empty earlier copy, and finishes with RESULT_OK carrying
 * "mp3_path" and "title" extras.
 */
package com.raldarel.bykb;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicSearchActivity extends Activity {

    /**
     * Endpoint that receives the form-encoded search POST; doSearch also builds the Referer header
     * from the same host.
     */
    private static final String API = "https://music.itzo.cn/";
    /**
     * Caps the loop index, not the count kept: entries skipped for an empty url still use up an
     * index, so a page can show fewer than ten rows.
     */
    public static final int MAX_RESULTS = 10;
    /**
     * Static, so it is shared by every instance of this activity for the life of the process. Keys
     * are "keyword|page", e.g. "hello|2". Every access in this class synchronizes on the map, and
     * no entry is removed here.
     */
    private static final java.util.Map<String, ArrayList<SearchItem>> SEARCH_CACHE = new java.util.HashMap<String, ArrayList<SearchItem>>();

    /**
     * Truncates to whole seconds and never wraps minutes into hours: 185900 ms becomes 185 s,
     * "03:05", and 3725000 ms becomes "62:05".
     */
    private static String fmtDuration(long ms) {
        long s = ms / 1000;
        return String.format(java.util.Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    private EditText etKeyword;
    private Button btnSearch, btnUse, btnPrev, btnNext;
    private TextView tvStatus, tvPage;
    private View pagerLayout;
    private ListView lvResult;
    /**
     * Replaced as a whole by showResults. The adapter and the duration loop read this field on
     * each access rather than keeping their own reference.
     */
    private ArrayList<SearchItem> items = new ArrayList<SearchItem>();
    /**
     * Index into items of the clicked row, or -1 for none. It is reset with every new result list,
     * so the use button cannot pick from an earlier list.
     */
    private int selected = -1;
    /**
     * 1-based page number, sent in the request body and used in the cache key.
     */
    private int page = 1;
    /**
     * The current preview player, or null. It is set by the preview worker thread and cleared by
     * stopPlayer.
     */
    private MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_search);

        etKeyword = findViewById(R.id.et_keyword);
        btnSearch = findViewById(R.id.btn_search);
        btnUse = findViewById(R.id.btn_use);
        btnPrev = findViewById(R.id.btn_prev);
        btnNext = findViewById(R.id.btn_next);
        tvStatus = findViewById(R.id.tv_status);
        tvPage = findViewById(R.id.tv_page);
        pagerLayout = findViewById(R.id.pager_layout);
        lvResult = findViewById(R.id.lv_result);
        // Single-choice mode makes the ListView track one checked row, and getView reads that
        // state to draw the check mark.
        lvResult.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        btnSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new search always starts again from page 1.
                page = 1;
                doSearch();
            }
        });

        btnPrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Prev does nothing on page 1, so page never drops below 1.
                if (page > 1) {
                    page--;
                    doSearch();
                }
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                page++;
                doSearch();
            }
        });

        lvResult.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // 单击选中并试听；下载替换由下方按钮触发
                        selected = position;
                        // This updates the ListView's checked state. The following refresh makes
                        // getView redraw every row with the new check mark.
                        lvResult.setItemChecked(position, true);
                        if (lvResult.getAdapter() != null)
                            ((BaseAdapter) lvResult.getAdapter()).notifyDataSetChanged();
                        playAt(position);
                    }
                });

        btnUse.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                downloadSelected();
            }
        });
    }

    private void doSearch() {
        // The keyword is trimmed, and blank input stops here before the status or buttons change.
        final String kw = etKeyword.getText().toString().trim();
        if (kw.length() == 0) {
            Toast.makeText(this, "请输入歌名", Toast.LENGTH_SHORT).show();
            return;
        }
        // The buttons are disabled before the cache lookup or the request. They are re-enabled
        // either on a cache hit or from the worker's finally block.
        setSearchButtonsEnabled(false);
        tvStatus.setVisibility(View.VISIBLE);
        tvStatus.setText("搜索中...");
        tvPage.setText("第" + page + "页");

        final String cacheKey = kw + "|" + page;
        synchronized (SEARCH_CACHE) {
            ArrayList<SearchItem> cached = SEARCH_CACHE.get(cacheKey);
            if (cached != null) {
                tvStatus.setText("搜索中...（缓存）");
                // The copy is shallow, so the same SearchItem objects are reused: durations
                // learned on an earlier visit persist and the duration loop skips them.
                showResults(new ArrayList<SearchItem>(cached), cacheKey);
                setSearchButtonsEnabled(true);
                return;
            }
        }

        // The network request runs on a worker thread, and results or errors are posted back with
        // runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    URL url = new URL(API);
                    HttpURLConnection c = (HttpURLConnection) url.openConnection();
                    c.setRequestMethod("POST");
                    c.setDoOutput(true);
                    // Allows 6 s to connect and 10 s per read. A timeout throws and ends in the
                    // failure message, with nothing cached.
                    c.setConnectTimeout(6000);
                    c.setReadTimeout(10000);
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    // 模拟网页端请求头
                    c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 12; Mobile) AppleWebKit/537.36 Chrome/96.0 Mobile Safari/537.36");
                    c.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                    c.setRequestProperty("Referer", "https://music.itzo.cn/?name=" + URLEncoder.encode(kw, "UTF-8") + "&type=netease");
                    // 对照网页端：filter=name, type=netease, page=N
                    String body = "input=" + URLEncoder.encode(kw, "UTF-8")
                            + "&filter=name&type=netease&page=" + page;
                    OutputStream os = c.getOutputStream();
                    // Writing the body sends the POST. The stream is closed in finally even if the
                    // write throws.
                    try { os.write(body.getBytes("UTF-8")); } finally { os.close(); }

                    // HttpURLConnection throws here for an HTTP error status, so a server error
                    // takes the same failure path as a network error.
                    InputStream is = c.getInputStream();
                    String result;
                    try { result = readAll(is); } finally { is.close(); }

                    final ArrayList<SearchItem> results = new ArrayList<SearchItem>();
                    // Expects an object with a "data" array. A missing array yields an empty list
                    // and the no-results state, while a non-JSON body throws and shows the failure
                    // message.
                    JSONObject json = new JSONObject(result);
                    JSONArray data = json.optJSONArray("data");
                    if (data != null) {
                        for (int i = 0; i < data.length() && i < MAX_RESULTS; i++) {
                            JSONObject o = data.getJSONObject(i);
                            SearchItem it = new SearchItem();
                            it.title = o.optString("title");
                            it.author = o.optString("author");
                            it.url = o.optString("url");
                            // optString returns an empty string for a missing key, so entries
                            // without a url are dropped.
                            if (it.url.length() > 0) results.add(it);
                        }
                    }

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // cacheKey was fixed when the search started, so results are stored
                            // under the keyword and page they were requested for.
                            showResults(results, cacheKey);
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            tvStatus.setText("搜索失败，请检查网络");
                        }
                    });
                } finally {
                    // Runs on both success and failure, so the buttons are always re-enabled.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            setSearchButtonsEnabled(true);
                        }
                    });
                }
            }
        }).start();
    }

    /** Page turns wait with the search button, so a search's page is the one it shows. */
    private void setSearchButtonsEnabled(boolean enabled) {
        btnSearch.setEnabled(enabled);
        btnPrev.setEnabled(enabled);
        btnNext.setEnabled(enabled);
    }

    /**
     * Runs on the UI thread for both cache hits and network results. It replaces items, clears the
     * selection, and either shows the empty state or installs a new adapter and starts loading
     * durations.
     */
    private void showResults(ArrayList<SearchItem> r, String cacheKey) {
        items = r;
        selected = -1;

        // Every displayed result is written back, including empty pages and cache hits, under the
        // keyword and page that the search was made for.
        synchronized (SEARCH_CACHE) {
            SEARCH_CACHE.put(cacheKey, new ArrayList<SearchItem>(r));
        }

        if (r.size() == 0) {
            tvStatus.setVisibility(View.VISIBLE);
            tvStatus.setText("未搜索到结果");
            // A null adapter clears the list, and the pager is hidden on an empty page.
            lvResult.setAdapter(null);
            if (pagerLayout != null) pagerLayout.setVisibility(View.GONE);
            return;
        }
        tvStatus.setVisibility(View.GONE);
        if (pagerLayout != null) pagerLayout.setVisibility(View.VISIBLE);
        // The adapter reads the items field rather than r, so changes to playing or durationMs
        // appear after notifyDataSetChanged.
        lvResult.setAdapter(new BaseAdapter() {
            public int getCount() { return items.size(); }
            public Object getItem(int p) { return items.get(p); }
            public long getItemId(int p) { return p; }
            public View getView(int p, View cv, ViewGroup parent) {
                if (cv == null) {
                    // A recycled row view is reused, and a new one is inflated only when none is
                    // offered.
                    cv = getLayoutInflater().inflate(R.layout.item_music_search, null);
                }
                CheckedTextView tv = cv.findViewById(R.id.tv_title);
                TextView tvStat = cv.findViewById(R.id.tv_status);
                SearchItem it = items.get(p);
                tv.setText(it.title + " - " + it.author);
                // The check mark comes from the ListView's checked state, not from the selected
                // field.
                tv.setChecked(lvResult.isItemChecked(p));
                // The status column shows, in order of priority, the playing label, the formatted
                // duration once it is known, or a placeholder.
                if (it.playing) {
                    tvStat.setText("播放中");
                    tvStat.setTextColor(0xFF2E7D32);
                } else if (it.durationMs > 0) {
                    tvStat.setText(fmtDuration(it.durationMs));
                    tvStat.setTextColor(0xFF999999);
                } else {
                    tvStat.setText("...");
                }
                return cv;
            }
        });
        tvStatus.setText("找到 " + r.size() + " 条，点击试听，选择后点下方按钮替换");
        // Started after the adapter is set, so each refresh the loop posts reaches this adapter.
        loadAllDurations();
    }

    /**
     * Fetches missing durations one item at a time on a background thread, using
     * MediaMetadataRetriever with a browser User-Agent header. Any failure for one URL is ignored
     * and the loop moves on. A list refresh is posted after each attempt, so durations appear row
     * by row.
     */
    private void loadAllDurations() {
        new Thread(new Runnable() {
            public void run() {
                for (int i = 0; i < items.size(); i++) {
                    final SearchItem it = items.get(i);
                    if (it.durationMs <= 0) {
                        try {
                            android.media.MediaMetadataRetriever mr = new android.media.MediaMetadataRetriever();
                            java.util.Map<String, String> hdr = new java.util.HashMap<String, String>();
                            hdr.put("User-Agent", "Mozilla/5.0 (Linux; Android 12) Chrome/96.0");
                            String d;
                            try {
                                // Reads the remote URL with the given headers. The retriever is
                                // released in finally even when reading or extraction throws.
                                mr.setDataSource(it.url, hdr);
                                d = mr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
                            } finally { mr.release(); }
                            // The duration metadata is a millisecond string. A null result leaves
                            // 0, so the row keeps its placeholder.
                            if (d != null) it.durationMs = Long.parseLong(d);
                        } catch (Exception e) { /* 静默 */ }
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (lvResult.getAdapter() != null)
                                    ((BaseAdapter) lvResult.getAdapter()).notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Marks only the clicked item as playing, redraws the list, and stops any earlier preview. It
     * then prepares the new player on a worker thread because prepare() blocks.
     */
    private void playAt(int position) {
        for (SearchItem s : items) s.playing = false;
        final SearchItem it = items.get(position);
        it.playing = true;
        ((BaseAdapter) lvResult.getAdapter()).notifyDataSetChanged();
        stopPlayer();
        tvStatus.setText("正在加载试听：" + it.title + " ...");
        new Thread(new Runnable() {
            public void run() {
                try {
                    final MediaPlayer mp = new MediaPlayer();
                    // player is assigned before prepare, so a later stopPlayer or playAt can
                    // replace or clear it. onPrepared compares player with mp to detect that the
                    // preview was abandoned.
                    player = mp;
                    mp.setDataSource(it.url);
                    mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(MediaPlayer mp2) {
                            // 若 stopPlayer 已把 player 换掉或置空，说明此播放器已被弃用，直接释放
                            if (player != mp) {
                                try { mp.release(); } catch (Exception e) {}
                                return;
                            }
                            // getDuration is in milliseconds, so the row can show the exact length
                            // once playback starts.
                            it.durationMs = mp.getDuration();
                            mp.start();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    tvStatus.setText("试听中：" + it.title);
                                    ((BaseAdapter) lvResult.getAdapter()).notifyDataSetChanged();
                                }
                            });
                        }
                    });
                    mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        public boolean onError(MediaPlayer mp2, int what, int extra) {
                            // Releases the failed player, and clears the field if it still holds it,
                            // so a late onPrepared cannot start it. A newer preview plays on.
                            if (player == mp) stopPlayer();
                            else try { mp.release(); } catch (Exception e) {}
                            it.playing = false;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    tvStatus.setText("试听失败");
                                    ((BaseAdapter) lvResult.getAdapter()).notifyDataSetChanged();
                                }
                            });
                            // Returning true marks the error as handled, so MediaPlayer does not
                            // go on to call a completion listener.
                            return true;
                        }
                    });
                    // Blocks until the stream is ready. Failures from setDataSource or prepare are
                    // caught below.
                    mp.prepare();
                } catch (Exception e) {
                    // A failed setup clears the playing flag and shows the failure text on the UI
                    // thread.
                    it.playing = false;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            tvStatus.setText("试听失败");
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * stop() may throw in some player states, so the exception is swallowed and release still
     * runs. Setting the field to null tells a pending onPrepared to discard its player.
     */
    private void stopPlayer() {
        if (player != null) {
            try { player.stop(); } catch (Exception e) {}
            player.release();
            player = null;
        }
    }

    private void downloadSelected() {
        // Rejects the default -1 and any index that is out of range for the current list.
        if (selected < 0 || selected >= items.size()) {
            Toast.makeText(this, "请先点击选择一首歌", Toast.LENGTH_SHORT).show();
            return;
        }
        final SearchItem it = items.get(selected);
        // The name comes from the URL's hash, so the same URL always maps to the same file, e.g. a
        // hash of -123 gives "search_123.mp3".
        final String fileName = "search_" + Math.abs(it.url.hashCode()) + ".mp3";
        final File cacheDir = new File(getExternalFilesDir(null), "search");
        if (!cacheDir.exists()) cacheDir.mkdirs();
        final File cached = new File(cacheDir, fileName);

        // A non-empty file from an earlier download is returned at once without any network
        // access.
        if (cached.exists() && cached.length() > 0) {
            // Makes the file readable by all users, not just this app's owner.
            cached.setReadable(true, false);
            stopPlayer();
            Intent r = new Intent();
            r.putExtra("mp3_path", cached.getAbsolutePath());
            r.putExtra("title", it.title);
            setResult(RESULT_OK, r);
            finish();
            return;
        }

        // Disabled while downloading so a second press cannot start another download into the same
        // file. It is re-enabled on the UI thread whatever the outcome.
        btnUse.setEnabled(false);
        tvStatus.setText("正在下载：" + it.title + " ...");
        new Thread(new Runnable() {
            public void run() {
                File result = null;
                File target = null;
                try {
                    URL url = new URL(it.url);
                    HttpURLConnection c = (HttpURLConnection) url.openConnection();
                    c.setConnectTimeout(10000);
                    c.setReadTimeout(30000);
                    c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 12; Mobile) Chrome/96.0");
                    InputStream is = c.getInputStream();
                    // target is set only once the response stream is open. A failure before this
                    // point deletes nothing, and a failure after it deletes the partly written
                    // file.
                    target = cached;
                    FileOutputStream fos = new FileOutputStream(cached);
                    try {
                        byte[] buf = new byte[16384];
                        int n;
                        while ((n = is.read(buf)) > 0) fos.write(buf, 0, n);
                    } finally { fos.close(); is.close(); }
                    // A zero-byte download is deleted and reported as a failure, which matches the
                    // non-empty check used when reusing a file.
                    if (cached.length() == 0) cached.delete();
                    else {
                        cached.setReadable(true, false);
                        result = cached;
                    }
                } catch (Exception e) {
                    // 仅删除已开始写入的文件
                    if (target != null) target.delete();
                }
                final File r = result;
                runOnUiThread(new Runnable() {
                    public void run() {
                        btnUse.setEnabled(true);
                        if (r != null) {
                            // Stops the preview before returning the file path and title to the
                            // caller.
                            stopPlayer();
                            Intent res = new Intent();
                            res.putExtra("mp3_path", r.getAbsolutePath());
                            res.putExtra("title", it.title);
                            setResult(RESULT_OK, res);
                            finish();
                        } else {
                            tvStatus.setText("下载失败，请重试");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Reads until read() returns 0 or less, then decodes the whole body as UTF-8 for the JSON
     * parser.
     */
    private String readAll(InputStream is) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
        return new String(bo.toByteArray(), "UTF-8");
    }

    /**
     * Releases the preview player so audio does not keep playing after the activity is destroyed.
     */
    protected void onDestroy() {
        super.onDestroy();
        stopPlayer();
    }

    /**
     * Holds title, author and url from a search entry. playing and durationMs are display state
     * set by the preview and duration threads and read by the adapter, where a durationMs of 0
     * means the length is not yet known.
     */
    static class SearchItem {
        String title, author, url;
        boolean playing;
        long durationMs;
    }
}
