/*
 * Shows a grid of photos attached to a dispatch order, or to a container when entryNumFlag is set,
 * and lets the user add photos from a picker or delete checked ones. Picked files are uploaded one
 * at a time on a background thread. Each file is base64-encoded and posted synchronously, and the
 * returned image id is then saved against dispCode from the main-thread handler, which refetches
 * the photo list and rebuilds the adapter's URL arrays. Deletion runs a second thread that sends
 * one request per URL in the shared App.checkPhotoList and reloads once that list is empty.
 * Network results come back to the handler as messages; the handler owns the progress dialog and
 * the toasts, and background threads are stopped by interrupting them.
 */
package com.prilatec.tcb.views;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.prilatec.tcb.R;
import com.prilatec.tcb.adapter.PhotoWallAdapter;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.app.BaseActivity;
import com.prilatec.tcb.bean.BillDetailsBean;
import com.prilatec.tcb.bean.GetContainerPicModel;
import com.prilatec.tcb.database.DBManager;
import com.prilatec.tcb.database.OfflineCaching;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.NetUtils;
import com.prilatec.tcb.utils.NetworkUtils;
import com.prilatec.tcb.utils.StringUtils;
import com.prilatec.tcb.utils.SysUtils;
import com.prilatec.tcb.utils.UploadPhotoUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.iwf.photopicker.permissions.PermissionSettingActivity;
import me.iwf.photopicker.permissions.PermissionsChecker;
import me.iwf.photopicker.utils.PhotoPickerIntent;

import okhttp3.Call;
import okhttp3.Callback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the click listener for the header's left and right buttons, registered in onCreate.
 */
public class PhotoWallActivity extends BaseActivity implements View.OnClickListener {

    private GridView mPhotoWall;
    private PhotoWallAdapter mAdapter;
    /**
     * Request code for the photo picker, matched in onActivityResult to start a batch upload.
     */
    private static final int REQUEST_IMAGE = 2;
    /**
     * The constants from here down are message codes for hander; each one picks a case in
     * handleMessage.
     */
    private static final int NOTGETDATA = 1;
    private static final int NOINTERNET = 4;
    private static final int NOGETDATA = 5;
    private static final int SUCCESS = 0;
    private static final int SUBPHOTOSUCCESS = 11;
    private static final int SUBPHOTOFILE = 12;
    private static final int SUBPHOTONOTMORE = 17;
    private static final int SUBPHOTO = 13;
    /**
     * Thumbnail size and spacing in pixels, read from dimens in onCreate and used by the layout
     * listener in onResume to fit the grid columns.
     */
    private int mImageThumbSize;
    private int mImageThumbSpacing;
    private ImageView iv_lefttop;//头部的左按钮
    private TextView tv_righttop;//头部的右按钮
    private TextView tv_titletext;//头部的标题
    /**
     * Editing, meaning both adding and deleting, is allowed only when onlyRead is false and
     * isConfirm is true.
     */
    private boolean onlyRead = false;
    private boolean isConfirm = true;
    /**
     * When true, every request uses the container variant of its command and parses container
     * results instead of order details.
     */
    private boolean entryNumFlag = false;
    private String imagerUrl = "";
    private String photoInfo = "";
    /**
     * Items of the last order-detail response; only the first item's picture lists feed the grid.
     */
    private List<BillDetailsBean.BillDetail> billDetails = new ArrayList<>();
    /**
     * Relative picture paths, kept index-aligned: small entry i is the thumbnail of big entry i.
     */
    private List<String> pictureSmallUrlList;
    private List<String> pictureBigUrlList;
    private boolean isDel = true;
    private Activity act;
    private static final String TAG = PhotoWallActivity.class.getSimpleName();
    /**
     * Last parsed order-detail response, from the network or from the offline cache.
     */
    private BillDetailsBean billDetailBean; // 工单详情Bean
    /**
     * Order code from the BILLID extra, sent as dispCode in every request.
     */
    private String dispCode;
    /**
     * Comma-joined full URLs built from the picture lists; the arrays below are split from them
     * and handed to the adapter.
     */
    private String imagerSmallUrl;//照片容器
    private String imagerBigUrl;//大照片容器
    private String[] imagerSmallUrls;
    private String[] imagerBigUrls;
    /**
     * Image id returned by the latest successful upload. The upload thread writes it before
     * posting SUBPHOTOSUCCESS, and the handler reads it when that message arrives.
     */
    private String urlPath;
    boolean isSuc = false;
    boolean isWhile = false;
    private int isDelPhoto;//添加或者删除图片的标志位 0：表示是不可删除或者添加的，1：表示可以删除或添加的
    private Thread batchUploadThread;//批量上传图片的线程
    private Thread batchDelThread;//批量删除图片的线程

