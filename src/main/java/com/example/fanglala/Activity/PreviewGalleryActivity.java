/*
 * Shows a swipeable full-screen gallery of images whose paths arrive as one comma-separated "data"
 * extra. onCreate splits that string, copies the paths into pathList and rebuilds the shared
 * ConstUtils.galleryPaths from them. It then reads the start page "pos" and page count "size".
 * loadPages builds one inflated page per image and hands the pages to InvoiceHelperPagerAdapter.
 * The "type" extra chooses how each image loads: "detail" passes the path string to Glide as
 * given, and any other value loads it as a local File. The activity finishes itself in onStop, so
 * it does not stay alive once left.
 */
package com.example.fanglala.Activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.fanglala.Adapter.EntityAdapter.InvoiceHelperPagerAdapter;
import com.example.fanglala.R;
import com.example.fanglala.Utils.ConstUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PreviewGalleryActivity extends AppCompatActivity {
    private List<String> pathList;
    private String [] imagePaths;
    private String type;

    private List<View> pageViews = new ArrayList<>();
    private ViewPager viewPager;
    private InvoiceHelperPagerAdapter pagerAdapter;
    private int position;
    private int imageCount;
    private RelativeLayout backButton;



    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_preview_gallery_activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        getSupportActionBar().hide();


        Intent intent =getIntent();
        String data =intent.getStringExtra("data");
        // The "data" extra must be present, or split throws on null. Java's split drops trailing
        // empty strings, so "a.jpg,b.jpg," gives two paths.
        imagePaths = data.split(",");
        type = intent.getStringExtra("type");
        pathList = new ArrayList<>();


        for(int i=0;i<imagePaths.length;i++){
            pathList.add(imagePaths[i]);
        }

        // Every path is followed by a comma, so paths a and b become "a,b,".
        ConstUtils.galleryPaths = "";
        for(int i = 0;i<pathList.size();i++){
            ConstUtils.galleryPaths+=pathList.get(i);
            ConstUtils.galleryPaths+=",";
        }

        position =intent.getIntExtra("pos",0);
        // loadPages indexes imagePaths up to "size", so size must not exceed the number of split
        // paths, or the loop throws ArrayIndexOutOfBoundsException. Without the extra it is 0 and
        // no pages are built.
        imageCount = intent.getIntExtra("size",0);

        initViews();
        loadPages();

    }

    /**
     * Leaving the screen, for example by pressing Home or opening another activity, sets
     * RESULT_CANCELED and finishes it, so coming back never resumes this gallery.
     */
    protected void onStop() {
        super.onStop();
        new Intent();
        setResult(RESULT_CANCELED);
        finish();
    }



    private void initViews(){
        viewPager = (ViewPager)findViewById(R.id.image_show_view_pager);
        backButton = findViewById(R.id.preview_gallery_back);

    }

    private void loadPages(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();

            }
        });
        LayoutInflater li = LayoutInflater.from(this);

        for(int i = 0; i < imageCount; i++){
            File file = null;
            View page = li.inflate(R.layout.edit_pager, null);
            ImageView imageView = (ImageView) page.findViewById(R.id.edit_image_view);

            // local files unless showing remote detail images
            if(!type.equals("detail")){
                // A path equal to the text "null" leaves file null rather than creating a File
                // with that name.
                if(!imagePaths[i].equals("null")){
                    file = new File(imagePaths[i]);
                }

                // DiskCacheStrategy.NONE keeps these images out of Glide's disk cache, so each
                // page loads again from its source.
                RequestOptions options = new RequestOptions()
                        .placeholder(R.drawable.try_header)
                        .error(R.mipmap.img_load_error)
                        .diskCacheStrategy(DiskCacheStrategy.NONE);
                Glide.with(this).load(file).apply(options).into(imageView);
            }else{
                RequestOptions options = new RequestOptions()
                        .placeholder(R.drawable.try_header)
                        .error(R.mipmap.img_load_error)
                        .diskCacheStrategy(DiskCacheStrategy.NONE);
                Glide.with(this).load(imagePaths[i]).apply(options).into(imageView);
            }

            pageViews.add(page);


        }

        pagerAdapter = new InvoiceHelperPagerAdapter(pageViews);
        viewPager.setAdapter(pagerAdapter);
        // The start page is set only after the adapter is attached; pos defaults to 0.
        viewPager.setCurrentItem(position);

    }
}
