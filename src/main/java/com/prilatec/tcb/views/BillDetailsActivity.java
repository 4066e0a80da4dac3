/*
 * Shows one dispatch order, which holds one or two items, and a timeline of each item's sign-in
 * nodes. From the timeline the user signs a node by location, revokes the latest signing with a
 * double tap, and opens the fee, photo and container-number screens. postGetDispatchOrderDetail
 * loads the order from the network, or from a cached copy when offline, and posts it to hander.
 * hander builds per-item row lists and calls initData. initData picks the item for the selected
 * tab, computes noded, rebuilds TimelineAdapter and fills the header. Network, location and
 * child-screen results all update the shared row lists and call initData again.
 */
package com.prilatec.tcb.views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.baidu.location.BDLocation;
import com.blankj.utilcode.util.PermissionUtils;
import com.prilatec.common.location.elLocation;
import com.prilatec.common.location.elLocationListener;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.app.BaseActivity;
import com.prilatec.tcb.bean.BillDetailRealNode;
import com.prilatec.tcb.bean.BillDetailsBean;
import com.prilatec.tcb.bean.CommResponse;
import com.prilatec.tcb.database.DBManager;
import com.prilatec.tcb.database.OfflineCaching;
import com.prilatec.tcb.database.SignNode;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.LogUtils;
import com.prilatec.tcb.utils.NetworkUtils;
import com.prilatec.tcb.utils.StringUtils;
import com.prilatec.tcb.utils.SysUtils;
import com.prilatec.tcb.utils.V;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.iwf.photopicker.permissions.PermissionsChecker;

import org.json.JSONException;
import org.json.JSONObject;

public class BillDetailsActivity extends BaseActivity implements OnClickListener {
    private static final String TAG = BillDetailsActivity.class.getSimpleName();

    /**
     * Read from the "onlyRead" extra in onCreate. When true, fee entry is disabled, node and
     * container taps return early, and the photo button is enabled only when the item already has
     * pictures.
     */
    private boolean onlyRead = false;
    /**
     * Colour for timeline segments that are not reached yet; the current row uses it for its lower
     * segment.
     */
    private int greyColor = Color.rgb(221, 229, 233);
    //标题栏
    private ImageView iv_lefttop;
    private TextView tv_title1;
    private LinearLayout ll_title2;
    private TextView tv_title21;
    private TextView tv_title22;

    //主体部分
    private TextView tv_feeinput;
    private TextView tv_photograph;
    private ImageView iv_topphone;
    private TextView tv_voyage;
    private TextView tv_customsmode;
    private TextView tv_followremark;
    private TextView tv_appointdate;
    private TextView tv_cutofftime;
    private TextView tv_billinfo;
    private TextView tv_zhx;
    private TextView tv_txrq;

    //节点部分
    private ListView lv_nodes;

    //节点适配器
    private TimelineAdapter timelineAdapter;
    /**
     * Colour for reached timeline segments and for signed labels drawn by setNode with action 0.
     */
    private int orangeColor = Color.rgb(126, 189, 54);

    private Activity act;

    /**
     * Row index of the container row last opened in EntryNumActivity. onActivityResult uses it for
     * request 5 to stamp that row's PreTime when no SyncTime comes back.
     */
    private int mPosition;
    /**
     * Item shown now, set in initData. The adapter, the click handlers and the location callback
     * all read this field when they run, not when they are created.
     */
    private BillDetailsBean.BillDetail billDetail;
    private static final int SUBCAB = 8;
    private static final int SUBSEAL = 9;
    private static final int SUBNUMFILE = 10;//柜封号提交失败
    private static final int SUBPHOTONOTMORE = 17;

    private static final int SUBPHOTOSUCCESS = 11;
    private static final int SUBPHOTOFILE = 12;
    private static final int SUBPHOTO = 13;

    private static final int SUBCABNUMSUCCEFF = 15;


    private static final int CANCLESIGN = 99;   //撤销签到失败
    private static final int CANCLESIGNSUCCESS = 100;   //撤销签到成功


    private static final int NOINTERNET = 4;
    private static final int NOTGETDATA = 1;    //获取数据失败
    private static final int NOGETDATA = 5;
    private static final int SUBSUCCESS = 2;    //提交成功
    /**
     * Taken from the "BILLID" extra and sent as dispCode in the detail request, so it also decides
     * the offline cache key.
     */
    private String toDispatchId;
    private String cancleCode;
    List<String> data;
    /**
     * Values of msg.what for hander. SUCCESS carries a BillDetailsBean in obj, SUBNODESUCCESS
     * carries the signed node code, and the CANCLESIGN pair carry the server message. A code
     * without a case falls to the default toast.
     */
    private static final int SUBNODESUCCESS = 6;//节点签到成功
    private static final int SUBNODEFILE = 7;   //节点签到失败
    private static final int SUCCESS = 0;


    private static final int MLOCATIONFILED = 19;
    private elLocation mLocation;
    /**
     * Code of the node being signed or revoked. It is set at the tap and read later by the
     * location callback, the success handler and the revoke dialog, so each of those acts on the
     * node tapped last.
     */
    private String nodeCode = "";

    /**
     * Items from the last SUCCESS message, in server order. Index 0 decides how the tabs map to
     * items in initData.
     */
    private List<BillDetailsBean.BillDetail> billDetails = new ArrayList<>();
    /**
     * After initData, the index of the first row not yet reached, or 0 when no row is reached.
     * Rows below it draw as done, the row at it as current, and rows above it as pending.
     */
    private int noded;
    /**
     * Index into billDetails and nodeLists of the item shown now. It is set by the tab mapping in
     * initData and used by the handler and onActivityResult to edit that item.
     */
    private int billNum;
    /**
     * Rows of the shown item, refilled in place by initData from nodeLists. The adapter holds this
     * same list.
     */
    private List<BillDetailRealNode> nodeList;
    /**
     * One row list per item, in the same order as billDetails, built on SUCCESS. Sign, revoke and
     * container results are written here, so they survive tab switches.
     */
    private List<ArrayList<BillDetailRealNode>> nodeLists;

