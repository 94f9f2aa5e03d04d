/*
 * Lists the screenshots saved in the capture folder as a two-column grid, newest first, with
 * thumbnails loaded by Glide. loadScreenshots fills screenshotFiles, which GridAdapter reads
 * directly and whose indices the click handler passes on. A tap opens MyShareActivity with the
 * file path under request code 545 and records the position, so a RESULT_OK return removes that
 * one entry. Banner and interstitial ads are shown only when AdConsentChecker allows them, and the
 * interstitial also depends on counters kept as static fields on SplashActivity.
 */
package com.telbetor.screenshottaker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.telbetor.screenshottaker.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import app.common.util.AdConsentChecker;

public class MyCreationsActivity extends AppCompatActivity {

    private GridView gridView;
    /**
     * Grid positions index straight into this list, so it must only change together with
     * notifyDataSetChanged.
     */
    ArrayList<File> screenshotFiles = new ArrayList<>();
    private GridAdapter adapter;
    /**
     * -1 means no tap is awaiting a result from MyShareActivity.
     */
    public int selectedPosition = -1;

    /**
     * Shows the shared interstitial only when one exists and either the timer has finished or no
     * ad has closed yet (adCount 0). The close listener is attached after show.
     */
    private void showInterstitialAd() {
        if (SplashActivity.interstitialAd != null
                && (SplashActivity.adTimerFinished || SplashActivity.adCount == 0)) {
            System.out.println("qqqqqqqqqqqqq    333333333     ");
            SplashActivity.interstitialAd.show();
            SplashActivity.interstitialAd.setAdListener(new InterstitialAdCallback());
        }
    }

    /**
     * The onAdClosed override increments adCount and starts adTimer, so after the first ad the gate
     * in showInterstitialAd depends on adTimerFinished.
     */
    class InterstitialAdCallback extends AdListener {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
            SplashActivity.adCount++;
            SplashActivity.adTimer.start();
            System.out.println("qqqqqqqqqqqqq    timer start...");
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
        }
    }

    /**
     * Clearing first means a reload replaces the list rather than appending duplicates. The folder
     * path must match MainActivity.createScreenshotFolder.
     */
    private void loadScreenshots() {
        screenshotFiles.clear();

        StringBuilder stringBuilder = new StringBuilder();
        AdConsentChecker.appendBaseDirectory(stringBuilder);
        stringBuilder.append(File.separator);
        stringBuilder.append("Screenshot Capture");
        File folder = new File(stringBuilder.toString());
        if (!folder.exists()) {
            folder.mkdirs();
        }

        File[] files = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The suffix check is case-sensitive, so "shot.JPG" is not listed.
                return name.endsWith(".jpg") || name.endsWith(".png");
            }
        });

        // listFiles returns null when the path is not a readable directory; in that case, and when
        // the folder is empty, the grid is hidden and a toast shown.
        if (files == null || files.length == 0) {
            gridView.setVisibility(View.INVISIBLE);
            Toast.makeText(getApplicationContext(), "No Screenshots Available", Toast.LENGTH_SHORT).show();
        } else {
            sortByDateDesc(files);
            gridView.setVisibility(View.VISIBLE);
            Collections.addAll(screenshotFiles, files);
        }

        // On the first call from onCreate the adapter does not exist yet, and setAdapter then
        // picks up the filled list.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sorts in place, latest modification first: files modified at 200 and 100 come out as 200
     * then 100, and equal times keep no guaranteed order.
     */
    public void sortByDateDesc(File[] files) {
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File o1, File o2) {
                if (o1.lastModified() > o2.lastModified()) {
                    return -1;
                } else if (o1.lastModified() < o2.lastModified()) {
                    return +1;
                } else {
                    return 0;
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 545 is the code used for item clicks. Only the list entry at selectedPosition is
        // removed, and the index is then reset to -1. A recreated activity has no position (-1)
        // and has already listed the folder without the deleted file.
        if (requestCode == 545 && resultCode == RESULT_OK && selectedPosition != -1) {
            screenshotFiles.remove(selectedPosition);
            selectedPosition = -1;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_my_creations);

        gridView = findViewById(R.id.gif_gridview);
        loadScreenshots();

        adapter = new GridAdapter();
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getApplicationContext(), MyShareActivity.class);
                intent.putExtra("share_path", screenshotFiles.get(position).getAbsolutePath());
                intent.putExtra("isFrom", true);
                startActivityForResult(intent, 545);
                // Set right after launching; the result arrives later, so the position is in place
                // when onActivityResult reads it.
                selectedPosition = position;
            }
        });

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        // The interstitial is tried only inside the consent branch, together with the banner.
        if (!AdConsentChecker.shouldShowAds(this)) {
            mAdView.setVisibility(View.GONE);
        } else {
            mAdView.loadAd(adRequest);
            mAdView.setVisibility(View.VISIBLE);
            showInterstitialAd();
        }
    }

    /**
     * Reads screenshotFiles directly; getItem and getItemId return placeholders because the click
     * handler uses the position alone.
     */
    public class GridAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        GridAdapter() {
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return screenshotFiles.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // A new row is inflated on every call, and convertView is not reused.
            View row = inflater.inflate(R.layout.gridview_with_dailogbox, null);
            ImageView imageView = row.findViewById(R.id.imageView1_gif);
            RelativeLayout layout = row.findViewById(R.id.rootlayout);
            System.out.println("bcvfvvrv   " + layout);

            // Each cell is half the screen width minus 10 px, with height 1.6666666 times that.
            // With a width of 1080, half is 540, the cell is 530 wide and 883 high after
            // truncation.
            int width = metrics.widthPixels;
            float halfWidth = width / 2f;
            float cellWidth = halfWidth - 10f;
            float cellHeight = 1.6666666f * cellWidth;
            int itemWidth = (int) cellWidth;
            int itemHeight = (int) cellHeight;

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(itemWidth, itemHeight);
            layout.setLayoutParams(params);

            // loadScreenshots keeps only .jpg and .png files, so every cell gets its thumbnail.
            Glide.with(MyCreationsActivity.this)
                    .load(screenshotFiles.get(position).getAbsolutePath())
                    .into(imageView);
            return row;
        }
    }
}
