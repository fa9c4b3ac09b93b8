/*
 * Full-screen picture viewer. onCreate reads a list of JSON strings from the intent and gives a
 * ViewPager an adapter that builds one ImageView per page, loading that item's "url" through
 * Universal Image Loader. The pager creates and removes these views as the user scrolls. An
 * indicator, filled from photo_pager_indicator with the 1-based position and the total, follows
 * the selected page.
 */
package com.syneRio.core.PictureGalley;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.syneRio.core.R;

import java.util.ArrayList;

/**
 * Pages through the pictures of the "image_infos" extra (JSON maps whose "url" is the picture),
 * starting at "image_index"; a tap on a picture closes it.
 */
public class ImagePagerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);
        // getCount reads infos.size(), so the activity expects this extra to be set.
        final ArrayList<String> infos = (ArrayList<String>) getIntent().getSerializableExtra("image_infos");
        final TextView indicator = findViewById(R.id.image_pager_indicator);
        ViewPager pager = findViewById(R.id.image_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return infos.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is the ImageView itself, which instantiateItem returns.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(ImagePagerActivity.this);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setOnClickListener(v -> finish());
                // The item's JSON is parsed each time its page is built; an item without "url"
                // passes null to displayImage.
                ImageLoader.getInstance().displayImage(JSONObject.parseObject(infos.get(position)).getString("url"), imageView);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indicator.setText(getString(R.string.photo_pager_indicator, position + 1, infos.size()));
            }
        });
        int index = getIntent().getIntExtra("image_index", 0);
        pager.setCurrentItem(index);
        // onPageSelected does not fire when the pager is already at index, for example index 0 on
        // first show, so the indicator is set here as well.
        indicator.setText(getString(R.string.photo_pager_indicator, index + 1, infos.size()));
    }
}