    private static PermissionsChecker mChecker;
    static final String[] PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION
    };


    /**
     * Created with the default constructor while the activity is built, so it runs on the main
     * thread and every background callback reaches the UI through it. Each message first closes
     * the progress dialog.
     */
    private Handler hander = new Handler() {
        public void handleMessage(android.os.Message msg) {


            if (mProgressBar.isShowing()) {
                mProgressBar.dismiss();
            }

            BillDetailsBean bk = null;
            switch (msg.what) {
                case SUCCESS:

                    // Set by postGetDispatchOrderDetail from either the live response or the
                    // offline cache.
                    bk = (BillDetailsBean) msg.obj;

                    nodeLists.clear();
                    // Only the first item's NodeList decides. When it is null or empty,
                    // nodeLists stays empty after the clear above, and initData then shows no
                    // timeline rows for any tab. A later item without a NodeList gets no rows.
                    if(bk.data.item.get(0).NodeList!=null&&bk.data.item.get(0).NodeList.size()!=0){
                        for (int i = 0; i < bk.data.item.size(); i++) {
                            ArrayList<BillDetailRealNode> mNodes = new ArrayList<>();
                            for (int j = 0; bk.data.item.get(i).NodeList != null && j < bk.data.item.get(i).NodeList.size(); j++) {
                                BillDetailsBean.Node node = bk.data.item.get(i).NodeList.get(j);
                                BillDetailRealNode mNode = new BillDetailRealNode();
                                // Every server node becomes a row with its code, name and SignTime
                                // in the Pre fields.
                                mNode.PreNodeCode = node.NodeCode;
                                mNode.PreNodeName = node.NodeName;
                                mNode.IsMandatory = node.IsMandatory;
                                mNode.Address = node.Address;
                                mNode.Telephone = node.Telephone;
                                mNode.Region = node.Region;
                                mNode.Display = node.Display;
                                mNode.ActionType = node.ActionType;
                                mNode.PreTime = node.SignTime;

                                // A node whose Display equals the last kept row's Display fills
                                // that row's Aft fields instead of making a new row. For example,
                                // nodes A(code 1), A(code 2), B(code 3) give two rows: row 0 with
                                // Pre 1 and Aft 2, and row 1 with Pre 3. Only the last kept row is
                                // compared.
                                if (mNodes.size() != 0 && mNodes.get(mNodes.size() - 1).Display.equals(mNode.Display)) {
                                    mNodes.get(mNodes.size() - 1).AftTime = mNode.PreTime;
                                    mNodes.get(mNodes.size() - 1).AftNodeCode = mNode.PreNodeCode;
                                    mNodes.get(mNodes.size() - 1).AftNodeName = mNode.PreNodeName;
                                    continue;
                                }
                                mNodes.add(mNode);
                            }
                            // Added even when the item has no nodes, so list indexes stay aligned
                            // with item indexes.
                            nodeLists.add(mNodes);
                        }

                        Log.e(TAG, nodeLists.get(0).get(0).PreNodeCode);
                    }

                    // billDetails must be filled before initData, which indexes it at 0 and at the
                    // mapped tab.
                    billDetails.clear();
                    billDetails.addAll(bk.data.item);

                    // Each fresh load shows tab 0 again.
                    initData(0);

                    break;


                case SUBSUCCESS:
                    if (mProgressBar.isShowing()) {
                        mProgressBar.dismiss();
                    }
                    CommonUtils.show(act, "提交成功!");
                    break;
                case NOTGETDATA:
                    if (mProgressBar.isShowing()) {
                        mProgressBar.dismiss();
                    }
                    CommonUtils.show(act, "获取数据失败，请重试!");
                    break;

                case SUBCABNUMSUCCEFF:

                    break;
                case SUBSEAL:
                    break;
                case SUBNUMFILE:

                    CommonUtils.show(BillDetailsActivity.this, "柜号或封号提交失败，请重试！");
                    break;
                case SUBNODESUCCESS:
                    Toast.makeText(act, "签到成功！", Toast.LENGTH_SHORT).show();
                    // Finds the first row whose Pre code, or failing that Aft code, equals the
                    // signed code and stamps the current time as "MM-dd HH:mm". initData then
                    // recomputes noded from the new time.
                    for (int i = 0; i < nodeLists.get(billNum).size(); i++) {
                        if (nodeLists.get(billNum).get(i).PreNodeCode.equals(msg.obj)) {
                            nodeLists.get(billNum).get(i).PreTime = new SimpleDateFormat("MM-dd HH:mm").format(new Date());
                            break;
                        }
                        if (nodeLists.get(billNum).get(i).AftNodeCode != null && nodeLists.get(billNum).get(i).AftNodeCode.equals(msg.obj)) {
                            nodeLists.get(billNum).get(i).AftTime = new SimpleDateFormat("MM-dd HH:mm").format(new Date());
                            break;
                        }
                    }
                    // The field tabNum holds the tab last shown, so the same tab is redrawn.
                    initData(tabNum);
                    break;
                case SUBNODEFILE:
                    Toast.makeText(act, "签到失败，请重试！", Toast.LENGTH_SHORT).show();
                    break;
                case MLOCATIONFILED:
                    // Arrives either 15 s after locationFiled, or at once when a fix reports
                    // latitude 0. The success and failure paths of signing remove the delayed
                    // copy. When a fix had arrived, only the flag is reset; otherwise the failure
                    // is logged and the location permission dialog is shown.
                    mLocation.stop();
                    if ("MLOCATIONSUCCESS".equals(mLocationMsg)) {
                        mLocationMsg = "MLOCATIONFILED";
                        Log.e("location", "成功");
                    } else {
                        Log.e("location", "失败");
                        LogUtils.addLog(2, "签到定位失败：" + SysUtils.getSysInfo());
                        SysUtils.showMissingPermissionDialog(act, "定位");
                    }

                    break;
                case NOINTERNET:
                    CommonUtils.show(act, "服务器异常，请重试！");
                    break;


                case CANCLESIGN:
                    CommonUtils.show(act, (String) msg.obj);
                    break;

                case CANCLESIGNSUCCESS:
                    CommonUtils.show(act, (String) msg.obj);
                    // Same search as the sign case, but it matches against the nodeCode field and
                    // clears the time to "". After that, initData counts the node as unsigned.
                    for (int i = 0; i < nodeLists.get(billNum).size(); i++) {
                        if (nodeLists.get(billNum).get(i).PreNodeCode.equals(nodeCode)) {
                            nodeLists.get(billNum).get(i).PreTime = "";
                            break;
                        }
                        if (nodeLists.get(billNum).get(i).AftNodeCode != null && nodeLists.get(billNum).get(i).AftNodeCode.equals(nodeCode)) {
                            nodeLists.get(billNum).get(i).AftTime = "";
                            break;
                        }
                    }
                    initData(tabNum);
                    break;
                default:
                    CommonUtils.show(act, "服务器异常，请重试！");
                    break;
            }
        }

    };

    /**
     * Reset to "MLOCATIONFILED" by locationFiled and set to "MLOCATIONSUCCESS" when a non-zero fix
     * arrives. The timeout message reads it to decide whether to report a failure.
     */
    private String mLocationMsg = "MLOCATIONFILED";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billdetails);
        act = this;
        // Stored in a static field, so it is replaced each time this activity is created.
        mChecker = new PermissionsChecker(this);

        // Views and both node lists must exist before the adapter is built and before any handler
        // message can arrive.
        initView();


        onlyRead = getIntent().getBooleanExtra("onlyRead", false);
        String id = getIntent().getStringExtra("BILLID");
        if (id != null) {
            toDispatchId = id;
        }

        // The list is empty until SUCCESS; initData later replaces this adapter.
        timelineAdapter = new TimelineAdapter(nodeList);

        lv_nodes.setAdapter(timelineAdapter);
        lv_nodes.setDividerHeight(0);

        iv_lefttop.setOnClickListener(this);
        tv_title21.setOnClickListener(this);
        tv_title22.setOnClickListener(this);
        tv_feeinput.setOnClickListener(this);
        tv_photograph.setOnClickListener(this);

        if (onlyRead) {
            tv_feeinput.setEnabled(false);
        }

        // Nothing is drawn from data until this request's SUCCESS reaches hander.
        postGetDispatchOrderDetail();

    }

    /**
     * Looks up the views and creates nodeList and nodeLists, which the handler clears and initData
     * refills.
     */
    private void initView() {

        //监装拍照
        tv_photograph = V.f(act, R.id.tv_photograph);
        //标题栏
        iv_lefttop = V.f(act, R.id.iv_lefttop);
        iv_lefttop.setImageResource(R.drawable.common_btn_back_white);
        tv_title1 = V.f(act, R.id.tv_title1);
        ll_title2 = V.f(act, R.id.ll_title2);
        tv_title21 = V.f(act, R.id.tv_title21);
        tv_title22 = V.f(act, R.id.tv_title22);
        //费用录入
        tv_feeinput = V.f(act, R.id.tv_feeinput);
        //电话
        iv_topphone = V.f(act, R.id.iv_topphone);
        //航线
        tv_voyage = V.f(act, R.id.tv_voyage);
        //清关方式
        tv_customsmode = V.f(act, R.id.tv_customsmode);
        //备注
        tv_followremark = V.f(act, R.id.tv_followremark);
        // Lets a long remark scroll inside its own box.
        tv_followremark.setMovementMethod(ScrollingMovementMethod.getInstance());
        //预约日期
        tv_appointdate = V.f(act, R.id.tv_appointdate);
        //截关时间
        tv_cutofftime = V.f(act, R.id.tv_cutofftime);
        //账单信息
        tv_billinfo = V.f(act, R.id.tv_billinfo);
        //装卸货
        tv_zhx = V.f(act, R.id.tv_zhx);
        tv_txrq = V.f(act, R.id.tv_txrq);

        //节点
        lv_nodes = findViewById(R.id.lv_nodes);
        nodeList = new ArrayList<>();

        nodeLists = new ArrayList<>();
    }


    @Override
    protected void onResume() {
        super.onResume();
        App.currentActivityName = TAG;
    }

    /**
     * Tab last shown, 0 or 1. It is kept apart from billNum because tabs can map to items in
     * reverse.
     */
    private int tabNum;

    /**
     * Shows the item for a tab: it maps the tab to an item, copies that item's rows, computes
     * noded, rebuilds the adapter, fills the header texts and makes a new location client. It
     * needs billDetails to be non-empty, a non-empty BusiId on item 0, and non-null LineName and
     * ShipVoyage.
     */
    private void initData(int tabNum) {


        // The field keeps the tab, while the parameter is reassigned below to the mapped item
        // index.
        this.tabNum = tabNum;

        String busiId = billDetails.get(0).BusiId;


        busiId = busiId.substring(busiId.length() - 1, busiId.length());


        // Only the last character of the first item's BusiId counts. When it is not "1" and there
        // are two items, the tabs map to the items in reverse: tab 0 shows item 1 and tab 1 shows
        // item 0. For example, BusiId ending in "2" with tab 0 gives billNum 1. A single item is
        // always item 0.
        if (!busiId.equals("1") && billDetails.size() > 1) {
            if (tabNum == 0) {
                billNum = 1;
            } else {

                billNum = 0;
            }
            // From here the local tabNum is the item index, so the lookups below read the mapped
            // item.
            tabNum = billNum;
        } else {
            billNum = tabNum;

        }

        billDetail = billDetails.get(tabNum);
        // In read-only mode the photo screen is only useful when pictures exist.
        if (onlyRead) {
            if (billDetail.PictureSmallUrl != null && billDetail.PictureSmallUrl.size() != 0) {
                tv_photograph.setEnabled(true);
            } else {
                tv_photograph.setEnabled(false);
            }
        }
        // Refilled in place rather than replaced, so any adapter holding this list sees the new
        // rows.
        this.nodeList.clear();
        if (nodeLists.size() != 0)
            this.nodeList.addAll(nodeLists.get(tabNum));


        // Walks every row and keeps the index of the last reached row; a later match overrides an
        // earlier one. For example, take row 0 as an address row with only PreTime set, row 1 as a
        // container row with no time and no container number, and row 2 unsigned. Only row 0
        // matches, so noded is 0 here and 1 after the increment.
        noded = -1;

        for (int i = 0; i < nodeList.size(); i++) {
            // Delivery container rows count as reached once the row before is signed, or always
            // when the container row is first.
            if (nodeList.get(i).ActionType == 2 && "1".equals(billDetail.DispatchType)) { //送货时，前一节点已签到就是到达

                if (i > 0 && (nodeList.get(i - 1).PreTime != null && !"".equals(nodeList.get(i - 1).PreTime))) {
                    noded = i;
                } else if (i == 0) {
                    noded = i;
                }
            } else if (nodeList.get(i).ActionType == 2 && nodeList.get(i).PreTime != null && !"".equals(nodeList.get(i).PreTime)) {

                //前置有已签到的，就是到达
                noded = i;
            } else if (nodeList.get(i).ActionType == 2 && billDetail.ContainerNo != null && !"".equals(billDetail.ContainerNo)) {

                if ("0".equals(billDetail.BusinessType) && "0".equals(billDetail.DispatchType) && StringUtils.isEmpty(nodeList.get(i).PreTime)) {

                } else {
                    noded = i;
                }


            } else {
                // For a merged row, a signed Aft gives i, and a signed Pre alone gives i-1. After
                // the increment, that makes row i current, so its Aft label can still be signed.
                // For example, row 3 with only Pre signed gives 2, then 3.
                if (nodeList.get(i).ActionType == 1) {
                    if (nodeList.get(i).AftNodeName != null && !"".equals(nodeList.get(i).AftNodeName)) {
                        if (nodeList.get(i).AftTime != null && !"".equals(nodeList.get(i).AftTime)) {//到门待离有送离，就是送离
                            noded = i;
                        } else if (nodeList.get(i).PreTime != null && !"".equals(nodeList.get(i).PreTime)) {//到门待离无送离，有到门，就是到门
                            noded = i - 1;
                        }
                    } else {
                        if (nodeList.get(i).PreTime != null && !"".equals(nodeList.get(i).PreTime)) {
                            Log.e("aaa", "aaa");
                            noded = i;
                        }

                    }
                }

                // Rows of ActionType 0 follow the same rules as ActionType 1.
                if (nodeList.get(i).ActionType == 0) {
                    if (nodeList.get(i).AftNodeName != null && !"".equals(nodeList.get(i).AftNodeName)) {
                        if (nodeList.get(i).AftTime != null && !"".equals(nodeList.get(i).AftTime)) {//到门待离有送离，就是送离
                            noded = i;
                        } else if (nodeList.get(i).PreTime != null && !"".equals(nodeList.get(i).PreTime)) {//到门待离无送离，有到门，就是到门
                            noded = i - 1;
                        }
                    } else {
                        if (nodeList.get(i).PreTime != null && !"".equals(nodeList.get(i).PreTime)) {
                            Log.e("aaa", "aaa");
                            noded = i;
                        }

                    }
                }

            }

        }


        // Turns "last reached" into "first not reached". For example, last reached row 4 gives 5,
        // and nothing reached (-1) gives 0.
        noded = noded + 1;


        // A new adapter on each call ties the list to the current nodeList and noded.
        timelineAdapter = new TimelineAdapter(nodeList);
        lv_nodes.setAdapter(timelineAdapter);


        // A single item shows its BusiId as a plain title; two items show the tab bar instead.
        if (billDetails.size() == 1) {
            tv_title1.setVisibility(View.VISIBLE);
            ll_title2.setVisibility(View.GONE);

            tv_title1.setText(billDetail.BusiId);
        } else {
            tv_title1.setVisibility(View.GONE);
            ll_title2.setVisibility(View.VISIBLE);
        }

        tv_voyage.setText("  船  公  司:" + billDetail.LineName.trim() + "\n" +
                "  船名航次:" + billDetail.ShipVoyage.trim() + "\n" +
                "  提  单  号:" + billDetail.BillNo
        );
        tv_customsmode.setText(billDetail.CustomsMode);
        tv_followremark.setText(billDetail.FollowRemark);
        tv_appointdate.setText(billDetail.AppointDate);
        tv_cutofftime.setText(billDetail.CutoffTime);

        // True whenever the list is non-empty; the count is shown in the label.
        if (billDetail.PictureSmallUrl != null && !"0".equals(billDetail.PictureSmallUrl.size() + "")) {
            tv_photograph.setText("监装拍照(" + billDetail.PictureSmallUrl.size() + ")");
        } else {
            tv_photograph.setText("监装拍照");
        }
        if (!StringUtils.isEmpty(billDetail.RecordedFee)) {
            try {
                // Thousands separators are removed before parsing. For example, "1,200.50" parses
                // to 1200.5, which is above 0, so "￥1,200.50" is shown. A value of 0, or no value,
                // shows the entry label. An unparsable value is caught and leaves the previous text.
                if (Double.parseDouble(billDetail.RecordedFee.replace(",", "")) > 0) {
                    tv_feeinput.setText("￥" + billDetail.RecordedFee);
                } else {
                    tv_feeinput.setText("费用录入");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            tv_feeinput.setText("费用录入");
        }

        // Overwrites the bare remark set above with a labelled one.
        tv_followremark.setText("备注:" + billDetail.FollowRemark);


        // The business and dispatch type pair chooses the labels and the info line, and business
        // type "1" adds Cubage. Any other pair leaves the previous texts in place.
        if ("1".equals(billDetail.BusinessType) && "1".equals(billDetail.DispatchType)) {
            tv_zhx.setText("送货");
            tv_txrq.setText("截仓");
            tv_billinfo.setText(billDetail.ContainerType + " | " + billDetail.Weight + " | " + billDetail.Cubage + "\n" + billDetail.FactoryShortName);
        } else if ("1".equals(billDetail.BusinessType) && "0".equals(billDetail.DispatchType)) {
            tv_zhx.setText("装货");
            tv_txrq.setText("截仓");
            tv_billinfo.setText(billDetail.ContainerType + " | " + billDetail.Weight + " | " + billDetail.Cubage + "\n" + billDetail.FactoryShortName);
        } else if ("0".equals(billDetail.BusinessType) && "1".equals(billDetail.DispatchType)) {
            tv_zhx.setText("送箱");
            tv_txrq.setText("截关");
            tv_billinfo.setText(billDetail.ContainerType + " | " + billDetail.Weight + " | " + billDetail.FactoryShortName);
        } else if ("0".equals(billDetail.BusinessType) && "0".equals(billDetail.DispatchType)) {
            tv_zhx.setText("装箱");
            tv_txrq.setText("截关");
            tv_billinfo.setText(billDetail.ContainerType + " | " + billDetail.Weight + " | " + billDetail.FactoryShortName);
        }


        // With no dispatch phone the icon is grey and not clickable.
        if (billDetail.DispatchPhone == null || "".equals(billDetail.DispatchPhone)) {
            iv_topphone.setImageResource(R.drawable.btn_phone_gray);
            iv_topphone.setClickable(false);
        } else {
            iv_topphone.setImageResource(R.drawable.billdetails_phone_1);
            iv_topphone.setClickable(true);
            iv_topphone.setOnClickListener(this);
        }


        timelineAdapter.notifyDataSetChanged();
        //初始化定位参数

        mLocation = new elLocation(act, new elLocationListener() {
            @Override
            public void onLocationChanged(double lat, double lng, Object extra) {
                BDLocation bdLocation = (BDLocation) extra;
                if (lat == 0) {
                    hander.removeMessages(MLOCATIONFILED);
                    hander.sendEmptyMessage(MLOCATIONFILED);
                } else {
                    mLocationMsg = "MLOCATIONSUCCESS";
                    Log.e("Location", "定位成功" + lat + "==" + lng);
                    SignNode.signNode(billDetail.DispCode, nodeCode, lng, lat, bdLocation.getTime(), new SignNode.SignNodeListener() {
                        @Override
                        public void onSuccess() {
                            if (mProgressBar.isShowing()) {
                                mProgressBar.dismiss();
                            }
                            hander.removeMessages(MLOCATIONFILED);
                            mLocation.stop();
                            Message msg = hander.obtainMessage();
                            msg.what = SUBNODESUCCESS;
                            msg.obj = nodeCode;
                            hander.sendMessage(msg);
                        }

                        @Override
                        public void onFailed() {
                            if (mProgressBar.isShowing()) {
                                mProgressBar.dismiss();
                            }
                            hander.removeMessages(MLOCATIONFILED);
                            hander.sendEmptyMessage(SUBNODEFILE);
                            mLocation.stop();
                        }
                    });
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every Volley request tagged with TAG, which covers each request this screen
        // sends.
        App.gRequestQueue.cancelAll(TAG);
    }


    /**
     * Draws one timeline row per node and wires its taps. It compares each row's position with the
     * outer noded and reads billDetail, onlyRead and tabNum when a row is bound or tapped.
     */
    public class TimelineAdapter extends BaseAdapter {

        private List<BillDetailRealNode> nodes;

        public TimelineAdapter(List<BillDetailRealNode> nodes) {
            this.nodes = nodes;
        }

        @Override
        public int getCount() {
            return nodes.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself; rows are read from nodes directly.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            final ViewHolder holder;
            // Row views are recycled, so each branch below must set visibility, colours,
            // clickability and listeners again rather than rely on defaults.
            if (view == null) {
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.item_billdetails_node, null);
                holder.tv_content = (TextView) view.findViewById(R.id.tv_content);
                holder.tv_node = (TextView) view.findViewById(R.id.tv_node);
                holder.tv_node1 = (TextView) view.findViewById(R.id.tv_node1);
                holder.iv_phone = (ImageView) view.findViewById(R.id.iv_phone);
                holder.ll_content = (LinearLayout) view.findViewById(R.id.ll_content);
                holder.v_topline = view.findViewById(R.id.v_topline);
                holder.v_bottomline = view.findViewById(R.id.v_bottomline);
                holder.iv_state = (ImageView) view.findViewById(R.id.iv_state);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // The first row hides its upper segment and the last row hides its lower one, so the
            // line ends at both ends of the list.
            if (position == 0) {
                holder.v_topline.setVisibility(View.INVISIBLE);
            } else {
                holder.v_topline.setVisibility(View.VISIBLE);
            }

            if (position == getCount() - 1) {
                holder.v_bottomline.setVisibility(View.INVISIBLE);
            } else {
                holder.v_bottomline.setVisibility(View.VISIBLE);
            }

            // The second label is shown only for merged rows that have an Aft node.
            if (nodes.get(position).AftNodeName == null || "".equals(nodes.get(position).AftNodeName)) {
                holder.tv_node1.setVisibility(View.GONE);
            } else {
                holder.tv_node1.setVisibility(View.VISIBLE);
            }
            holder.tv_node.setText(nodes.get(position).Display);

            // Container row: it shows container and seal numbers instead of an address and has no
            // phone icon.
            if (nodes.get(position).ActionType == 2) {

                holder.iv_phone.setVisibility(View.GONE);
                holder.ll_content.setBackgroundResource(R.drawable.billdetail_bg_2);
                // With a container or seal number, the label reads as done. Rows before noded are
                // fully orange, the row at noded is orange above and grey below, and later rows
                // are grey.
                if ((billDetail.SealNo != null && !"".equals(billDetail.SealNo)) || (billDetail.ContainerNo != null && !"".equals(billDetail.ContainerNo))) {
                    if (position < noded) {
                        setNode(holder.tv_node, 0, "报柜");
                        holder.iv_state.setBackgroundResource(R.drawable.billdetail_time_line_1);
                        holder.v_bottomline.setBackgroundColor(orangeColor);
                        holder.v_topline.setBackgroundColor(orangeColor);
                    } else if (position == noded) {
                        setNode(holder.tv_node, 1, "报柜");
                        holder.iv_state.setBackgroundResource(R.drawable.billdetail_time_line_1);
                        holder.v_bottomline.setBackgroundColor(greyColor);
                        holder.v_topline.setBackgroundColor(orangeColor);
                    } else {
                        setNode(holder.tv_node, 1, "报柜");
                        holder.iv_state.setBackgroundResource(R.drawable.billdetail_time_line_3);
                        holder.v_bottomline.setBackgroundColor(greyColor);
                        holder.v_topline.setBackgroundColor(greyColor);
                    }

                    holder.tv_content.setText("柜号 :" + billDetail.ContainerNo + "\n" +
                            "封号 :" + billDetail.SealNo);

                } else {
                    setNode(holder.tv_node, 1, "报柜");
                    if (position < noded) {
                        holder.iv_state.setBackgroundResource(R.drawable.billdetail_time_line_1);
                        holder.v_bottomline.setBackgroundColor(orangeColor);
                        holder.v_topline.setBackgroundColor(orangeColor);
                    } else if (position == noded) {
                        holder.iv_state.setBackgroundResource(R.drawable.billdetail_time_line_1);
                        holder.v_bottomline.setBackgroundColor(greyColor);
                        holder.v_topline.setBackgroundColor(orangeColor);
                    } else {
                        holder.iv_state.setBackgroundResource(R.drawable.billdetail_time_line_3);
                        holder.v_bottomline.setBackgroundColor(greyColor);
                        holder.v_topline.setBackgroundColor(greyColor);
                    }
                    if ("1".equals(billDetail.DispatchType)) {
                        holder.tv_content.setText("");
                    } else
                        holder.tv_content.setText("点击录入柜封号");
                }

                // Opens EntryNumActivity with request 5 for rows at or before noded and saves the
                // row in mPosition for the result. Rows past noded only get a toast, and delivery
                // or read-only mode ignores the tap.
                holder.tv_node.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if ("1".equals(billDetail.DispatchType) || onlyRead) {


                            //送货或只读时不能报柜
                            return;


                        } else {
                            if (position > noded) {
                                Toast.makeText(act, "请先提柜再报柜！", Toast.LENGTH_SHORT).show();
                            } else {
                                Intent it = new Intent(act, EntryNumActivity.class);
                                it.putExtra("numType", tabNum);
                                it.putExtra("onlyRead", onlyRead);
                                it.putExtra("nodeCode", nodes.get(position).PreNodeCode);
                                it.putExtra("SignTime", nodes.get(position).PreTime);
                                it.putExtra("billDetail", billDetail);
                                mPosition = position;
                                startActivityForResult(it, 5);
                            }
                        }


                    }
                });

                // The row body opens the same screen under the same checks as the label.
                holder.ll_content.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if ("1".equals(billDetail.DispatchType) || onlyRead) {

                        } else {
                            if (position > noded) {
                                Toast.makeText(act, "请先提柜再报柜！", Toast.LENGTH_SHORT).show();
                            } else {
                                Intent it = new Intent(act, EntryNumActivity.class);
                                it.putExtra("numType", tabNum);
                                it.putExtra("nodeCode", nodes.get(position).PreNodeCode);
                                it.putExtra("SignTime", nodes.get(position).PreTime);
                                it.putExtra("billDetail", billDetail);
                                mPosition = position;
                                startActivityForResult(it, 5);
                            }
                        }


                    }
                });


                // For delivery the container row keeps its Display text and takes no taps, even
                // after the listeners above were set.
                if ("1".equals(billDetail.DispatchType)) {
                    holder.tv_node.setText(nodes.get(position).Display);

                    holder.tv_node.setClickable(false);
                    holder.ll_content.setClickable(false);
                }
            } else if (nodes.get(position).ActionType == 1 || nodes.get(position).ActionType == 0) {
                holder.ll_content.setClickable(false);


                holder.ll_content.setBackgroundResource(R.drawable.billdetail_bg_1);
                holder.iv_phone.setVisibility(View.VISIBLE);

                holder.iv_phone.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        phone("", nodes.get(position).Telephone);

                    }
                });


                // The content shows the address, then one line for each named step with its time.
                if (nodes.get(position).PreNodeName != null && !"".equals(nodes.get(position).PreNodeName)) {
                    if (nodes.get(position).AftNodeName != null && !"".equals(nodes.get(position).AftNodeName)) {

                        holder.tv_content.setText("地址 :" + nodes.get(position).Address + "\n" +
                                nodes.get(position).PreNodeName + " :" + nodes.get(position).PreTime + "\n" +
                                nodes.get(position).AftNodeName + " :" + nodes.get(position).AftTime);
                    } else {
                        holder.tv_content.setText("地址 :" + nodes.get(position).Address + "\n" +
                                nodes.get(position).PreNodeName + " :" + nodes.get(position).PreTime);
                    }
                } else {
                    holder.tv_content.setText("地址 :" + nodes.get(position).Address);
                }


                // Fully signed means the Aft step is signed, or the row has no Aft step and its
                // Pre step is signed. Both labels then read as done and take no taps, unless the
                // revoke rules below change that.
                if ((nodes.get(position).AftTime != null && !"".equals(nodes.get(position).AftTime))
                        || (((nodes.get(position).AftNodeName == null || "".equals(nodes.get(position).AftNodeName)) && nodes.get(position).PreTime != null && !"".equals(nodes.get(position).PreTime)))) {
                    setNode(holder.tv_node, 0, nodes.get(position).PreNodeName);
                    setNode(holder.tv_node1, 0, nodes.get(position).AftNodeName);
                    // Same as position <= noded; done rows are fully orange.
                    if (position < noded || position == noded) {
                        holder.iv_state.setBackgroundResource(R.drawable.billdetail_time_line_1);
                        holder.v_bottomline.setBackgroundColor(orangeColor);
                        holder.v_topline.setBackgroundColor(orangeColor);
                    } else {
                        holder.iv_state.setBackgroundResource(R.drawable.billdetail_time_line_3);
                        holder.v_bottomline.setBackgroundColor(greyColor);
                        holder.v_topline.setBackgroundColor(greyColor);

                    }


                    holder.tv_node.setClickable(false);
                    holder.tv_node1.setClickable(false);
                } else {
                    // The row is not fully signed: both labels get sign listeners, and the
                    // position checks below decide which label is clickable.
                    setNode(holder.tv_node1, 1, nodes.get(position).AftNodeName);


                    //表示还未进行过签到

                    holder.tv_node.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (onlyRead) {
                                return;
                            }
                            //判断网络
                            if (!NetworkUtils.isNetworkAvailable(act)) {
                                Toast.makeText(act, "网络服务未开启！", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            //判断定位服务
                            if (!isCanLocation(act)) {
                                Toast.makeText(act, "GPS定位服务未开启！", Toast.LENGTH_SHORT).show();
                                return;

                            }
                            // 缺少权限时
                            if (!getGpsPermission()) {
                                return;
                            }

                            mProgressBar.show();
                            nodeCode = nodes.get(position).PreNodeCode;
                            // Starts the fix and then arms the 15 s timeout. The fix callback
                            // clears that timeout on both sign success and failure.
                            mLocation.start();
                            locationFiled();

                        }
                    });
                    holder.tv_node1.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (onlyRead) {
                                return;
                            }
                            //判断网络
                            if (!NetworkUtils.isNetworkAvailable(act)) {
                                Toast.makeText(act, "网络服务未开启！", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            //判断定位服务
                            if (!isCanLocation(act)) {
                                Toast.makeText(act, "GPS定位服务未开启！", Toast.LENGTH_SHORT).show();
                                return;

                            }
                            // 缺少权限时
                            if (!getGpsPermission()) {
                                return;
                            }

                            mProgressBar.show();
                            // The second label signs the merged row's Aft node.
                            nodeCode = nodes.get(position).AftNodeCode;
                            mLocation.start();
                            locationFiled();

                        }
                    });

                    if (position == 0 && noded == -1) {
                        setNode(holder.tv_node, 0, nodes.get(position).PreNodeName);

                        holder.iv_state.setBackgroundResource(R.drawable.billdetail_time_line_1);
                        holder.v_bottomline.setBackgroundColor(greyColor);
                        holder.v_topline.setBackgroundColor(orangeColor);


                        holder.tv_node.setClickable(true);
                        holder.tv_node1.setClickable(true);
                    } else if (position == noded) {
                        if (nodes.get(position).PreTime != null && !"".equals(nodes.get(position).PreTime)) {
                            setNode(holder.tv_node, 0, nodes.get(position).PreNodeName);
                            holder.tv_node.setClickable(false);
                            holder.tv_node1.setClickable(true);
                        } else {
                            setNode(holder.tv_node, 1, nodes.get(position).PreNodeName);
                            holder.tv_node.setClickable(true);
                            holder.tv_node1.setClickable(false);
                        }
                        holder.iv_state.setBackgroundResource(R.drawable.billdetail_time_line_1);
                        holder.v_bottomline.setBackgroundColor(greyColor);
                        holder.v_topline.setBackgroundColor(orangeColor);
                    } else if (position < noded) {
                        setNode(holder.tv_node, 0, nodes.get(position).PreNodeName);
                        setNode(holder.tv_node1, 0, nodes.get(position).AftNodeName);
                        holder.iv_state.setBackgroundResource(R.drawable.billdetail_time_line_1);
                        holder.v_bottomline.setBackgroundColor(orangeColor);
                        holder.v_topline.setBackgroundColor(orangeColor);


                        holder.tv_node.setClickable(false);
                        holder.tv_node1.setClickable(false);
                    } else {
                        setNode(holder.tv_node, 1, nodes.get(position).PreNodeName);

                        holder.iv_state.setBackgroundResource(R.drawable.billdetail_time_line_3);
                        holder.v_bottomline.setBackgroundColor(greyColor);
                        holder.v_topline.setBackgroundColor(greyColor);

                        holder.tv_node.setClickable(false);
                        holder.tv_node1.setClickable(false);
                    }
                }

                // Special case for delivery. The first row stays revocable while node 1 is the
                // container node, the current row is 2 and row 2 is missing or not signed yet.
                // Because of the delivery rule above, the container node counts as reached as
                // soon as row 0 is signed.
                if ("1".equals(billDetail.DispatchType) && position == 0 && noded == 2 && nodes.get(1).ActionType == 2 && (noded == nodes.size() || TextUtils.isEmpty(nodes.get(noded).PreTime))) {

                    holder.tv_node.setClickable(true);
                    final View finalView = holder.tv_node;
                    finalView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //双击撤销签到
                            System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
                            //实现左移，然后最后一个位置更新距离开机的时间
                            mHits[mHits.length - 1] = SystemClock.uptimeMillis();
                            // mHits holds the last two tap times. The revoke runs when the
                            // previous tap is within 500 ms of this one. For example, taps at 10
                            // 000 and 10 300 ms give 10 000 ≥ 10 300 − 500 = 9 800, so it
                            // triggers. The array is shared by every row. nodeCode is set at the
                            // tap, so the revoke dialog sends this row's code.
                            if (mHits[0] >= (SystemClock.uptimeMillis() - 500)) {
                                nodeCode = nodes.get(position).PreNodeCode;
                                cancleSign();
                            }

                        }
                    });
                }

                // The row just before the current one holds the latest signing. Setting a new
                // listener here replaces the sign listener, so a double tap revokes. When that row
                // is the last one, every row is reached and its Pre step is offered.
                if (position == noded - 1) {
                    if (position == nodes.size() - 1) {
                        holder.tv_node.setClickable(true);
                        final View finalView = holder.tv_node;
                        finalView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //双击撤销签到
                                System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
                                //实现左移，然后最后一个位置更新距离开机的时间
                                mHits[mHits.length - 1] = SystemClock.uptimeMillis();
                                if (mHits[0] >= (SystemClock.uptimeMillis() - 500)) {
                                    nodeCode = nodes.get(position).PreNodeCode;
                                    cancleSign();
                                }

                            }
                        });


                    } else {
                        // When the current row is untouched, the previous row's latest step can be
                        // revoked: Aft if it has a time, otherwise Pre. For example, a merged row
                        // with both steps signed revokes its Aft code.
                        if (TextUtils.isEmpty(nodes.get(noded).PreTime)) {
                            View finalView;
                            final String code;
                            if (!TextUtils.isEmpty(nodes.get(position).AftTime)) {
                                holder.tv_node1.setClickable(true);
                                finalView = holder.tv_node1;
                                code = nodes.get(position).AftNodeCode;
                            } else {
                                holder.tv_node.setClickable(true);
                                finalView = holder.tv_node;
                                code = nodes.get(position).PreNodeCode;
                            }

                            finalView.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    //双击撤销签到
                                    System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
                                    //实现左移，然后最后一个位置更新距离开机的时间
                                    mHits[mHits.length - 1] = SystemClock.uptimeMillis();
                                    if (mHits[0] >= (SystemClock.uptimeMillis() - 500)) {
                                        nodeCode = code;
                                        cancleSign();
                                    }

                                }
                            });
                        }
                    }


                } else if (position == noded) {
                    if (!TextUtils.isEmpty(nodes.get(noded).PreTime)) {
                        if (!TextUtils.isEmpty(nodes.get(position).PreTime)) {
                            holder.tv_node.setClickable(true);
                            View finalView = holder.tv_node;
                            finalView.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    //双击撤销签到
                                    System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
                                    //实现左移，然后最后一个位置更新距离开机的时间
                                    mHits[mHits.length - 1] = SystemClock.uptimeMillis();
                                    if (mHits[0] >= (SystemClock.uptimeMillis() - 500)) {
                                        nodeCode = nodes.get(position).PreNodeCode;
                                        cancleSign();
                                    }

                                }
                            });
                        }
                    }

                }

            }
            return view;
        }
    }


    /**
     * Times of the last two taps, shared by every revoke listener in the list.
     */
    long[] mHits = new long[2];

    /**
     * 签到节点撤销签到
     */
    private void cancleSign() {
        new MaterialDialog.Builder(this)
                .title("提示")
                .content("是否撤销签到操作")
                .positiveText("是")
                .negativeText("否")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        cancleSign(billDetail.DispCode, nodeCode, "0", "0");
                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).build().show();
    }

    /**
     * Sends a RevokeNode command whose data holds dispCode, nodeCode, lng, lat and the current
     * time. The server message comes back through hander as CANCLESIGNSUCCESS when ret is 0, and
     * as CANCLESIGN otherwise. A network error sends CANCLESIGN with a fixed text.
     */
    public void cancleSign(final String dispCode, String nodeCode, String lng, String lat) {

        mProgressBar.show();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            try {
                final JSONObject js_data = new JSONObject();
                jsonObject.put("cmd", "RevokeNode");
                js_data.put("dispCode", dispCode);  //dispCode
                js_data.put("nodeCode", nodeCode);//节点编码
                js_data.put("lng", lng);
                js_data.put("lat", lat);
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String time = dateFormat.format(new Date());
                js_data.put("signTime", time);
                jsonObject.put("data", js_data);
            } catch (JSONException e) {
                e.printStackTrace();

            }
            final String json = jsonObject.toString();
            JsonObjectRequest jsonObjectRequest = NetworkUtils.newJsonRequest(json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.e(TAG, response.toString());
                    CommResponse commResponse = JSON.parseObject(response.toString(), CommResponse.class);

                    Message msg = hander.obtainMessage();
                    if (commResponse.getRet() == 0) {
                        msg.what = CANCLESIGNSUCCESS;
                        msg.obj = commResponse.getMsg();
                    } else {
                        msg.what = CANCLESIGN;
                        msg.obj = commResponse.getMsg();
                    }
                    hander.sendMessage(msg);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Message msg = hander.obtainMessage();
                    msg.what = CANCLESIGN;
                    msg.obj = "取消失败";
                    hander.sendMessage(msg);
                }
            });

            // Volley timeout of 10 000 ms with one retry and backoff multiplier 1.0. The tag lets
            // onDestroy cancel it.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
            jsonObjectRequest.setTag(TAG);
            App.gRequestQueue.add(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static class ViewHolder {
        public TextView tv_content;
        public TextView tv_node;
        public TextView tv_node1;

        public ImageView iv_phone;
        public LinearLayout ll_content;
        public View v_topline;
        public View v_bottomline;


        public ImageView iv_state;
    }


    /**
     * Sends a SignNode command and reports SUBNODESUCCESS or SUBNODEFILE to hander with no obj.
     * Taps in the timeline sign through SignNode.signNode in initData's location callback.
     */
    public void postSubNode(String dispCode, String nodeCode, String lng, String lat) {
        mProgressBar.show();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            try {
                final JSONObject js_data = new JSONObject();
                jsonObject.put("cmd", "SignNode");
                js_data.put("dispCode", toDispatchId);//dispCode
                jsonObject.put("dispCode", dispCode);//dispCode
                jsonObject.put("nodeCode", nodeCode);//节点编码
                jsonObject.put("lng", lng);
                jsonObject.put("lat", lat);
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String time = dateFormat.format(new Date());
                jsonObject.put("signTime", time);


            } catch (JSONException e) {
                e.printStackTrace();

            }
            final String json = jsonObject.toString();
            JsonObjectRequest jsonObjectRequest = NetworkUtils.newJsonRequest(json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.e(TAG, response.toString());
                    CommResponse commResponse = JSON.parseObject(response.toString(), CommResponse.class);

                    if (commResponse.getRet() == 0) {
                        hander.sendEmptyMessage(SUBNODESUCCESS);
                    } else {
                        hander.sendEmptyMessage(SUBNODEFILE);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hander.sendEmptyMessage(SUBNODEFILE);
                }
            });

            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
            jsonObjectRequest.setTag(TAG);
            App.gRequestQueue.add(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Loads the order for toDispatchId and always ends with one hander message: SUCCESS with the
     * parsed bean, or NOINTERNET.
     */
    public void postGetDispatchOrderDetail() {

        mProgressBar.show();
        JSONObject js_json = new JSONObject();
        try {

            JSONObject js_data = new JSONObject();

            js_json.put("cmd", "GetDispatchOrderDetail");

            js_data.put("dispCode", toDispatchId);  //dispCode


            js_json.put("data", js_data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The key is the MD5 of the whole request text, computed before the network check. Offline
        // reads and online saves therefore match for the same dispCode.
        final String md5Str = SysUtils.string2MD5(js_json.toString());

        if (!NetworkUtils.isNetworkAvailable(act)) {
            try {
                // Offline, the first cached entry for the key is parsed. No entry or any exception
                // leads to NOINTERNET.
                final List<OfflineCaching> objList = DBManager.getOCList(md5Str);
                if (objList.size() > 0) {
                    String json = objList.get(0).getJson();
                    BillDetailsBean getDispatchInfoBean = JSON.parseObject(json, BillDetailsBean.class);

                    Message msg = hander.obtainMessage();
                    msg.what = SUCCESS;
                    msg.obj = getDispatchInfoBean;
                    hander.sendMessage(msg);
                } else {
                    hander.sendEmptyMessage(NOINTERNET);
                }
            } catch (Exception e) {
                e.printStackTrace();
                hander.sendEmptyMessage(NOINTERNET);
            }
        } else {
            JsonObjectRequest jsonObjectRequest = NetworkUtils.newJsonRequest(js_json.toString(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.e(TAG, response.toString());

                    // Starts at 1, so a response without a readable "ret" counts as failure and is
                    // not cached.
                    int ret = 1;
                    try {
                        ret = response.getInt("ret");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (ret == 0) {
                        // Only successful responses are cached, replacing any earlier copy under
                        // the same key.
                        DBManager.saveOrupdateOfflineCache(md5Str, response.toString());

                        BillDetailsBean getDispatchInfoBean = JSON.parseObject(response.toString(), BillDetailsBean.class);

                        Message msg = hander.obtainMessage();
                        msg.what = SUCCESS;
                        msg.obj = getDispatchInfoBean;
                        hander.sendMessage(msg);

                    } else {
                        hander.sendEmptyMessage(NOINTERNET);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hander.sendEmptyMessage(NOINTERNET);
                }
            });

            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
            jsonObjectRequest.setTag(TAG);
            App.gRequestQueue.add(jsonObjectRequest);
        }
    }


    //打电话
    public void phone(String name, final String phone) {

        if ("".equals(phone)) {
            Toast.makeText(act, "号码为空！", Toast.LENGTH_SHORT).show();
            return;
        }

        String msg = phone;

        if (name != null && !"".equals(name)) {
            msg = name + " : " + phone;
        }

        new MaterialDialog.Builder(act)
                .title("提示")
                .content(msg)
                .positiveText("拨打")
                .negativeText("取消")
                .positiveColorRes(R.color.blue)
                .negativeColorRes(R.color.blue)
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Compares the DialogAction enum names to tell the buttons apart.
                        if ("POSITIVE".equals(which.name())) {
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));

                            startActivity(intent);
                            dialog.dismiss();
                        } else if ("NEGATIVE".equals(which.name())) {
                            dialog.dismiss();
                        }
                    }
                }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 111 with result 1 closes this screen. It is checked before the null-data return,
        // so it works without result data.
        if (requestCode == 111 && resultCode == 1) {
            finish();
        }
        if (data == null) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            // The new fee total is stored on the shown item, and initData shows it on the fee
            // button.
            billDetails.get(billNum).RecordedFee = data.getStringExtra("FeeSum");
            Log.e(TAG, data.getStringExtra("FeeSum"));
            initData(tabNum);

        }
        // Container-number result: it stores container, seal, weight and remark on the item.
        // Without a SyncTime, the row opened in mPosition is stamped with a "MM月dd日 HH:mm" time so
        // initData counts it as reached.
        if (requestCode == 5) {
            Bundle extras = data.getExtras();
            String cab_nums = extras.getString("cabnums");
            String sealNumber = extras.getString("SealNumber");
            String syncTime = extras.getString("SyncTime");
            billDetails.get(billNum).ContainerNo = cab_nums;
            billDetails.get(billNum).SealNo = sealNumber;
            billDetails.get(billNum).ContainerWeight = extras.getString("ContainerWeight");
            billDetails.get(billNum).ConSealNoRemark = extras.getString("ConSealNoRemark");
            if (StringUtils.isEmpty(syncTime)) {
                nodeLists.get(billNum).get(mPosition).PreTime = new SimpleDateFormat("MM月dd日 HH:mm").format(new Date());
            } else {
                billDetails.get(billNum).SyncTime = extras.getString("SyncTime");
            }
            initData(tabNum);

        }


        // The photo result is matched by result code 4, and its picture lists replace the item's
        // lists so the button count updates.
        if (resultCode == 4) {
            //拍照
            billDetails.get(billNum).PictureSmallUrl = data.getStringArrayListExtra("PictureSmallUrl");
            billDetails.get(billNum).PictureUrl = data.getStringArrayListExtra("PictureUrl");
            initData(tabNum);

        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // Swaps the tab styles, then shows tab 0; initData maps the tab to the item.
            case R.id.tv_title21:
                tv_title21.setBackgroundColor(Color.WHITE);
                tv_title21.setTextColor(Color.rgb(2, 160, 251));
                tv_title22.setBackgroundResource(R.drawable.billdetill_bg_select1_shape);
                tv_title22.setTextColor(Color.WHITE);

                initData(0);
                break;
            case R.id.tv_title22:
                tv_title22.setBackgroundColor(Color.WHITE);
                tv_title22.setTextColor(Color.rgb(2, 160, 251));
                tv_title21.setBackgroundResource(R.drawable.billdetill_bg_select1_shape);
                tv_title21.setTextColor(Color.WHITE);

                initData(1);
                break;
            case R.id.iv_lefttop:
                onBackPressed();

                break;


            case R.id.tv_photograph://监装拍照

                // Opens the photo wall with request 4 only after camera and storage permissions
                // are granted. A denial does nothing.
                PermissionUtils.permission("CAMERA", "STORAGE")
                        .callback(new PermissionUtils.SimpleCallback() {
                            @Override
                            public void onGranted() {
                                Intent it = new Intent(act, PhotoWallActivity.class);
                                it.putStringArrayListExtra("PictureSmallUrl", (ArrayList<String>) billDetail.PictureSmallUrl);
                                it.putStringArrayListExtra("PictureUrl", (ArrayList<String>) billDetail.PictureUrl);
                                it.putExtra("BILLID", billDetail.DispCode);
                                it.putExtra("onlyRead", onlyRead);
                                startActivityForResult(it, 4);
                            }


                            @Override
                            public void onDenied() {
                            }
                        }).request();


                break;
            case R.id.iv_topphone:

                phone("", billDetail.DispatchPhone);

                break;
            case R.id.tv_feeinput://费用录入
                Intent intent = new Intent(act, FeeListActivity.class);
                intent.putExtra("DispCode", billDetail.DispCode);
                startActivityForResult(intent, 0);
                break;
            default:
                break;
        }
    }


    /**
     * Action 0 marks a step as done: it prefixes 已 to the name and uses the orange colour. Any
     * other action shows the bare name in grey with the unsigned background.
     */
    public void setNode(TextView tv, int action, String name) {
        if (action == 0) {
            tv.setText("已" + name);
            tv.setBackgroundResource(R.drawable.shp_billdetail_bg);
            tv.setTextColor(orangeColor);


        } else {
            tv.setText(name);
            tv.setBackgroundResource(R.drawable.shp_billdetail_nosign_bg);
            tv.setTextColor(Color.rgb(176, 176, 176));
        }
    }

    /**
     * Marks the attempt as failed until a fix arrives, and posts the 15 000 ms timeout that hander
     * checks against that mark.
     */
    private void locationFiled() {
        mLocationMsg = "MLOCATIONFILED";
        hander.sendEmptyMessageDelayed(MLOCATIONFILED, 15000);
    }

    /**
     * True when either the GPS or the network location provider is enabled.
     */
    public static final boolean isCanLocation(Context context) {

        /**
         * 在在使用GPS定位方法前先进行判断，是否已经开启GPS定位功能
         */

        android.location.LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);


        // 判断是否开启了GPS功能
        boolean isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);


        // 判断是否开启网络定位功能
        boolean isNetWorkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (isGpsProviderEnabled || isNetWorkProviderEnabled) {

            return true;

        } else {

            return false;

        }

    }

    /**
     * Checks coarse location only. When it is missing, shows the permission dialog and returns
     * false, so the tap does nothing more.
     */
    private boolean getGpsPermission() {
        int hasLocationPermission = ContextCompat.checkSelfPermission(BillDetailsActivity.this,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        if (hasLocationPermission == PackageManager.PERMISSION_GRANTED) {

            return true;

        } else {
            SysUtils.showMissingPermissionDialog(this, "定位");
        }
        return false;
    }


}
