/*
 * Shows one directed dispatch order, chosen by the "dispCode" extra, and lets the user call the
 * truck phone, refuse the order or accept it. On open, getHttpVars fetches the prepared order, or
 * reads a cached copy when offline. Each network callback posts a message code to MyHandler, which
 * then drives the UI. MyHandler closes the shared progress bar, builds one or two order cards into
 * rl_content, or shows the refuse and accept result dialogs. The click handlers act only once
 * preparedOrderBean has been filled by a successful load.
 */
package com.prilatec.tcb.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.app.BaseActivity;
import com.prilatec.tcb.auth.UserMgr;
import com.prilatec.tcb.bean.AcceptOrderBean;
import com.prilatec.tcb.bean.GetTruckListAndDriverListBean;
import com.prilatec.tcb.database.DBManager;
import com.prilatec.tcb.database.OfflineCaching;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.NetworkUtils;
import com.prilatec.tcb.utils.StringUtils;
import com.prilatec.tcb.utils.SysUtils;
import com.prilatec.tcb.utils.V;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AcceptOrderActivity extends BaseActivity {
  private static final String TAG = AcceptOrderActivity.class.getSimpleName();
  /**
   * Message codes that the response callbacks post to MyHandler; each value has its own case in
   * handleMessage.
   */
  private final static int SUCCESSLOGIN = 3;
  private static final int NOTLOGIN = 2;
  private static final int REFUSE_SUCCESSLOGIN = 6;
  private static final int NOINTERNET = 4;
  private static final int NOGETDATA = 5;
  private static final int ACCEPT_SUCCESSLOGIN = 7;
  /**
   * One listener serves all four clickable views and branches on the view id.
   */
  private MyClickListener mClickListener = new MyClickListener();
  /**
   * Created during field initialisation on the thread that builds the activity, so messages from
   * network callbacks and the offline path are handled there.
   */
  private MyHandler mHandler = new MyHandler(this);
  private ImageView iv_lefttop;
  private TextView tv_lxdd;
  private TextView tv_jrxx;
  private TextView tv_ykcc;
  private LinearLayout ll_freight;
  private TextView tv_freight;
  private LinearLayout ll_content2;
  private LinearLayout rl_content;
  private String DispCode;
  /**
   * Saved in initVars and passed to both card builders when the order arrives.
   */
  private LayoutInflater inflater;
  /**
   * Stays null until a load succeeds; the click handlers read this null as "no order yet" and the
   * success case in MyHandler returns early on it.
   */
  private AcceptOrderBean preparedOrderBean;

  private TextView tv_titletext;
  /**
   * Holds this activity, used for toasts, dialogs and explicit intents, including those built
   * inside the inner classes.
   */
  private Context mContext = this;
  private String mDispatcherMobile;
  private String teamName;
  private String dispatcher;
  private String TransFee;
  private String TruckTelephone;
  private boolean IsRefuse = false;//是否拒单
  private AcceptOrderBean acceptOrderBean;
  /**
   * Read once, when the activity is constructed; the accept button uses it to pick between the
   * manager flow and the driver flow.
   */
  private int roleType = UserMgr.getInstance().getSysRole();
  private static final int SUCCESSGETTRUCKLISTANDDRIVERLIST = 8;
  /**
   * Filled by the card builders from each prepared order; when two cards are built it ends up
   * holding the second order's code.
   */
  private String TeamCode;
  private GetTruckListAndDriverListBean truckAndDriverListBean;
  private List<GetTruckListAndDriverListBean.Data.Car> carList;
  private List<GetTruckListAndDriverListBean.Data.Driver> driverList;

  /**
   * Layout and views must be bound in initViews before initVars sets text and listeners, so the
   * two calls keep this order.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_accept_order);
    // Records this screen as the current one in the app singleton; onResume sets it again and
    // onDestroy clears it.
    App.getInstance().currentActivityName = TAG;
    initViews();
    initVars();
  }

  /**
   * 初始化视图控件
   */
  private void initViews() {
    rl_content = (LinearLayout) findViewById(R.id.rl_content);
    ll_freight = (LinearLayout) findViewById(R.id.ll_freight);
    ll_content2 = (LinearLayout) findViewById(R.id.ll_content2);
    iv_lefttop = (ImageView) findViewById(R.id.iv_lefttop);
    tv_titletext = (TextView) findViewById(R.id.tv_title);
    tv_lxdd = (TextView) findViewById(R.id.tv_lxdd);
    tv_jrxx = (TextView) findViewById(R.id.tv_jrxx);
    tv_ykcc = (TextView) findViewById(R.id.tv_ykcc);
    tv_freight = (TextView) findViewById(R.id.tv_freight);
  }

  /**
   * 初始变量
   */
  private void initVars() {
    //标题
    tv_titletext.setText("接定向订单");
    inflater = getLayoutInflater();
    //接收数据
    Intent intent = getIntent();
    // Key for every request on this screen; if the extra is absent this is null and is sent as
    // such in each request body.
    DispCode = intent.getStringExtra("dispCode");
    TruckTelephone = intent.getStringExtra("TruckTelephone");
    //点击监听
    iv_lefttop.setOnClickListener(mClickListener);
    tv_lxdd.setOnClickListener(mClickListener);
    tv_jrxx.setOnClickListener(mClickListener);
    tv_ykcc.setOnClickListener(mClickListener);
    // Starts the order load last, after listeners are in place; the buttons still report "no
    // order" until MyHandler has the data.
    getHttpVars();
  }

  private void getTruckListAndDriverListHttp() {
    mProgressBar.show();
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("cmd", "GetTruckListAndDriverList");

      JSONObject jsonParam = new JSONObject();
      jsonParam.put("dispCode", DispCode);
      jsonParam.put("teamCode", TeamCode);
      jsonObject.put("data", jsonParam);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    JsonObjectRequest request = NetworkUtils.newJsonRequest(jsonObject.toString(), new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject jsonObject) {
        try {
          String ret = jsonObject.get("ret").toString();
          String msg = (String) jsonObject.get("msg");
          String result = jsonObject.toString();
          if (!"0".equals(ret)) {
            Message message = mHandler.obtainMessage();
            message.what = NOTLOGIN;
            message.obj = msg;
            mHandler.sendMessage(message);
          } else if ("0".equals(ret)) {
            truckAndDriverListBean = JSON.parseObject(result, GetTruckListAndDriverListBean.class);
            Message handlerMsg = new Message();
            handlerMsg.what = SUCCESSGETTRUCKLISTANDDRIVERLIST;
            mHandler.sendMessage(handlerMsg);
          }
        } catch (JSONException e) {
          mHandler.sendEmptyMessage(NOGETDATA);
          e.printStackTrace();
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError volleyError) {
        mHandler.sendEmptyMessage(NOINTERNET);
      }
    });
    request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
    request.setTag(TAG);
    App.gRequestQueue.add(request);
  }

  /**
   * Loads the prepared order for DispCode and ends by posting SUCCESSLOGIN, NOTLOGIN, NOINTERNET
   * or NOGETDATA to MyHandler. The request body is
   * {"cmd":"GetPrepareOrder","data":{"dispCode":...}}.
   */
  private void getHttpVars() {
    mProgressBar.show();
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("cmd", "GetPrepareOrder");
      JSONObject jsonParam = new JSONObject();
      jsonParam.put("dispCode", DispCode);
      jsonObject.put("data", jsonParam);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // Cache key is the MD5 of the full request text, so the same dispCode gives the same key
    // online and offline; the online branch stores replies under it.
    final String md5Str = SysUtils.string2MD5(jsonObject.toString());

    // Offline path: no request is sent, and the last saved reply for this key stands in for the
    // server answer.
    if (!NetworkUtils.isNetworkAvailable(mContext)) {
      try {
        List<OfflineCaching> data = DBManager.getOCList(md5Str);
        // Only the first cached row is used; no cached row at all is reported like a network
        // failure.
        if (data.size() > 0) {
          preparedOrderBean = JSON.parseObject(data.get(0).getJson(), AcceptOrderBean.class);
          Message msg = new Message();
          msg.what = SUCCESSLOGIN;
          mHandler.sendMessage(msg);
        } else {
          mHandler.sendEmptyMessage(NOINTERNET);
        }
      } catch (Exception e) {
        e.printStackTrace();
        mHandler.sendEmptyMessage(NOGETDATA);
      }
    } else {
      JsonObjectRequest request = NetworkUtils.newJsonRequest(jsonObject.toString(), new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject jsonObject) {
          try {
            // Reading "ret" through toString accepts it as either a number or a string, so 0 and
            // "0" both count as success; a reply without "ret" or "msg" throws JSONException and
            // becomes NOGETDATA.
            String ret = jsonObject.get("ret").toString();
            String msg = (String) jsonObject.get("msg");
            String result = jsonObject.toString();
            // A nonzero ret carries the server's msg text to MyHandler, which shows it as a toast.
            if (!"0".equals(ret)) {
              Message message = mHandler.obtainMessage();
              message.what = NOTLOGIN;
              message.obj = msg;
              mHandler.sendMessage(message);
            } else if ("0".equals(ret)) {
              // The raw success reply is cached before parsing, so a later offline open of the
              // same order can show it.
              DBManager.saveOrupdateOfflineCache(md5Str, result);
              preparedOrderBean = JSON.parseObject(result, AcceptOrderBean.class);
              Message handlerMsg = new Message();
              handlerMsg.what = SUCCESSLOGIN;
              mHandler.sendMessage(handlerMsg);
            }
          } catch (JSONException e) {
            mHandler.sendEmptyMessage(NOGETDATA);
            e.printStackTrace();
          }
        }
      }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
          mHandler.sendEmptyMessage(NOINTERNET);
        }
      });
      // 10 s initial timeout, one retry, backoff multiplier 1.0: Volley adds timeout × multiplier,
      // so the retry waits 10000 + 10000 = 20000 ms.
      request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
      // The tag lets onDestroy cancel this request together with every other request from this
      // screen.
      request.setTag(TAG);
      App.gRequestQueue.add(request);
    }
  }

  /**
   * 拒单
   */
  private void refuseOrdersHttp() {
    // Sends RefuseOrderDispatch for DispCode; on success MyHandler disables both action buttons
    // and offers to go home or take the next order.
    mProgressBar.show();
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("cmd", "RefuseOrderDispatch");
      JSONObject jsonParam = new JSONObject();
      jsonParam.put("dispCode", DispCode);
      jsonObject.put("data", jsonParam);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    JsonObjectRequest request = NetworkUtils.newJsonRequest(jsonObject.toString(), new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject jsonObject) {
        try {
          String ret = jsonObject.get("ret").toString();
          String msg = (String) jsonObject.get("msg");
          String result = jsonObject.toString();
          // This failure is handled right here, toast plus progress dismissal, instead of going
          // through MyHandler, so the NOTLOGIN case is not used for refusals.
          if (!"0".equals(ret)) {
            Toast.makeText(AcceptOrderActivity.this, msg, Toast.LENGTH_SHORT).show();
            mProgressBar.dismiss();
          } else if ("0".equals(ret)) {
            Message handlerMsg = new Message();
            handlerMsg.what = REFUSE_SUCCESSLOGIN;
            mHandler.sendMessage(handlerMsg);
          }
        } catch (JSONException e) {
          mHandler.sendEmptyMessage(NOGETDATA);
          e.printStackTrace();
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError volleyError) {
        mHandler.sendEmptyMessage(NOINTERNET);
      }
    });
    request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
    request.setTag(TAG);
    App.gRequestQueue.add(request);
  }

  /**
   * 接单
   */
  private void acceptOrdersHttp() {
    // Sends AcceptOrderDispatch for DispCode; success posts ACCEPT_SUCCESSLOGIN, a nonzero ret
    // posts NOTLOGIN with the server message.
    mProgressBar.show();
    HashMap<String, String> params = new HashMap<String, String>();
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("cmd", "AcceptOrderDispatch");
      JSONObject jsonParam = new JSONObject();
      jsonParam.put("dispCode", DispCode);
      jsonObject.put("data", jsonParam);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    JsonObjectRequest request = NetworkUtils.newJsonRequest(jsonObject.toString(), new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject jsonObject) {
        try {
          String ret = jsonObject.get("ret").toString();
          String msg = (String) jsonObject.get("msg");
          String result = jsonObject.toString();
          if (!"0".equals(ret)) {
            Message message = mHandler.obtainMessage();
            message.what = NOTLOGIN;
            message.obj = msg;
            mHandler.sendMessage(message);
          } else if ("0".equals(ret)) {
            Message handlerMsg = new Message();
            handlerMsg.what = ACCEPT_SUCCESSLOGIN;
            mHandler.sendMessage(handlerMsg);
          }
        } catch (JSONException e) {
          mHandler.sendEmptyMessage(NOGETDATA);
          e.printStackTrace();
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError volleyError) {
        mHandler.sendEmptyMessage(NOINTERNET);
      }
    });
    request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
    request.setTag(TAG);
    App.gRequestQueue.add(request);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Restores the current-screen marker when returning, since another screen may have replaced it
    // while this one was in the background.
    App.getInstance().currentActivityName = TAG;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    App.getInstance().currentActivityName = "";
    // Cancels every queued or running request tagged with this screen, so Volley delivers no
    // listener callback after destruction.
    App.gRequestQueue.cancelAll(TAG);
  }

  /**
   * Each action button is checked against preparedOrderBean first; while no order has loaded, each
   * shows the same "no order" toast.
   */
  private class MyClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.iv_lefttop:
          finish();
          break;
        case R.id.tv_lxdd:
          if (preparedOrderBean != null) {
            // Here break leaves the whole switch, so no call is placed when TruckTelephone is null
            // or empty.
            if (StringUtils.isEmpty(TruckTelephone)) {
              CommonUtils.show(mContext, "无调度电话");
              break;
            }
            // ACTION_CALL dials at once, without opening the dialer, and Android requires the
            // CALL_PHONE permission for it.
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + TruckTelephone));
            startActivity(intent);
          } else {
            CommonUtils.show(mContext, "暂无订单");
          }
          break;
        case R.id.tv_jrxx:
          if (preparedOrderBean != null) {
            refuseOrdersHttp();//接口拒单
          } else {
            CommonUtils.show(mContext, "暂无订单");
          }
          break;
        case R.id.tv_ykcc:
          if (preparedOrderBean != null) {
            // Role 2 hands the order over to BossAcceptOrderActivity through its static
            // toDispatchId field and closes this screen; it sends no accept request from here.
            if (2 == roleType) {//经理
              BossAcceptOrderActivity.toDispatchId = DispCode;
              Intent intent = new Intent(mContext, BossAcceptOrderActivity.class);
              startActivity(intent);
              finish();
            } else {
              // Role 1 accepts directly and clears MainActivity.hasLoadSignNode; any role other
              // than 1 or 2 makes this button do nothing.
              if (1 == roleType) {//司机
                acceptOrdersHttp();
                MainActivity.hasLoadSignNode=false;
              }
            }
          } else {
            CommonUtils.show(mContext, "暂无订单");
          }
          break;
        default:
          break;
      }
    }

  }

  /**
   * 构建容器，放入数据
   */
  private void buildContainer(
    LayoutInflater inflater, AcceptOrderBean.Data.PrepareOrder preparedOrder, boolean isDouble) {
    // Fills one single-layout order card and appends it to rl_content. Precondition:
    // preparedOrder.NodeList has at least three entries, each with a non-null MoreFactory list, or
    // get and size throw. With isDouble false the order's Fee goes into the shared freight field.
    String businessType = "";//业务类型 1-出口 0-进口
    String dispatchType = "";//运输方式 0-回程 1-去程
    // Inflating with a null parent drops the root's XML layout_* attributes, so addView gives the
    // card the container's default layout params.
    final RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.item_accept_order, null);
    rl_content.addView(rl);
    String teamName = preparedOrder.TeamName;//车队名称
    String Dispatcher = preparedOrder.Dispatcher;//调度员名称
    String DispTime = preparedOrder.DispTime;//调度时间
    String ShipVoyage = preparedOrder.ShipVoyage;//船名航次
    String BillNo = preparedOrder.BillNo;//提单号
    businessType = preparedOrder.BusinessType;
    dispatchType = preparedOrder.DispatchType;
    String BeginTime = preparedOrder.BeginTime;//提箱日期
    String CustomsMode = preparedOrder.CustomsMode;//查货区
    String EndTime = preparedOrder.EndTime;//截柜日期
    String ContainerType = preparedOrder.ContainerType;//集装箱类型
    String Piece = preparedOrder.Piece;//件数
    String Weight = preparedOrder.Weight;//重量
    String Cubage = preparedOrder.Cubage;//体积
    String factoryShortName = preparedOrder.FactoryShortName;//送货点
    String followRemark = preparedOrder.FollowRemark;//备注
    List<AcceptOrderBean.Data.PrepareOrder.Node> nodeList = preparedOrder.NodeList;//提取工厂列表

    String Fee = preparedOrder.Fee;//运费
    String DispatcherMobile = preparedOrder.DispatcherMobile;//调度电话
    this.TeamCode = preparedOrder.TeamCode;//司机车队编码
    /**
     * 初始化视图
     */
    TextView tv_ktwl = (TextView) rl.findViewById(R.id.tv_ktwl);
    TextView tv_hmhc = (TextView) rl.findViewById(R.id.tv_hmhc);
    TextView tv_shipname = (TextView) rl.findViewById(R.id.tv_shipname);
    TextView tv_tdh = (TextView) rl.findViewById(R.id.tv_tdh);
    TextView tv_zhx = (TextView) rl.findViewById(R.id.tv_zhx);
    TextView tv_txrq = (TextView) rl.findViewById(R.id.tv_txrq);
    TextView tv_chq = (TextView) rl.findViewById(R.id.tv_chq);
    TextView tv_jc = (TextView) rl.findViewById(R.id.tv_jc);
    TextView tv_jcrq = (TextView) rl.findViewById(R.id.tv_jcrq);
    TextView tv_csh = (TextView) rl.findViewById(R.id.tv_csh);
    TextView tv_sjdzs = (TextView) rl.findViewById(R.id.tv_sjdzs);
    TextView tv_bzh = (TextView) rl.findViewById(R.id.tv_bzh);
    LinearLayout rl_circle_1 = V.f(this, R.id.rl_circle_1);
    LinearLayout rl_circle_22 = V.f(this, R.id.rl_circle_22);
    LinearLayout rl_circle_3 = V.f(this, R.id.rl_circle_3);
    /**
     * 设置数据到视图
     */
    tv_ktwl.setText(teamName + "  " + Dispatcher + "  " + DispTime);
    // LineName is the only field blanked when null or empty; other null fields are concatenated by
    // Java as the text "null".
    tv_shipname.setText("船  公  司  " + (TextUtils.isEmpty(preparedOrder.LineName) ? "" : preparedOrder.LineName));
    tv_hmhc.setText("船名航次  " + ShipVoyage);
    tv_tdh.setText("提  单  号  " + BillNo);
    tv_sjdzs.setVisibility(View.VISIBLE);
    // The two flags pick labels and the detail line. Example: businessType "1", dispatchType "1"
    // with Piece "10", Weight "2.5", Cubage "3" gives "送货", "截仓" and "10 | 2.5 | 3". Import orders
    // ("0") show ContainerType | Weight | factory instead and hide tv_sjdzs. Any other pair leaves
    // the layout's default texts, with tv_sjdzs visible.
    if ("1".equals(businessType) && "1".equals(dispatchType)) {//出口送
      tv_zhx.setText("送货");
      tv_jc.setText("截仓");
      tv_csh.setText(Piece + " | " + Weight + " | " + Cubage);
      tv_sjdzs.setText(factoryShortName);
    } else if ("1".equals(businessType) && "0".equals(dispatchType)) {//出口回
      tv_zhx.setText("装货");
      tv_jc.setText("截仓");
      tv_csh.setText(Piece + " | " + Weight + " | " + Cubage);
      tv_sjdzs.setText(factoryShortName);
    } else if ("0".equals(businessType) && "1".equals(dispatchType)) {//进口去
      tv_zhx.setText("送箱");
      tv_jc.setText("截关");
      tv_csh.setText(ContainerType + " | " + Weight + " | " + factoryShortName);
      tv_sjdzs.setText("");
      tv_sjdzs.setVisibility(View.GONE);
    } else if ("0".equals(businessType) && "0".equals(dispatchType)) {//进口回
      tv_zhx.setText("装箱");
      tv_jc.setText("截关");
      tv_csh.setText(ContainerType + " | " + Weight + " | " + factoryShortName);
      tv_sjdzs.setText("");
      tv_sjdzs.setVisibility(View.GONE);
    }
    tv_txrq.setText(BeginTime);
    tv_chq.setText(CustomsMode);
    tv_jcrq.setText(EndTime);
    tv_bzh.setText("备        注：  " + followRemark);

    // Each of the first three nodes fills its own circle container with one inflated row per
    // factory name, in list order; an empty MoreFactory list adds nothing.
    if (nodeList.get(0).MoreFactory.size() > 0) {
      List<String> MoreFactory_0 = nodeList.get(0).MoreFactory;
      for (int i = 0; i < MoreFactory_0.size(); i++) {
        RelativeLayout rl_0 = (RelativeLayout) inflater.inflate(R.layout.item_content, null);
        TextView tv_tkg_0 = (TextView) rl_0.findViewById(R.id.tv_tkg);
        tv_tkg_0.setText(MoreFactory_0.get(i));
        rl_circle_1.addView(rl_0);
      }
    }

    if (nodeList.get(1).MoreFactory.size() > 0) {
      List<String> MoreFactory_1 = nodeList.get(1).MoreFactory;
      for (int i = 0; i < MoreFactory_1.size(); i++) {
        RelativeLayout rl_1 = (RelativeLayout) inflater.inflate(R.layout.item_content, null);
        TextView tv_tkg_1 = (TextView) rl_1.findViewById(R.id.tv_tkg);
        tv_tkg_1.setText(MoreFactory_1.get(i));
        rl_circle_22.addView(rl_1);
      }
    }

    if (nodeList.get(2).MoreFactory.size() > 0) {
      List<String> MoreFactory_2 = nodeList.get(2).MoreFactory;
      for (int i = 0; i < MoreFactory_2.size(); i++) {
        RelativeLayout rl_2 = (RelativeLayout) inflater.inflate(R.layout.item_content, null);
        TextView tv_tkg_2 = (TextView) rl_2.findViewById(R.id.tv_tkg);
        tv_tkg_2.setText(MoreFactory_2.get(i));
        rl_circle_3.addView(rl_2);
      }
    }
    this.mDispatcherMobile = DispatcherMobile;//调度电话
    // Only the card built with isDouble false writes the freight text, so the fee on screen is
    // always the first order's; a card built with isDouble true hides its own ll_content_0
    // section.
    if (isDouble) {
      LinearLayout ll_content_0 = (LinearLayout) rl.findViewById(R.id.ll_content_0);
      ll_content_0.setVisibility(View.GONE);
    } else {
      tv_freight.setText(Fee);//车架运费
    }
  }

  /**
   * 构建容器，放入数据
   */
  private void buildContainerDouble(
    LayoutInflater inflater, AcceptOrderBean.Data.PrepareOrder preparedOrder, boolean isDouble) {
    // Same mapping as buildContainer, but uses the double layout and its *_double circle
    // containers, and sets no shipping-line text; MyHandler calls it for the second order only,
    // with isDouble true.
    String businessType = "";//业务类型 1-出口 0-进口
    String dispatchType = "";//运输方式 0-回程 1-去程
    // Appended after the first card, so rl_content shows the orders in the server's item order.
    final RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.item_accept_order_double, null);
    rl_content.addView(rl);
    String teamName = preparedOrder.TeamName;//车队名称
    String Dispatcher = preparedOrder.Dispatcher;//调度员名称
    String DispTime = preparedOrder.DispTime;//调度时间
    String ShipVoyage = preparedOrder.ShipVoyage;//船名航次
    String BillNo = preparedOrder.BillNo;//提单号
    businessType = preparedOrder.BusinessType;
    dispatchType = preparedOrder.DispatchType;
    String BeginTime = preparedOrder.BeginTime;//提箱日期
    String CustomsMode = preparedOrder.CustomsMode;//查货区
    String EndTime = preparedOrder.EndTime;//截柜日期
    String ContainerType = preparedOrder.ContainerType;//集装箱类型
    String Piece = preparedOrder.Piece;//件数
    String Weight = preparedOrder.Weight;//重量
    String Cubage = preparedOrder.Cubage;//体积
    String factoryShortName = preparedOrder.FactoryShortName;//送货点
    String followRemark = preparedOrder.FollowRemark;//备注
    List<AcceptOrderBean.Data.PrepareOrder.Node> nodeList = preparedOrder.NodeList;//提取工厂列表

    String Fee = preparedOrder.Fee;//运费
    String DispatcherMobile = preparedOrder.DispatcherMobile;//调度电话
    this.TeamCode = preparedOrder.TeamCode;
    /**
     * 初始化视图
     */
    TextView tv_ktwl = (TextView) rl.findViewById(R.id.tv_ktwl);
    TextView tv_hmhc = (TextView) rl.findViewById(R.id.tv_hmhc);
    TextView tv_tdh = (TextView) rl.findViewById(R.id.tv_tdh);
    TextView tv_zhx = (TextView) rl.findViewById(R.id.tv_zhx);
    TextView tv_txrq = (TextView) rl.findViewById(R.id.tv_txrq);
    TextView tv_chq = (TextView) rl.findViewById(R.id.tv_chq);
    TextView tv_jc = (TextView) rl.findViewById(R.id.tv_jc);
    TextView tv_jcrq = (TextView) rl.findViewById(R.id.tv_jcrq);
    TextView tv_csh = (TextView) rl.findViewById(R.id.tv_csh);
    TextView tv_sjdzs = (TextView) rl.findViewById(R.id.tv_sjdzs);
    TextView tv_bzh = (TextView) rl.findViewById(R.id.tv_bzh);
    LinearLayout rl_circle_1_double = V.f(this, R.id.rl_circle_1_double);
    LinearLayout rl_circle_22_double = V.f(this, R.id.rl_circle_22_double);
    LinearLayout rl_circle_3_double = V.f(this, R.id.rl_circle_3_double);
    /**
     * 设置数据到视图
     */
    tv_ktwl.setText(teamName + "  " + Dispatcher + "  " + DispTime);
    tv_hmhc.setText("船名航次  " + ShipVoyage);
    tv_tdh.setText("提  单  号  " + BillNo);
    tv_sjdzs.setVisibility(View.VISIBLE);
    if ("1".equals(businessType) && "1".equals(dispatchType)) {//出口送
      tv_zhx.setText("送货");
      tv_jc.setText("截仓");
      tv_csh.setText(Piece + " | " + Weight + " | " + Cubage);
      tv_sjdzs.setText(factoryShortName);
    } else if ("1".equals(businessType) && "0".equals(dispatchType)) {//出口回
      tv_zhx.setText("装货");
      tv_jc.setText("截仓");
      tv_csh.setText(Piece + " | " + Weight + " | " + Cubage);
      tv_sjdzs.setText(factoryShortName);
    } else if ("0".equals(businessType) && "1".equals(dispatchType)) {//进口去
      tv_zhx.setText("送箱");
      tv_jc.setText("截关");
      tv_csh.setText(ContainerType + " | " + Weight + " | " + factoryShortName);
      tv_sjdzs.setText("");
      tv_sjdzs.setVisibility(View.GONE);
    } else if ("0".equals(businessType) && "0".equals(dispatchType)) {//进口回
      tv_zhx.setText("装箱");
      tv_jc.setText("截关");
      tv_csh.setText(ContainerType + " | " + Weight + " | " + factoryShortName);
      tv_sjdzs.setText("");
      tv_sjdzs.setVisibility(View.GONE);
    }
    tv_txrq.setText(BeginTime);
    tv_chq.setText(CustomsMode);
    tv_jcrq.setText(EndTime);
    tv_bzh.setText("备        注：  " + followRemark);

    if (nodeList.get(0).MoreFactory.size() > 0) {
      List<String> MoreFactory_0 = nodeList.get(0).MoreFactory;
      for (int i = 0; i < MoreFactory_0.size(); i++) {
        RelativeLayout rl_0 = (RelativeLayout) inflater.inflate(R.layout.item_content, null);
        TextView tv_tkg_0 = (TextView) rl_0.findViewById(R.id.tv_tkg);
        tv_tkg_0.setText(MoreFactory_0.get(i));
        rl_circle_1_double.addView(rl_0);
      }
    }

    if (nodeList.get(1).MoreFactory.size() > 0) {
      List<String> MoreFactory_1 = nodeList.get(1).MoreFactory;
      for (int i = 0; i < MoreFactory_1.size(); i++) {
        RelativeLayout rl_1 = (RelativeLayout) inflater.inflate(R.layout.item_content, null);
        TextView tv_tkg_1 = (TextView) rl_1.findViewById(R.id.tv_tkg);
        tv_tkg_1.setText(MoreFactory_1.get(i));
        rl_circle_22_double.addView(rl_1);
      }
    }

    if (nodeList.get(2).MoreFactory.size() > 0) {
      List<String> MoreFactory_2 = nodeList.get(2).MoreFactory;
      for (int i = 0; i < MoreFactory_2.size(); i++) {
        RelativeLayout rl_2 = (RelativeLayout) inflater.inflate(R.layout.item_content, null);
        TextView tv_tkg_2 = (TextView) rl_2.findViewById(R.id.tv_tkg);
        tv_tkg_2.setText(MoreFactory_2.get(i));
        rl_circle_3_double.addView(rl_2);
      }
    }
    this.mDispatcherMobile = DispatcherMobile;//调度电话
    // Called with true, so this card's ll_content_0 section is hidden and tv_freight keeps the
    // first order's fee.
    if (isDouble) {
      LinearLayout ll_content_0 = (LinearLayout) rl.findViewById(R.id.ll_content_0);
      ll_content_0.setVisibility(View.GONE);
    } else {
      tv_freight.setText(Fee);//车架运费
    }
  }

  /**
   * 接口解析
   */
  public class MyHandler extends Handler {
    WeakReference<Activity> mActivity;

    public MyHandler(Activity activity) {
      mActivity = new WeakReference<Activity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      // Runs before the switch, so every result, success or failure, ends the progress indicator
      // opened by the request.
      if (mProgressBar.isShowing()) {
        mProgressBar.dismiss();
      }
      switch (msg.what) {
        case SUCCESSLOGIN:
          // The load result is read from the field that the callback or offline path set before
          // posting; a missing or empty item list leaves the screen without cards.
          if (preparedOrderBean == null) {
            return;
          }
          List<AcceptOrderBean.Data.PrepareOrder> itemList = preparedOrderBean.data.item;
          if (itemList == null || itemList.size() == 0) {
            return;
          }
          // At most two orders are shown: item 0 as the single card with the fee, item 1 as the
          // double card; any further items are ignored.
          buildContainer(inflater, preparedOrderBean.data.item.get(0), false);
          if (itemList.size() > 1) {
            buildContainerDouble(inflater, preparedOrderBean.data.item.get(1), true);
          }
          // The freight row and the second content area are revealed only after at least one card
          // was built.
          ll_freight.setVisibility(View.VISIBLE);
          ll_content2.setVisibility(View.VISIBLE);
          break;
        case NOTLOGIN:
          String msgNotLogin = (String) msg.obj;
          CommonUtils.show(mContext, msgNotLogin);
          break;
        case REFUSE_SUCCESSLOGIN:
          // Both action buttons stop responding to clicks once the server has taken the refusal,
          // so it cannot be sent a second time from this screen.
          tv_ykcc.setClickable(false);
          tv_jrxx.setClickable(false);
          new MaterialDialog.Builder(mContext)
            .title("今日休息")
            .content("拒绝接单成功")
            .positiveText("主页")
            .negativeText("接下一单")
            .positiveColorRes(R.color.blue)
            .negativeColorRes(R.color.blue)
            .onAny(new MaterialDialog.SingleButtonCallback() {
              @Override
              public void onClick(MaterialDialog dialog, DialogAction which) {
                // The dialog's DialogAction enum constant is matched by name; only the positive
                // and negative buttons are configured, so these two branches cover every button
                // press.
                if ("POSITIVE".equals(which.name())) {
                  Intent intent = new Intent(mContext, MainActivity.class);
                  intent.putExtra("BILLID", DispCode);
                  // CLEAR_TOP brings an existing MainActivity to the front and removes the
                  // activities above it, passing the dispatch code as BILLID.
                  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  startActivity(intent);
                  finish();
                } else if ("NEGATIVE".equals(which.name())) {
                  Intent intent = new Intent(mContext, GetOrderActivity.class);
                  startActivity(intent);
                  finish();
                }
              }
            })
            .show();
          break;
        case NOINTERNET:
          CommonUtils.show(mContext, "网络不给力，请稍后再试！");
          break;
        case NOGETDATA:
          CommonUtils.show(mContext, "解析数据失败，服务器异常");
          break;
        case ACCEPT_SUCCESSLOGIN:
          CommonUtils.show(mContext, "接单成功");
          // As after a refusal, both buttons become unclickable so the accept request cannot be
          // sent again from this screen.
          tv_ykcc.setClickable(false);
          tv_jrxx.setClickable(false);
          /*    等待出车小弹窗 */
          new MaterialDialog.Builder(mContext)
            .title("接单成功")
            .content("")
            .positiveText("出车")
            .negativeText("接下一单")
            .positiveColorRes(R.color.blue)
            .negativeColorRes(R.color.blue)
            .onAny(new MaterialDialog.SingleButtonCallback() {
              @Override
              public void onClick(MaterialDialog dialog, DialogAction which) {
                // "出车" opens the bill details for this dispatch code; "接下一单" goes back to order
                // taking; both close this screen.
                if ("POSITIVE".equals(which.name())) {
                  Intent intent = new Intent(mContext, BillDetailsActivity.class);
                  intent.putExtra("BILLID", DispCode);
                  startActivity(intent);
                  finish();
                } else if ("NEGATIVE".equals(which.name())) {
                  Intent intent = new Intent(mContext, GetOrderActivity.class);
                  startActivity(intent);
                  finish();
                }
              }
            })
            .show();
          break;
        case SUCCESSGETTRUCKLISTANDDRIVERLIST:
          if (truckAndDriverListBean == null) {
            return;
          }
          carList = truckAndDriverListBean.data.truckList;
          driverList = truckAndDriverListBean.data.driverList;
          break;
        default:
          super.handleMessage(msg);
          break;
      }
    }
  }
}
