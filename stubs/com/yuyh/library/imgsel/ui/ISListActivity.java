/*
 * Replacement for ImageSelector (com.yuyh.library.imgsel), which no registry here serves: the picker
 * screen. It lists the pictures in the device's Pictures and DCIM folders; a tap picks one (single
 * select answers at once), the button answers with the picked paths in the extra "result". It takes
 * no photos and crops none.
 */
package com.yuyh.library.imgsel.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.yuyh.library.imgsel.ISNav;
import com.yuyh.library.imgsel.config.ISListConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ISListActivity extends Activity {
    public static final String EXTRA_CONFIG = "config";
    public static final String EXTRA_RESULT = "result";

    private static final ArrayList<String> remembered = new ArrayList<>();

    private ISListConfig config;
    private final ArrayList<String> picked = new ArrayList<>();
    private Button confirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = (ISListConfig) getIntent().getSerializableExtra(EXTRA_CONFIG);
        if (config == null) {
            config = new ISListConfig.Builder().build();
        }
        final List<String> paths = findPictures();
        if (config.rememberSelected) {
            for (String path : remembered) {
                if (paths.contains(path)) {
                    picked.add(path);
                }
            }
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(config.title + " · " + config.allImagesText);
        title.setTextColor(config.titleColor);
        title.setBackgroundColor(config.titleBgColor);
        title.setPadding(32, 32, 32, 32);
        root.addView(title);

        final ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, 0, paths) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout row = new LinearLayout(getContext());
                ImageView image = new ImageView(getContext());
                row.addView(image, new LinearLayout.LayoutParams(160, 160));
                if (ISNav.getInstance().getImageLoader() != null) {
                    ISNav.getInstance().getImageLoader().displayImage(getContext(), paths.get(position), image);
                }
                TextView name = new TextView(getContext());
                name.setText((picked.contains(paths.get(position)) ? "✔ " : "") + new File(paths.get(position)).getName());
                row.addView(name);
                return row;
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            String path = paths.get(position);
            if (!config.multiSelect) {
                picked.clear();
                picked.add(path);
                answer();
                return;
            }
            if (picked.contains(path)) {
                picked.remove(path);
            } else if (picked.size() < config.maxNum) {
                picked.add(path);
            }
            showCount();
            ((ArrayAdapter<?>) list.getAdapter()).notifyDataSetChanged();
        });
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        confirm = new Button(this);
        confirm.setTextColor(config.btnTextColor);
        confirm.setBackgroundColor(config.titleBgColor);
        confirm.setOnClickListener(view -> answer());
        showCount();
        root.addView(confirm);
        setContentView(root);
    }

    private void showCount() {
        confirm.setText(config.btnText + (config.multiSelect ? " (" + picked.size() + "/" + config.maxNum + ")" : ""));
    }

    private void answer() {
        remembered.clear();
        remembered.addAll(picked);
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULT, new ArrayList<>(picked)));
        finish();
    }

    /**
     * Walks only the public Pictures and DCIM folders, in the order listFiles gives, where
     * ImageSelector queries the MediaStore for all images, newest first, and shows them in a grid.
     */
    private static List<String> findPictures() {
        List<String> paths = new ArrayList<>();
        for (String folder : new String[]{Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM}) {
            collect(Environment.getExternalStoragePublicDirectory(folder), paths);
        }
        return paths;
    }

    private static void collect(File dir, List<String> paths) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isDirectory()) {
                collect(file, paths);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                paths.add(file.getAbsolutePath());
            }
        }
    }
}
