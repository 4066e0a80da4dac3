/*
 * Describes one sign-in node of a dispatch and carries the code that reports a sign-in to the
 * server. parseSignNode builds the list of unsigned nodes from a server reply, giving each a
 * NodeCode of the form dispCode|nodeCode, a region centre and a time window; SignNodeDao stores
 * these objects in SIGN_NODE keyed on that NodeCode. sign later splits the NodeCode back into its
 * two parts and passes them, with the recorded X, Y and SignTime, to signNode, which posts a
 * SignNode command through the shared Volley queue and reports the outcome to a SignNodeListener.
 */
package com.prilatec.tcb.database;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.bean.CommResponse;
import com.prilatec.tcb.utils.NetworkUtils;
import com.prilatec.tcb.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignNode
{
	/**
	 * Combined key "dispCode|nodeCode" when built by parseSignNode; sign depends on that single
	 * separator.
	 */
	private String NodeCode;
	private Integer NodeType;
	private String Action;
	/**
	 * Mean of the Region vertices, set by parseSignNode together with RgnY.
	 */
	private Double RgnX;
	private Double RgnY;
	/**
	 * Empty string for nodes parsed as not yet signed.
	 */
	private String SignTime;
	/**
	 * Sent as the longitude by sign, with Y as the latitude; parseSignNode starts both at 0.
	 */
	private Double X;
	private Double Y;
	/**
	 * Seconds since the epoch when set by parseSignNode; EndTime defaults to 30 days after
	 * parsing.
	 */
	private Integer BeginTime;
	private Integer EndTime;
	/**
	 * Starts false in parseSignNode; SignNodeDao stores it as 1 or 0.
	 */
	private Boolean HasEnter;


	public SignNode(){
    }

    public SignNode(String signNode) {
        this.NodeCode = signNode;
    }

	/**
	 * Argument order matches the SignNodeDao column order, which its readEntity relies on.
	 */
	public SignNode(String NodeCode, Integer NodeType, String Action, Double RgnX, Double RgnY, String SignTime, Double X, Double Y, Integer BeginTime, Integer EndTime, Boolean HasEnter){
		this.NodeCode = NodeCode;
		this.NodeType = NodeType;
		this.Action = Action;
		this.RgnX = RgnX;
		this.RgnY = RgnY;
		this.SignTime = SignTime;
		this.X = X;
		this.Y = Y;
		this.BeginTime = BeginTime;
		this.EndTime = EndTime;
		this.HasEnter = HasEnter;
	}

	public String getNodeCode() {
		return NodeCode;
	}
	public void setNodeCode(String NodeCode) {
		this.NodeCode = NodeCode;
	}

	public Integer getNodeType() {
		return NodeType;
	}
	public void setNodeType(Integer NodeType) {
		this.NodeType = NodeType;
	}

	public String getAction() {
		return Action;
	}
	public void setAction(String Action) {
		this.Action = Action;
	}

	public Double getRgnX() {
		return RgnX;
	}
	public void setRgnX(Double RgnX) {
		this.RgnX = RgnX;
	}

	public Double getRgnY() {
		return RgnY;
	}
	public void setRgnY(Double RgnY) {
		this.RgnY = RgnY;
	}

	public String getSignTime() {
		return SignTime;
	}
	public void setSignTime(String SignTime) {
		this.SignTime = SignTime;
	}

	public Double getX() {
		return X;
	}
	public void setX(Double X) {
		this.X = X;
	}

	public Double getY() {
		return Y;
	}
	public void setY(Double Y) {
		this.Y = Y;
	}

	public Integer getBeginTime() {
		return BeginTime;
	}
	public void setBeginTime(Integer BeginTime) {
		this.BeginTime = BeginTime;
	}

	public Integer getEndTime() {
		return EndTime;
	}
	public void setEndTime(Integer EndTime) {
		this.EndTime = EndTime;
	}

	public Boolean getHasEnter() {
		return HasEnter;
	}
	public void setHasEnter(Boolean HasEnter) {
		this.HasEnter = HasEnter;
	}

    /**
     * Sends {"cmd":"SignNode","data":{dispCode,nodeCode,lng,lat,signTime}} and reports the result
     * asynchronously; listener may be null, in which case the outcome is dropped.
     */
    public static void signNode(String dispCode,String nodeCode, double lng, double lat, String signTime,
                                final SignNodeListener listener){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cmd", "SignNode");
            JSONObject data = new JSONObject();
            data.put("dispCode", dispCode);
            data.put("nodeCode", nodeCode);
            // JSONObject.put throws JSONException for NaN or infinite doubles, which the catch
            // below turns into onFailed.
            data.put("lng", lng);
            data.put("lat", lat);
            data.put("signTime", signTime);
            jsonObject.put("data", data);
            JsonObjectRequest req = NetworkUtils.newJsonRequest(jsonObject.toString(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.e("SignNode", response.toString());
                    // ret 0 counts as success; any other value is reported as a failure with no
                    // detail passed on.
                    CommResponse commResponse = JSON.parseObject(response.toString(), CommResponse.class);
                    if (commResponse.getRet() == 0) {
                        if (listener != null) listener.onSuccess();
                    } else {
                        if (listener != null) listener.onFailed();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError arg0) {
                    // Network errors and timeouts end here, again with no detail passed to the
                    // listener.
                    if (listener != null) listener.onFailed();
                }
            });
            // 10000 ms timeout, zero retries and backoff multiplier 1, so a slow sign-in fails
            // after one 10-second attempt rather than being sent twice.
            DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(10000, 0, 1f);
            req.setRetryPolicy(retryPolicy);
            // The request runs on the shared queue, so both callbacks arrive after this method has
            // returned.
            App.gRequestQueue.add(req);
        } catch (Exception e) {
            e.printStackTrace();
            // An exception while building or queueing the request is reported as a failure, so on
            // this path the listener still hears back once.
            if (listener != null) listener.onFailed();
        }
    }

    public interface SignNodeListener{
        void onSuccess();
        void onFailed();
    }

    /**
     * Reports this node with its stored X, Y and SignTime; the outcome is ignored because both
     * callbacks are empty.
     */
    public void sign(){
        SignNodeListener listener = new SignNodeListener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailed() {

            }
        };

        // The pipe is escaped because split takes a regex. Example: "D1|N7" gives ["D1","N7"] and
        // is sent; "D1|N7|x" gives three parts and "D1|" gives one, since trailing empty strings
        // are dropped, and neither is sent.
        String[] strcodes = this.NodeCode.split("\\|");
        if (strcodes != null && strcodes.length == 2)
        {
            signNode(strcodes[0], strcodes[1], X, Y, SignTime, listener);
        }
    }

    /**
     * @param json server response whose "data" holds the dispatches with their node lists
     * @return List<SignNode>
     */
    public static List<SignNode> parseSignNode(JSONObject json){
        // Collects results as it goes; a JSONException anywhere stops parsing and returns only the
        // nodes added before it.
        List<SignNode> signNodes = new ArrayList<>();
        try {
            // A null reply or a non-zero ret yields an empty list.
            if (json!=null&&0== json.getInt("ret")) {
                JSONArray jsonArray = json.getJSONArray("data");
                if (null!=jsonArray&&jsonArray.length()>0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        if(null!=object) {
                            if(object.has("DispCode")) {
                                String disCode = object.getString("DispCode");
                                if (object.has("NodeList")) {
                                    JSONArray nodeArray = object.getJSONArray("NodeList");
                                    int nodeArraySize = nodeArray.length();
                                    for (int j = 0; j < nodeArraySize; j++) {
                                        JSONObject nodeObject = nodeArray.getJSONObject(j);
                                        // Keeps only nodes that have a code, ActionType 0 and no
                                        // SignTime yet, meaning nodes still waiting for a sign-in;
                                        // getString and getInt throw if a key is missing, ending
                                        // the whole parse.
                                        if (!StringUtils.isEmpty(nodeObject.getString("NodeCode")) && nodeObject.getInt("ActionType") == 0 && StringUtils.isEmpty(nodeObject.getString("SignTime"))){
                                            Integer NodeType = nodeObject.getInt("NodeType");
                                            String Action = nodeObject.getString("Action");
                                            String strrgn = nodeObject.getString("Region");
                                            // Nodes without a region are skipped because no centre
                                            // can be computed.
                                            if (StringUtils.isEmpty(strrgn)) continue;
                                            String[] points = strrgn.split(";");
                                            float nodegx = 0, nodegy = 0;
                                            int ptcount = 0;
                                            // Region is read as "x,y;x,y;...": each pair with
                                            // exactly two comma parts is summed and the rest
                                            // ignored; a part that is not a number makes
                                            // Float.parseFloat throw NumberFormatException, which
                                            // the JSONException catch does not handle.
                                            for (int k = 0; k < points.length; k++)
                                            {
                                                String[] xy = points[k].split(",");
                                                if (2 == xy.length)
                                                {
                                                    nodegx += Float.parseFloat(xy[0]);
                                                    nodegy += Float.parseFloat(xy[1]);
                                                    ptcount++;
                                                }
                                            }
                                            if (0 == ptcount) continue;
                                            // Example: "0,0;2,0;2,2;0,2" sums to (4,4) over 4
                                            // points, giving a centre of (1,1).
                                            double RgnX = nodegx / ptcount;
                                            double RgnY = nodegy / ptcount;
                                            // Unix time in seconds, held as an int.
                                            int nowUtc = (int)(System.currentTimeMillis() / 1000);
                                            // Without BeginTime the window opens at 0; without
                                            // EndTime it closes 30 days (2,592,000 seconds) after
                                            // parsing.
                                            int BeginTime = 0; int EndTime = nowUtc + 30* 24 * 3600;
                                            if (nodeObject.has("BeginTime")) BeginTime = nodeObject.getInt("BeginTime");
                                            if (nodeObject.has("EndTime")) EndTime = nodeObject.getInt("EndTime");
                                            SignNode signNode = new SignNode();
                                            // Joins the dispatch and node codes with "|" so the
                                            // pair forms one primary key, which sign later splits
                                            // apart.
                                            signNode.setNodeCode(disCode + "|" + nodeObject.getString("NodeCode"));
                                            signNode.setAction(Action);
                                            signNode.setNodeType(NodeType);
                                            signNode.setRgnX(RgnX);
                                            signNode.setRgnY(RgnY);
                                            // A freshly parsed node is unsigned, has no recorded
                                            // position and has not been entered.
                                            signNode.setSignTime("");
                                            signNode.setX(Double.valueOf(0));
                                            signNode.setY(Double.valueOf(0));
                                            signNode.setBeginTime(BeginTime);
                                            signNode.setEndTime(EndTime);
                                            signNode.setHasEnter(false);
                                            signNodes.add(signNode);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return signNodes;
    }
}
