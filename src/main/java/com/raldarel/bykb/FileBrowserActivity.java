/*
 * Lets the user browse directories, starting from an init directory passed in the intent or a
 * default storage root, and pick one file whose absolute path is returned as the activity result.
 * Each loadDir call lists the current directory on a worker thread into the shared entries list,
 * which the list adapter renders and the click handlers read. Synthetic rows for going up and for
 * an optional jump directory are put before the real entries. Going up past the default root, or
 * from any directory outside it, closes the activity instead.
 */
package com.raldarel.bykb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class FileBrowserActivity extends Activity {

    /**
     * Result extra: the absolute path of the chosen file, set only with RESULT_OK.
     */
    public static final String EXTRA_PATH = "file_path";
    public static final String EXTRA_INIT_DIR = "init_dir";
    private static final String DEFAULT_ROOT = "/storage/emulated/0";
    /**
     * Sentinel values stored in an entry's name slot to mark the synthetic up and jump rows apart
     * from real files.
     */
    private static final String ENTRY_UP = "__up__";
    private static final String ENTRY_JUMP = "__jump__";

    private TextView tvPath;
    private ListView lvFiles;
    private TextView tvEmpty;
    private Button btnReplace;
    private TextView btnBack;
    private TextView btnClose;

    private File rootDir;
    private File currentDir;
    private File selectedFile;

    /**
     * Both must be set by the intent for the jump row to appear; a jump path without a name adds
     * no row.
     */
    private File jumpDir;
    private String jumpName;

    public static final String EXTRA_JUMP_PATH = "jump_path";
    public static final String EXTRA_JUMP_NAME = "jump_name";

    /**
     * Each entry is a name and a flag, where a flag of "1" marks a directory; this is the data the
     * adapter draws and the click handler reads by position.
     */
    private final ArrayList<String[]> entries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qq_file_browser);

        String initDir = getIntent().getStringExtra(EXTRA_INIT_DIR);
        // An absent or empty extra falls back to the default root.
        rootDir = new File(initDir != null && initDir.length() > 0 ? initDir : DEFAULT_ROOT);

        jumpName = getIntent().getStringExtra(EXTRA_JUMP_NAME);
        String jumpPath = getIntent().getStringExtra(EXTRA_JUMP_PATH);
        if (jumpPath != null && jumpPath.length() > 0) {
            jumpDir = new File(jumpPath);
        }

        tvPath = findViewById(R.id.tv_path);
        lvFiles = findViewById(R.id.lv_files);
        tvEmpty = findViewById(R.id.tv_empty);
        btnReplace = findViewById(R.id.btn_replace);
        btnBack = findViewById(R.id.btn_back);
        btnClose = findViewById(R.id.btn_close);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goUp();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        lvFiles.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() { return entries.size(); }
            @Override
            public Object getItem(int pos) { return entries.get(pos); }
            @Override
            public long getItemId(int pos) { return pos; }

            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_qq_file, null);
                }
                TextView tvIcon = convertView.findViewById(R.id.tv_icon);
                TextView tvName = convertView.findViewById(R.id.tv_name);
                TextView tvCheck = convertView.findViewById(R.id.tv_check);

                // Rows are classified by the name slot, so sentinel rows take their label from
                // constants or jumpName rather than from entry[0].
                String[] entry = entries.get(pos);
                boolean isUp = ENTRY_UP.equals(entry[0]);
                boolean isJump = ENTRY_JUMP.equals(entry[0]);

                if (isUp) {
                    tvIcon.setText("📁");
                    tvName.setText("返回上一级");
                    tvName.setTextColor(0xFF2E7D32);
                    tvCheck.setVisibility(View.GONE);
                } else if (isJump) {
                    tvIcon.setText("📁");
                    tvName.setText(jumpName);
                    tvName.setTextColor(0xFFE65100);
                    tvCheck.setVisibility(View.GONE);
                } else {
                    boolean isDir = "1".equals(entry[1]);
                    tvIcon.setText(isDir ? "📁" : "🎵");
                    tvName.setText(entry[0]);
                    tvName.setTextColor(isDir ? 0xFF2E7D32 : 0xFF374151);
                    // The check mark shows only for a file row the list reports as checked.
                    tvCheck.setVisibility(!isDir && lvFiles.isItemChecked(pos) ? View.VISIBLE : View.GONE);
                }
                return convertView;
            }
        });

        lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String[] entry = entries.get(position);
                if (ENTRY_UP.equals(entry[0])) {
                    goUp();
                } else if (ENTRY_JUMP.equals(entry[0])) {
                    currentDir = jumpDir;
                    loadDir();
                } else if ("1".equals(entry[1])) {
                    currentDir = new File(currentDir, entry[0]);
                    loadDir();
                } else {
                    // A file row only records the selection; the result is returned later by the
                    // replace button.
                    selectedFile = new File(currentDir, entry[0]);
                    lvFiles.setItemChecked(position, true);
                    ((BaseAdapter) lvFiles.getAdapter()).notifyDataSetChanged();
                }
            }
        });

        btnReplace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedFile is cleared on every directory load, so a choice never carries over
                // from another directory.
                if (selectedFile == null) {
                    Toast.makeText(FileBrowserActivity.this, "请先点击选择一个文件", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent result = new Intent();
                result.putExtra(EXTRA_PATH, selectedFile.getAbsolutePath());
                setResult(RESULT_OK, result);
                finish();
            }
        });

        currentDir = rootDir;
        loadDir();
    }

    /**
     * Resets the path label, the selection and the checked rows before listing, so stale choices
     * vanish even while the listing is still running.
     */
    private void loadDir() {
        tvPath.setText(currentDir.getAbsolutePath());
        selectedFile = null;
        lvFiles.clearChoices();
        tvEmpty.setVisibility(View.GONE);
        lvFiles.setVisibility(View.VISIBLE);

        // The directory is listed on a worker thread, and the results are applied on the UI
        // thread, unless another directory has been opened since.
        final File dir = currentDir;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<String[]> list = FileUtils.listDirEntries(dir);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Compares object identity: each navigation assigns a new File (or
                        // jumpDir) to currentDir, so a slower listing of an earlier directory is
                        // discarded.
                        if (dir != currentDir) return;
                        entries.clear();
                        if (list != null) entries.addAll(list);

                        // Inserting jump at index 0 first and up at index 0 second leaves up as
                        // the top row with jump below it.
                        if (jumpDir != null && jumpName != null) {
                            entries.add(0, new String[]{ENTRY_JUMP, "1"});
                        }
                        if (canGoUp()) {
                            entries.add(0, new String[]{ENTRY_UP, "1"});
                        }

                        // The empty view appears only when the listing gave nothing and neither
                        // synthetic row was added.
                        if (entries.size() == 0) {
                            lvFiles.setVisibility(View.GONE);
                            tvEmpty.setVisibility(View.VISIBLE);
                        } else {
                            lvFiles.setVisibility(View.VISIBLE);
                            tvEmpty.setVisibility(View.GONE);
                        }
                        ((BaseAdapter) lvFiles.getAdapter()).notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /**
     * Up is allowed only strictly below the default root. For example, /storage/emulated/0/Music
     * can go up to /storage/emulated/0, but from there, or from any path outside that root, it
     * cannot.
     */
    private boolean canGoUp() {
        if (currentDir == null) return false;
        String path = currentDir.getAbsolutePath();
        if (!path.startsWith(DEFAULT_ROOT)) return false;
        if (path.equals(DEFAULT_ROOT)) return false;
        return currentDir.getParentFile() != null;
    }

    /**
     * Shared by the back button, the up row and the system back key, so at the top level each of
     * them closes the activity without a result.
     */
    private void goUp() {
        if (canGoUp()) {
            currentDir = currentDir.getParentFile();
            loadDir();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        goUp();
    }
}
