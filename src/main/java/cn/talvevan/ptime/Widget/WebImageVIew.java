/*
 * onCreate reads the URL list and start index from the intent and builds the display options. It
 * then wires a ViewPager to the inner adapter and keeps the "current/total" label in step through
 * a page-change listener. The adapter creates a fresh ImageView per page, loads it through
 * ImageLoader and removes it when the pager drops the page.
 */
package cn.talvevan.ptime.Widget;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

/**
 * Full-screen viewer of the images a web app page hands over (TimepickerJsBridge, message
 * "ImageBox"): extra "results" is the list of image URLs, "index" the one shown first. Swipe to
 * page through them, tap to close.
 */
public class WebImageVIew extends BaseActivity {

    private ArrayList<String> imageUrls;
    private TextView textViewIndex;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_web_image_view);

        // The extra must be a serialized ArrayList of strings; a missing extra becomes an empty
        // list, so getCount and showIndex work with a count of 0.
        imageUrls = (ArrayList<String>) getIntent().getSerializableExtra("results");
        if (imageUrls == null) {
            imageUrls = new ArrayList<String>();
        }
        int currentIndex = getIntent().getIntExtra("index", 0);

        // Memory caching is off, and RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4,
        // which keeps large full-screen bitmaps cheaper; the disk cache still avoids downloading
        // an image again.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading360)
                .showImageForEmptyUri(R.drawable.broken360)
                .showImageOnFail(R.drawable.broken360)
                .cacheInMemory(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        textViewIndex = (TextView) findViewById(R.id.web_image_index);
        ViewPager viewPager = (ViewPager) findViewById(R.id.web_image_pager);
        viewPager.setAdapter(new ImagePagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        // An index outside 0..size-1 is ignored and the pager stays on page 0; for example, index
        // 5 with three URLs shows "1/3".
        if (currentIndex >= 0 && currentIndex < imageUrls.size()) {
            viewPager.setCurrentItem(currentIndex);
        }
        // Called directly because no page-selected event fires for the starting page when the
        // index is 0 or the list is empty.
        showIndex(viewPager.getCurrentItem());
    }

    // 显示 当前/总数
    private void showIndex(int position) {
        // An empty list blanks the label; otherwise position is zero-based, so position 2 of 5
        // reads "3/5".
        if (imageUrls.size() == 0) {
            textViewIndex.setText("");
        } else {
            textViewIndex.setText((position + 1) + "/" + imageUrls.size());
        }
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page gets a new view, and that view is returned as the page key; that is why
            // isViewFromObject compares identity and destroyItem removes the same view.
            ImageView imageView = new ImageView(WebImageVIew.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            imageLoader.displayImage(imageUrls.get(position), imageView, options);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