    /* 批量文件上传 */
    private ArrayList<String> mSelectPath;
    private ArrayList<String> curSelectPath;

    /**
     * Codes for batch upload, image save and batch delete outcomes.
     */
    private static final int BATCHUPLOAD_SUCCESS = 20;
    private static final int BATCHUPLOAD_FILE = 21;
    private static final int SAVE_DISPATCH_ORDERIMAGE_SUCCESS = 18;
    private static final int SAVE_DISPATCH_ORDERIMAGE_FILE = 19;
    private static final int BATCHUP_DEL_SUCCESS = 30;
    private static final int BATCHUP_DEL_FILE = 31;

    /**
     * Re-created in every onCreate; checks the storage permissions in PERMISSIONS.
     */
    private static PermissionsChecker mChecker; // 权限检测器


    /**
     * Handles three returns: from the permission settings screen, any return with result code 5,
     * and the photo picker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 111 is the one onResume uses to open the permission settings screen; result
        // code 1 from it closes this screen as well.
        if (requestCode == 111 && resultCode == 1) {
            finish();
        }

        // A result code of 5, whatever the request, refetches the photo list from the server.
        if (resultCode == 5) {
            getData();
        }


        //相册选择照片回调
        if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
            // Resets the shared index so the upload thread starts at the first picked path.
            selectIndex = 0;
            if (data != null) {
                // The picker returns file paths under SELECTED_PHOTOS; when data is null,
                // mSelectPath keeps whatever it held before.
                mSelectPath = data.getStringArrayListExtra("SELECTED_PHOTOS");
            }
            // The dialog stays up until the handler receives BATCHUPLOAD_SUCCESS or one of the
            // failure codes.
            if (mSelectPath.size() > 0) {
                mProgressBar.show();
                batchUploadThread = new Thread(new ATask());
                batchUploadThread.start();
            } else {
                CommonUtils.show(act, "照片已上传，请重新选择!");
            }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.act = this;
        // Must run before onResume, which calls it to decide whether to build the adapter.
        mChecker = new PermissionsChecker(this);
        // Both extras may be absent; the loops below guard against a null small list.
        pictureSmallUrlList = getIntent().getStringArrayListExtra("PictureSmallUrl");
        pictureBigUrlList = getIntent().getStringArrayListExtra("PictureUrl");

        // dispCode must be set before any request, because every command sends it.
        dispCode = getIntent().getStringExtra("BILLID");
        //调度单可查看不可操作上传、删除
        onlyRead = getIntent().getBooleanExtra("onlyRead", false);
        isConfirm = getIntent().getBooleanExtra("isConfirm", true);
        entryNumFlag = getIntent().getBooleanExtra("entryNumFlag", false);
        curSelectPath = new ArrayList<>();
        // curSelectPath starts as a copy of the PictureUrl extra, if any.
        for (String bigphotoTag : pictureBigUrlList != null ? pictureBigUrlList : new ArrayList<String>()) {
            curSelectPath.add(bigphotoTag);
        }

        setContentView(R.layout.activity_photo_wall);
        // Joins the picture paths into full URLs, with a comma after every entry except the last.
        // For paths a, b and c, the result is prefix+a,prefix+b,prefix+c. The big list is read
        // with the small list's indexes, so it must be at least as long.
        StringBuffer sbvalue = new StringBuffer();
        StringBuffer sbbigvalue = new StringBuffer();
        if (pictureSmallUrlList != null && pictureSmallUrlList.size() != 0) {
            for (int i = 0; i < pictureSmallUrlList.size(); i++) {
                if (i == pictureSmallUrlList.size() - 1) {
                    sbvalue.append("http://app.file.example/ul");
                    sbvalue.append(pictureSmallUrlList.get(i));
                    sbbigvalue.append("http://app.file.example/ul");
                    sbbigvalue.append(pictureBigUrlList.get(i));
                } else {
                    sbvalue.append("http://app.file.example/ul");
                    sbvalue.append(pictureSmallUrlList.get(i));
                    sbvalue.append(",");
                    sbbigvalue.append("http://app.file.example/ul");
                    sbbigvalue.append(pictureBigUrlList.get(i));
                    sbbigvalue.append(",");
                }
            }
        }

        imagerSmallUrl = sbvalue.toString();
        imagerBigUrl = sbbigvalue.toString();

        if (imagerSmallUrl != null) {
            // With no pictures the joined strings are empty, and split then returns one empty
            // element rather than an empty array.
            imagerSmallUrls = imagerSmallUrl.split(",");
            imagerBigUrls = imagerBigUrl.split(",");

        }

        tv_titletext = (TextView) findViewById(R.id.tv_titletext);
        iv_lefttop = (ImageView) findViewById(R.id.iv_lefttop);
        tv_righttop = (TextView) findViewById(R.id.tv_righttop);
        tv_titletext.setText("所有照片");
        iv_lefttop.setOnClickListener(this);
        tv_righttop.setOnClickListener(this);


        // Pixel sizes used later to work out how many thumbnails fit in a row.
        mImageThumbSize = getResources().getDimensionPixelSize(
                R.dimen.image_thumbnail_size);
        mImageThumbSpacing = getResources().getDimensionPixelSize(
                R.dimen.image_thumbnail_spacing);


        mPhotoWall = (GridView) findViewById(R.id.photo_wall);
        // When storage permission is already granted and no pictures were passed in, the picker
        // opens at once, allowing up to 9 photos, the camera and GIFs.
        if (!mChecker.lacksPermissions(PERMISSIONS)) {
            if (pictureSmallUrlList == null || "0".equals("" + pictureSmallUrlList.size())) {
                PhotoPickerIntent intent = new PhotoPickerIntent(PhotoWallActivity.this);
                intent.setPhotoCount(9);
                intent.setShowCamera(true);
                intent.setShowGif(true);
                startActivityForResult(intent, REQUEST_IMAGE);
            }
        }
        // A denied camera permission only shows a dialog; it does not stop the screen from
        // opening.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            SysUtils.showMissingPermissionDialog(this, "拍照");
        }
    }


    /**
     * 删除单张图片
     *
     * @param value
     * @param url
     */
    protected void delete(Iterator<String> value, final String url) {
        // The adapter hands out full URLs, but the server expects the bare image id, so the fixed
        // prefix is stripped.
        String imageId = url.replace("http://app.file.example/ul", "");
        final JSONObject jsonObject = new JSONObject();
        String cmd = "DeleteDispatchOrderImage";
        // Container mode deletes through the container command; the payload is the same.
        if (entryNumFlag) {
            cmd = "DeleteContainerImage";
        }
        try {
            jsonObject.put("cmd", cmd);
            JSONObject jsonDataAction = new JSONObject();
            jsonDataAction.put("dispCode", dispCode);
            jsonDataAction.put("imageId", imageId);
            jsonObject.put("data", jsonDataAction);
        } catch (JSONException e) {
            e.printStackTrace();
            batchDelThread.interrupt();
            hander.sendEmptyMessage(BATCHUP_DEL_FILE);
        }
        JsonObjectRequest jsonReq = NetworkUtils.newJsonRequest(jsonObject.toString(),
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            String ret = jsonObject.get("ret").toString();
                            String msg = (String) jsonObject.get("msg");
                            // A non-zero ret stops the delete thread and reports a failure. The
                            // URL stays in the checked list.
                            if (!"0".equals(ret)) {
                                batchDelThread.interrupt();
                                hander.sendEmptyMessage(BATCHUP_DEL_FILE);
                            } else if ("0".equals(ret)) {
                                // Each confirmed delete removes its URL from the shared selection,
                                // so the list shrinks toward zero as responses arrive.
                                App.checkPhotoList.remove(url);
                            }
                            // Only when the last checked URL is gone does the screen reload the
                            // photos and close the dialog.
                            if (App.checkPhotoList.size() <= 0) {
                                getData();
                                isDel = true;
                                hander.sendEmptyMessage(BATCHUP_DEL_SUCCESS);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            batchDelThread.interrupt();
                            hander.sendEmptyMessage(BATCHUP_DEL_FILE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                batchDelThread.interrupt();
                hander.sendEmptyMessage(BATCHUP_DEL_FILE);
            }
        });
        // 10-second timeout, one retry, and a backoff multiplier of 1.
        jsonReq.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1f));
        // The class-name tag lets queued requests from this screen be matched by tag in the
        // request queue.
        jsonReq.setTag(TAG);
        App.gRequestQueue.add(jsonReq);
    }

    /**
     * Created on the main thread, so its cases run there. The upload thread, the delete thread and
     * the network callbacks all report through it instead of touching views directly.
     */
    private Handler hander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // msg.obj is a GetContainerPicModel.Data in container mode and a BillDetailsBean
                // otherwise, matching what getData sends.
                case SUCCESS:
                    if (mProgressBar.isShowing()) mProgressBar.dismiss();
                    if (entryNumFlag) {
                        GetContainerPicModel.Data data = (GetContainerPicModel.Data) msg.obj;
                        pictureSmallUrlList = data.PictureSmallUrl;
                        pictureBigUrlList = data.PictureUrl;
                    } else {
                        billDetailBean = (BillDetailsBean) msg.obj;
                        if (billDetails.size() > 0) {
                            // Replaces the stored items with the fresh response rather than
                            // appending to them.
                            billDetails.clear();
                        }
                        for (int i = 0; i < billDetailBean.data.item.size(); i++) {
                            BillDetailsBean.BillDetail item = billDetailBean.data.item.get(i);
                            billDetails.add(item);
                        }
                        // Expects at least one item; the first item's picture lists become the
                        // grid's source.
                        BillDetailsBean.BillDetail item = billDetails.get(0);
                        pictureBigUrlList = item.PictureUrl;
                        pictureSmallUrlList = item.PictureSmallUrl;
                    }


                    // The same joining as in onCreate, rebuilt from the refreshed lists.
                    StringBuffer sbvalue = new StringBuffer();
                    StringBuffer sbbigvalue = new StringBuffer();
                    if (pictureSmallUrlList != null && pictureSmallUrlList.size() != 0) {
                        for (int i = 0; i < pictureSmallUrlList.size(); i++) {
                            if (i == pictureSmallUrlList.size() - 1) {
                                sbvalue.append("http://app.file.example/ul");
                                sbvalue.append(pictureSmallUrlList.get(i));
                                sbbigvalue.append("http://app.file.example/ul");
                                sbbigvalue.append(pictureBigUrlList.get(i));
                            } else {
                                sbvalue.append("http://app.file.example/ul");
                                sbvalue.append(pictureSmallUrlList.get(i));
                                sbvalue.append(",");
                                sbbigvalue.append("http://app.file.example/ul");
                                sbbigvalue.append(pictureBigUrlList.get(i));
                                sbbigvalue.append(",");
                            }
                        }
                    }
                    imagerSmallUrl = sbvalue.toString();
                    imagerBigUrl = sbbigvalue.toString();
                    if (imagerSmallUrl != null) {
                        imagerSmallUrls = imagerSmallUrl.split(",");
                        imagerBigUrls = imagerBigUrl.split(",");
                    } else {
                        imagerSmallUrls = null;
                        imagerBigUrls = null;
                    }
                    // The adapter receives the new arrays and is redrawn in place instead of being
                    // rebuilt.
                    mAdapter.setUrls(imagerSmallUrls, imagerBigUrls);
                    mAdapter.notifyDataSetChanged();
                    // upNum counts images saved in this batch. With 3 photos picked, the third
                    // save makes upNum 3, and the reload it triggers lands here, closes the batch
                    // and resets the counter.
                    if (mSelectPath != null && mSelectPath.size() > 0 && upNum == mSelectPath.size()) {
                        hander.sendEmptyMessage(BATCHUPLOAD_SUCCESS);
                        upNum = 0;
                    }

                    break;
                case SUBPHOTOSUCCESS:
                    // The upload succeeded; the returned id is now linked to the order on the
                    // network thread.
                    httpSaveDispatchOrderImage(urlPath);
                    break;
                case NOGETDATA:
                    if (mProgressBar.isShowing()) mProgressBar.dismiss();
                    CommonUtils.show(act, "解析数据失败，服务器异常");
                    break;
                case NOINTERNET:
                    // Also ends a batch whose last save failed, once its upload thread has ended.
                    if (mProgressBar.isShowing()) mProgressBar.dismiss();
                    CommonUtils.show(act, "服务器异常，请重试！");
                    break;
                case NOTGETDATA:
                    if (mProgressBar.isShowing()) mProgressBar.dismiss();
                    CommonUtils.show(act, "获取数据失败，请重试!");
                    break;
                case SUBPHOTOFILE:
                    // the upload thread interrupts itself and reports through BATCHUPLOAD_FILE
                    break;
                case SUBPHOTONOTMORE:
                    CommonUtils.show(act, "" + (String) msg.obj);
                    if (mProgressBar.isShowing()) mProgressBar.dismiss();
                    break;
                case BATCHUPLOAD_SUCCESS:
                    if (mProgressBar.isShowing()) mProgressBar.dismiss();
                    break;
                case BATCHUPLOAD_FILE:
                    if (mProgressBar.isShowing()) mProgressBar.dismiss();
                    CommonUtils.show(act, "上传图片失败，请重试!");
                    break;
                case SAVE_DISPATCH_ORDERIMAGE_SUCCESS:
                    // The count is raised before the reload, so the SUCCESS case above sees the
                    // updated value.
                    upNum++;
                    getData();
                    break;
                case SAVE_DISPATCH_ORDERIMAGE_FILE:
                    if (mProgressBar.isShowing()) mProgressBar.dismiss();
                    // obj carries the server's msg text explaining why the save was refused.
                    CommonUtils.show(act, "" + (String) msg.obj);
                    break;
                case BATCHUP_DEL_SUCCESS:
                    if (mProgressBar.isShowing()) mProgressBar.dismiss();
                    break;
                case BATCHUP_DEL_FILE:
                    if (mProgressBar.isShowing()) mProgressBar.dismiss();
                    // Only the delete thread's empty-selection path sets this text as obj. Other
                    // senders leave obj null, which becomes the string "null", so the generic
                    // failure toast is shown.
                    if ("请选择删除的照片".endsWith((msg.obj + ""))) {
                        CommonUtils.show(act, "请选择删除的照片!");
                    } else {
                        CommonUtils.show(act, "删除图片失败");
                    }
                    break;
                default:
                    CommonUtils.show(act, "服务器异常，请重试！");
                    break;
            }

        }
    };


    /**
     * Runs on the upload thread and blocks until the server answers. On success it hands the
     * returned id to the handler; on any failure it interrupts the upload thread.
     */
    private void subPhoto(String base64) {
        isSuc = false;
        photoInfo = base64;
        JSONObject jsonObject = new JSONObject();
        // Container mode uploads with the container command; the base64 body is the same.
        String cmd = "UploadPicBase64";
        if (entryNumFlag) {
            cmd = "UploadContainerPic";
        }
        try {
            jsonObject.put("cmd", cmd);
            JSONObject jsonDataAction = new JSONObject();
            // The base64 image sits under data.data in the request.
            jsonDataAction.put("data", base64);
            jsonObject.put("data", jsonDataAction);
        } catch (JSONException e) {
            e.printStackTrace();
            batchUploadThread.interrupt();
        }
        // A synchronous call, so the next photo is not encoded until this one has a response.
        String result = NetUtils.doRequestExecute(jsonObject);
        // An empty response counts as a failure. The interrupt makes the thread's next sleep
        // throw, which sends BATCHUPLOAD_FILE.
        if (StringUtils.isEmpty(result)) {
            hander.sendEmptyMessage(SUBPHOTOFILE);
            batchUploadThread.interrupt();
        } else {
            try {
                JSONObject jsonObjectEx = new JSONObject(result);
                if (jsonObjectEx.getInt("ret") == 0) {
                    isSuc = true;
                    // data holds the server's id for the stored image, later passed as imageId
                    // when saving it to the order.
                    urlPath = jsonObjectEx.get("data").toString();
                    Message msg = new Message();
                    msg.what = SUBPHOTOSUCCESS;
                    hander.sendMessage(msg);
                } else {
                    Message msg = hander.obtainMessage();
                    msg.what = SUBPHOTOFILE;
                    msg.obj = jsonObjectEx.get("msg");
                    hander.sendMessage(msg);

                    batchUploadThread.interrupt();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                hander.sendEmptyMessage(SUBPHOTOFILE);
                batchUploadThread.interrupt();
            }
        }
    }

    /**
     * Fetches the current photo list, either order detail or container pictures, and always
     * answers through the handler: SUCCESS with the parsed data, or a failure code.
     */
    public void getData() {
        final JSONObject jsonObject = new JSONObject();
        String cmd = "GetDispatchOrderDetail";
        if (entryNumFlag) {
            cmd = "GetContainerPic";
        }
        try {
            jsonObject.put("cmd", cmd);
            JSONObject jsonDataAction = new JSONObject();
            jsonDataAction.put("dispCode", dispCode);
            jsonObject.put("data", jsonDataAction);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The cache key is the MD5 of the full request JSON, so the same command and dispCode
        // always map to the same cached row.
        final String md5Str = SysUtils.string2MD5(jsonObject.toString());// 请求的缓存键;
        // Offline, the first cached response for this key is replayed as a BillDetailsBean. If
        // nothing is cached, the server-error toast is shown.
        if (!NetworkUtils.isNetworkAvailable(act)) {// 手机无网络连接问题;
            try {// 加载缓存数据;
                List<OfflineCaching> ocList = DBManager.getOCList(md5Str);
                if (ocList.size() > 0) {
                    OfflineCaching oc = ocList.get(0);
                    billDetailBean = JSON.parseObject(oc.getJson(), BillDetailsBean.class);
                    Message msg = hander.obtainMessage();
                    msg.obj = billDetailBean;
                    msg.what = SUCCESS;
                    hander.sendMessage(msg);
                } else {
                    hander.sendEmptyMessage(NOINTERNET);
                }
            } catch (Exception e) {// 处理缓存数据解析异常;
                e.printStackTrace();
                hander.sendEmptyMessage(NOGETDATA);
            }
        } else {// 手机网络通畅连接问题;
            NetUtils.doRequest(jsonObject, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    hander.sendEmptyMessage(NOINTERNET);
                }

                @Override
                public void onResponse(Call call, okhttp3.Response response) throws IOException {
                    // 获取网络数据;
                    try {
                        String result = response.body().string();
                        JSONObject jsonObjectEx = new JSONObject(result);
                        if (jsonObjectEx.getInt("ret") == 0) {
                            if (entryNumFlag) {
                                GetContainerPicModel model = new GetContainerPicModel();
                                GetContainerPicModel.Data data = model.parseData(jsonObjectEx);
                                Message msgGet = hander.obtainMessage();
                                msgGet.what = SUCCESS;
                                msgGet.obj = data;
                                hander.sendMessage(msgGet);
                            } else {
                                // Successful order-detail responses are stored under the key
                                // before parsing, which is what the offline branch above replays
                                // later.
                                DBManager.saveOrupdateOfflineCache(md5Str, result);// 数据入库;
                                billDetailBean = JSON.parseObject(result, BillDetailsBean.class);
                                Message msgGet = hander.obtainMessage();
                                msgGet.obj = billDetailBean;
                                msgGet.what = SUCCESS;
                                hander.sendMessage(msgGet);
                            }


                        } else {
                            Message msg = hander.obtainMessage();
                            msg.what = NOGETDATA;
                            msg.obj = jsonObjectEx.get("msg");
                            hander.sendMessage(msg);
                            if (batchUploadThread != null) {
                                batchUploadThread.interrupt();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        hander.sendEmptyMessage(NOINTERNET);
                    }
                }
            });
        }
    }


    /**
     * 相册权限
     */
    static final String[] PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};


    /**
     * Rebuilds the adapter on every resume from the current URL arrays. Without storage permission
     * it opens the settings screen with request code 111 instead.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!mChecker.lacksPermissions(PERMISSIONS)) {
            mAdapter = new PhotoWallAdapter(this, 0, imagerSmallUrls,
                    imagerBigUrls, mPhotoWall);
            // Toggling a photo adds or removes its full URL in the app-wide App.checkPhotoList,
            // which the delete thread later walks.
            mAdapter.setOncheckChangeListener(new PhotoWallAdapter.CheckChangeListener() {
                @Override
                public void doCheckChane(ImageView checkBox, ImageView photo, String url) {
                    if (App.checkPhotoList.contains(url)) {
                        checkBox.setSelected(false);
                        photo.setSelected(false);
                        App.checkPhotoList.remove(url);
                    } else {
                        checkBox.setSelected(true);
                        photo.setSelected(true);
                        App.checkPhotoList.add(url);
                    }
                }
            });
            mPhotoWall.setAdapter(mAdapter);
            // The column count needs the grid's measured width, so it is worked out after layout.
            mPhotoWall.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            // Integer maths: a width of 1080 with size 200 and spacing 16 gives
                            // 1080/216 = 5 columns, and a column width of 1080/5 - 16 = 200.
                            final int numColumns = (int) Math.floor(mPhotoWall.getWidth()
                                    / (mImageThumbSize + mImageThumbSpacing));
                            // The listener is removed only once a positive column count is found,
                            // so a layout pass with zero width simply waits for the next one.
                            if (numColumns > 0) {
                                int columnWidth = (mPhotoWall.getWidth() / numColumns)
                                        - mImageThumbSpacing;
                                mAdapter.setItemHeight(columnWidth);
                                mPhotoWall.getViewTreeObserver()
                                        .removeGlobalOnLayoutListener(this);
                            }
                        }
                    });
            mPhotoWall
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position,
                                                long id) {
                            TextView tv_photo_url = (TextView) view
                                    .findViewById(R.id.tv_photo_url);
                            TextView tv_photo_url_big = (TextView) view
                                    .findViewById(R.id.tv_photo_url_big);
                            ImageView v_selected = (ImageView) view.findViewById(R.id.v_selected);
                            ImageView photo = (ImageView) view
                                    .findViewById(R.id.photo);
                            Log.e("testz", "tv_photo_url_big.getText().toString()1 " + tv_photo_url_big.getText().toString());
                            // The add cell, or a cell with no URL, opens the picker, but only when
                            // editing is allowed.
                            if ("add".equals(tv_photo_url.getText().toString())
                                    || StringUtils.isEmpty(tv_photo_url.getText().toString())) {
                                if (onlyRead || !isConfirm) {
                                    return;
                                } else {
                                    PhotoPickerIntent intent = new PhotoPickerIntent(PhotoWallActivity.this);
                                    intent.setPhotoCount(9);
                                    intent.setShowCamera(true);
                                    intent.setShowGif(true);
                                    startActivityForResult(intent, REQUEST_IMAGE);
                                }

                            } else {
                                // A photo cell opens the browser with every big URL joined
                                // together, plus the one tapped.
                                if (tv_photo_url_big != null
                                        && !"".equals(tv_photo_url_big.getText().toString())) {
                                    if (!onlyRead && isConfirm) {
                                        isDelPhoto = 1;
                                    } else {
                                        isDelPhoto = 0;
                                    }
                                    Intent i = new Intent(act,
                                            PhotoBrowserActivity.class);
                                    i.putExtra("IMAGEURL", imagerBigUrl);
                                    i.putExtra("delImageurl", tv_photo_url_big.getText().toString());
                                    i.putExtra("BigUrlPostion", position - 1);
                                    i.putExtra("TYPE", 0);
                                    i.putExtra("BILLID", dispCode);
                                    i.putExtra("entryNumFlag", entryNumFlag);
                                    startActivityForResult(i, 4);
                                } else {
                                    CommonUtils.show(act, "图片无链接");
                                }
                            }

                        }
                    });
        } else {
            PermissionSettingActivity.startActivityForResult(PhotoWallActivity.this, 111, "存储", PERMISSIONS);
        }

    }

    /**
     * Flushes the adapter's cache; the adapter exists only when the permission check in onResume
     * passed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!mChecker.lacksPermissions(PERMISSIONS)) {
            mAdapter.fluchCache();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!mChecker.lacksPermissions(PERMISSIONS)) {
            mAdapter.cancelAllTasks();
        }
        // Clears the app-wide selection so checked photos do not carry over to the next time this
        // screen opens.
        App.checkPhotoList.clear();
    }

    /**
     * Returns the current picture lists to the caller with result code 4, the same as the header's
     * back button.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putStringArrayListExtra("PictureSmallUrl", (ArrayList<String>) pictureSmallUrlList);
        intent.putStringArrayListExtra("PictureUrl", (ArrayList<String>) pictureBigUrlList);
        setResult(4, intent);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_lefttop:
                Intent intent = new Intent();
                intent.putStringArrayListExtra("PictureSmallUrl", (ArrayList<String>) pictureSmallUrlList);
                intent.putStringArrayListExtra("PictureUrl", (ArrayList<String>) pictureBigUrlList);
                setResult(4, intent);
                finish();
                break;
            case R.id.tv_righttop:
                // Deletion follows the same editing rule as adding photos.
                if (onlyRead || !isConfirm) {
                    CommonUtils.show(act, "不可删除图片!");
                    return;
                } else {
                    // Starts a background delete over every checked URL; the dialog stays up until
                    // the handler gets a delete result.
                    if (App.checkPhotoList.size() > 0) {
                        mProgressBar.show();
                        delNum = App.checkPhotoList.size();
                        batchDelThread = new Thread(new ATaskDelete());
                        batchDelThread.start();
                    } else {
                        CommonUtils.show(act, "请选择要删除的图片！");
                    }
                }

                break;
            default:
                break;
        }
    }


    /**
     * Index of the next picked path to upload, shared by onActivityResult and the upload thread.
     */
    private int selectIndex = 0;
    /**
     * Count of images saved in the current batch; it is compared with mSelectPath.size() to detect
     * the end of the batch.
     */
    private int upNum = 0;
    private int delNum = 0;

    /**
     * 批量文件上传
     */
    class ATask implements Runnable {

        /**
         * Uploads picked files in order until the list ends or the thread is interrupted by a
         * failure in subPhoto or in a save callback.
         */
        @Override
        public void run() {
            while (selectIndex < mSelectPath.size() && !Thread.interrupted()) {
                try {
                    String path = mSelectPath.get(selectIndex);
                    selectIndex++;
                    File pictureFile = new File(path);
                    // A missing file ends the loop at once, and no message is sent to the handler.
                    if (!pictureFile.exists()) {
                        return;
                    }
                    // The loaded bitmap is recycled right after encoding, so only its base64
                    // string stays in memory during the request.
                    Bitmap bm = UploadPhotoUtil.getImage(path);
                    String base = UploadPhotoUtil.bitmapToBase64(bm);
                    if (bm != null && !bm.isRecycled()) {
                        bm.recycle();
                    }
                    // Only the upload is awaited here; saving the id to the order happens later
                    // through the handler, in parallel with the next upload.
                    subPhoto(base);
                    // An interrupt raised elsewhere surfaces here as InterruptedException and ends
                    // the batch through the catch below.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    System.out.println("ATask.run() interrupted!");
                    // Resets the index so a later batch starts from its first path.
                    selectIndex = 0;
                    hander.sendEmptyMessage(BATCHUPLOAD_FILE);
                    break;
                }
            }
        }

    }


    /**
     * Links an uploaded image id to the order, or to the container, so it appears in the next
     * fetch. On success the handler counts it and reloads.
     */
    private void httpSaveDispatchOrderImage(final String imagerUrl) {
        JSONObject jsonObject = new JSONObject();
        String cmd = "SaveDispatchOrderImage";
        if (entryNumFlag) {
            cmd = "SaveContainerImage";
        }
        try {
            jsonObject.put("cmd", cmd);
            JSONObject jsonDataAction = new JSONObject();

            jsonDataAction.put("dispCode", dispCode);

            jsonDataAction.put("imageId", imagerUrl);

            jsonObject.put("data", jsonDataAction);
        } catch (JSONException e) {
            e.printStackTrace();
            // A request that cannot be built stops the batch before anything is sent.
            batchUploadThread.interrupt();
        }
        NetUtils.doRequest(jsonObject, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hander.sendEmptyMessage(NOINTERNET);
                // A network failure both shows the server-error toast and stops the upload loop.
                batchUploadThread.interrupt();
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {

                try {
                    JSONObject jsonObjectEx = new JSONObject(response.body().string());
                    if (jsonObjectEx.getInt("ret") == 0) {
                        Message msg = new Message();
                        msg.what = SAVE_DISPATCH_ORDERIMAGE_SUCCESS;
                        hander.sendMessage(msg);
                    } else {
                        Message msg = hander.obtainMessage();
                        msg.what = SAVE_DISPATCH_ORDERIMAGE_FILE;
                        msg.obj = jsonObjectEx.get("msg");
                        hander.sendMessage(msg);
                        // A refused save shows the server's message and stops the remaining
                        // uploads.
                        batchUploadThread.interrupt();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    hander.sendEmptyMessage(NOINTERNET);
                }
            }
        });

    }

    /**
     * 批量删除图片
     */
    class ATaskDelete implements Runnable {
        /**
         * Sends one delete request per checked URL without waiting for responses, which arrive
         * later and remove entries from the same shared list.
         */
        @Override
        public void run() {
            if (App.checkPhotoList.size() > 0) {
                Iterator<String> value = App.checkPhotoList.iterator();
                // Set false while deletes are outstanding; the response handler sets it back once
                // the selection is empty.
                isDel = false;
                String oneImageUrl = "";
                while (value.hasNext() && !Thread.interrupted()) {
                    try {
                        oneImageUrl = value.next();
                        // delete only queues a request, so all deletes go out within moments, 50
                        // ms apart.
                        delete(value, oneImageUrl);
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        System.out.println("ATaskDelete.run() interrupted!");
                        hander.sendEmptyMessage(BATCHUP_DEL_FILE);
                        break;
                    }
                }

            } else {
                // An empty selection sends the prompt text as obj, which the handler matches to
                // show the "select photos" toast.
                Message msg = hander.obtainMessage();
                msg.what = BATCHUP_DEL_FILE;
                msg.obj = "请选择删除的照片";
                hander.sendMessage(msg);
            }

        }

    }


}
