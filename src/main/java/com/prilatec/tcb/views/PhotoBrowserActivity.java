/*
 * Full-screen image viewer that pages through a comma-separated list of image URLs passed in the
 * launching Intent and can delete the shown image on the server. onCreate reads the extras through
 * initView and builds a ViewPager whose adapter loads each page with a Volley ImageLoader backed
 * by an in-memory LRU bitmap cache. The page listener keeps currentPosition in step with the
 * visible page, and the delete button passes that index to delete, which posts a JSON command on
 * the app-wide request queue. On success the same index is removed from both imUrlList and urls so
 * the two stay aligned. The adapter is then refreshed and the pager moves to a neighbouring page,
 * or the screen closes when no images remain.
 */
package com.prilatec.tcb.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.app.BaseActivity;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 放大显示图片界面
 */
public class PhotoBrowserActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = PhotoBrowserActivity.class.getSimpleName();

    private Activity act;

    private ImageView back, delete, showMenu;

    private TextView title, photoPosition;

    private LinearLayout menu;

    private ViewPager pager;

    /**
     * Feeds the adapter. urls holds the same entries in the same order and is where delete reads
     * the image id, so both must shrink together on every delete.
     */
    private List<String> imUrlList = new ArrayList<String>();

    private String[] urls;

    private String billId;

    private int BigUrlPostion, currentPosition;

    private MyPagerAdapter adapter;

    private  String url;

    private RequestQueue mQueue;

    /**
     * Chooses which server command delete sends: container image when true, dispatch order image
     * otherwise.
     */
    private boolean entryNumFlag;

    private ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_browser);
        act = this;
        initView();
        back.setOnClickListener(this);
        showMenu.setOnClickListener(this);
        delete.setOnClickListener(this);
        pager.setOnPageChangeListener(new MyOnPageChangeListener());
        // Result code 4 stays in effect unless the user leaves through onBackPressed, which
        // replaces it with 5.
        setResult(4);
    }

    private void initView() {
        title = (TextView) findViewById(R.id.tv_title);
        back = (ImageView) findViewById(R.id.iv_lefttop);
        pager = (ViewPager) findViewById(R.id.iv_showdriverphoto);
        delete = (ImageView) findViewById(R.id.btn_delete);
        showMenu = (ImageView) findViewById(R.id.show_menu);
        photoPosition = (TextView) findViewById(R.id.position);
        menu = (LinearLayout) findViewById(R.id.menu);
        title.setText("图片详情");
        // BigUrlPostion is the page opened first. currentPosition then follows the selected page
        // through onPageSelected and is the index that delete uses.
        currentPosition = BigUrlPostion = getIntent().getIntExtra("BigUrlPostion", 0);
        // IMAGEURL must be present because it is split below; for example "a,b,c" gives three
        // pages.
        url = getIntent().getStringExtra("IMAGEURL");
        billId = getIntent().getStringExtra("BILLID");
        entryNumFlag = getIntent().getBooleanExtra("entryNumFlag", false);
        int type = getIntent().getIntExtra("TYPE", 0);
        Log.e("teszj", "url pb " + url);
        // TYPE 0 hides the toggle that opens the delete menu; any other value shows it.
        if (type == 0) {
            showMenu.setVisibility(View.GONE);
        } else {
            showMenu.setVisibility(View.VISIBLE);
        }
        urls = url.split(",");
        imUrlList.addAll(Arrays.asList(urls));
        // The label starts empty. The page listener is attached in onCreate only after
        // setCurrentItem below runs, so the label first fills on the next page change or delete.
        photoPosition.setText("");
        // A separate queue used only for image loading, started here and stopped in onDestroy.
        // Delete requests go to the app-wide queue instead.
        mQueue = Volley.newRequestQueue(getApplicationContext());

        imageLoader = new ImageLoader(mQueue, new BitmapCache());
        mQueue.start();
        adapter = new MyPagerAdapter();
        pager.setAdapter(adapter);
        pager.setCurrentItem(BigUrlPostion);
    }

    protected void delete(final int p) {
        mProgressBar.show();
        // The image id is the URL with the fixed server prefix removed. billId is sent as dispCode
        // alongside it.
        String imageId = urls[p].replace("http://app.file.photos.example/ul", "");
        String cmd = entryNumFlag ? "DeleteContainerImage" : "DeleteDispatchOrderImage";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmd", cmd);
            JSONObject data = new JSONObject();
            data.put("dispCode", billId);
            data.put("imageId", imageId);
            jsonObject.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonRequest = NetworkUtils.newJsonRequest(jsonObject.toString(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String ret = response.get("ret").toString();
                    String msg = (String) response.get("msg");
                    String respStr = response.toString();
                    // Any ret other than "0" counts as failure, so both lists are left untouched
                    // and the user may retry.
                    if(!"0".equals(ret)) {
                        CommonUtils.show(act, "图片删除失败，请重试！");
                        if(mProgressBar.isShowing()){
                            mProgressBar.dismiss();
                        }
                    }else{
                        if("0".equals(ret)){
                            CommonUtils.show(act, "图片删除成功！");
                            imUrlList.remove(p);
                            int index = p;
                            String[] arr = urls;
                            // Builds urls without index p. With 3 entries and p=1, len is 2; the
                            // first copy takes arr[0], and the second copies arr[2] into
                            // result[1].
                            int len = arr.length - 1;
                            String[] result = new String[len];
                            System.arraycopy(arr, 0, result, 0, index);
                            System.arraycopy(arr, index + 1, result, index, len - index);
                            urls = null;
                            urls = result.clone();
                            // Deleting the last image closes the screen through onBackPressed, so
                            // the caller receives result 5.
                            if(imUrlList.size()==0){
                                    onBackPressed();
                                    return;
                            }
                            // Sets mChildCount so getItemPosition forces the pager to rebuild its
                            // pages from the shortened list.
                            adapter.notifyDataSetChanged();

                            // With 3 images, deleting p=2 leaves size 2, which equals p, so the
                            // pager moves to page 1 and shows "2 / 2". Deleting p=0 stays on index
                            // 0, which now holds the former second image, and shows "1 / 2".
                            if (p == imUrlList.size()) {
                                pager.setCurrentItem(p - 1);
                                photoPosition.setText(imUrlList.size() + " / " + imUrlList.size());
                            } else {
                                pager.setCurrentItem(p);
                                photoPosition.setText(p + 1 + " / " + imUrlList.size());
                            }

                            if(mProgressBar.isShowing()){
                                mProgressBar.dismiss();
                            }
                        }
                    }
                } catch (JSONException e) {
                    CommonUtils.show(act, "图片删除失败，请重试！");
                    if(mProgressBar.isShowing()){
                        mProgressBar.dismiss();
                    }
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(mProgressBar.isShowing()){
                    mProgressBar.dismiss();
                }
                CommonUtils.show(act, "网络异常！");
            }
        });
        // 10-second timeout, one retry, default backoff multiplier. The tag groups these requests
        // under TAG on the shared queue.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonRequest.setTag(TAG);
        App.gRequestQueue.add(jsonRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the image queue started in initView.
        mQueue.stop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_lefttop:
                onBackPressed();
                break;
            case R.id.show_menu:
                // Toggles the delete menu and flips the arrow; the background is translucent only
                // while the menu is open.
                if (menu.getVisibility() == View.VISIBLE) {
                    menu.setVisibility(View.GONE);
                    showMenu.setImageResource(R.drawable.ic_keyboard_arrow_down_white_36dp);
                    showMenu.setBackgroundColor(Color.parseColor("#00000000"));
                } else {
                    menu.setVisibility(View.VISIBLE);
                    showMenu.setImageResource(R.drawable.ic_keyboard_arrow_up_white_36dp);
                    showMenu.setBackgroundColor(Color.parseColor("#33000000"));
                }
                break;
            case R.id.btn_delete:
                // Uses the index of the page visible at click time. The menu closes immediately
                // without waiting for the server response.
                delete(currentPosition);
                menu.setVisibility(View.GONE);
                showMenu.setImageResource(R.drawable.ic_keyboard_arrow_down_white_36dp);
                showMenu.setBackgroundColor(Color.parseColor("#00000000"));
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        // Replaces the result code 4 set in onCreate with 5 and an empty Intent.
        setResult(5, i);
        super.onBackPressed();

    }

    // 改变页面时的监听器
    private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            // The label is 1-based: page index 0 of 3 reads "1 / 3".
            photoPosition.setText(arg0 + 1 + " / " + imUrlList.size());
            currentPosition = arg0;
        }
    }

    private class MyPagerAdapter extends PagerAdapter {
        /**
         * Number of pending POSITION_NONE answers, set to the page count on each
         * notifyDataSetChanged.
         */
        private int mChildCount = 0;

        @Override
        public int getCount() {
            return imUrlList.size();
        }

        @Override
        public void notifyDataSetChanged() {
            mChildCount = getCount();
            super.notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            // Force pages to be recreated after a data change
            if (mChildCount > 0) {
                // Each call after a refresh uses up one count. With 2 pages, the next two calls
                // return POSITION_NONE, after which the default answer applies again.
                mChildCount--;
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is a new ImageView filled asynchronously. The same drawable is shown while
            // loading and on error.
            ImageView img = new ImageView(getApplication());
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(img, R.drawable.xuxian_shape, R.drawable.xuxian_shape);
            imageLoader.get(imUrlList.get(position), listener);
            container.addView(img);
            return img;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are the ImageViews themselves, which is why isViewFromObject compares by
            // identity.
            container.removeView((ImageView) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "a";
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    public class BitmapCache implements ImageLoader.ImageCache {

        /**
         * The limit is 8,388,608 bytes, and each bitmap counts as row bytes times height. A
         * 1000x1000 ARGB_8888 bitmap is 4,000,000 bytes, so two fit and a third evicts the least
         * recently used.
         */
        private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }
        };


        @Override
        public Bitmap getBitmap(String url) {
            // Keyed by the request key ImageLoader supplies. A miss returns null, which makes
            // ImageLoader fetch from the network and then call putBitmap.
            return cache.get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            cache.put(url, bitmap);
        }

    }

}
