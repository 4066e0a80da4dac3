package com.prilatec.tcb.views;

import static com.prilatec.tcb.views.BillDetailsTest.text;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.prilatec.common.widget.xlistview.XListView;
import com.prilatec.tcb.AppTest;
import com.prilatec.tcb.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(qualifiers = "h2000dp")
public class JoinFeeTest extends AppTest {

    private static String row(ListView lv, int position) {
        View v = lv.getAdapter().getView(position, null, lv);
        return cell(v, R.id.tv_attachfeename) + " " + cell(v, R.id.tv_platenum) + " " + cell(v, R.id.tv_operattime)
                + " " + cell(v, R.id.tv_cost);
    }

    private static String cell(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void attachFeesOfTheStatementLoadMoreAndRefresh() {
        loginAs("13800000001", "123456", 1);
        synchronized (backend) {
            for (int i = 3; i < 11; i++) {
                JSONObject a = (JSONObject) backend.all("statementAttachments").getJSONObject(0).clone();
                a.put("TruckNo", "粤B1234" + i);
                backend.all("statementAttachments").add(a);
            }
        }
        BalanceDetailActivity.stateId = "CK001";
        JoinFeeActivity j = start(JoinFeeActivity.class);
        settle();
        XListView lv = j.findViewById(R.id.lv_write_off_total_cost);
        assertEquals("已收挂靠费明细 ¥3300.00", text(j, R.id.tv_title) + " " + text(j, R.id.tv_je));
        assertEquals(12, lv.getAdapter().getCount());
        assertEquals("挂靠费 - 粤B12340 2026-11-01 10:00 ¥300.00", row(lv, 1));
        View more = lv.getAdapter().getView(11, null, lv).findViewById(R.id.xlistview_footer_hint_textview);
        assertEquals(View.VISIBLE, more.getVisibility());

        more.performClick();
        idleFor(100);
        settle();
        assertEquals(13, lv.getAdapter().getCount());
        assertEquals("挂靠费 - 粤B123410 2026-11-01 10:00 ¥300.00", row(lv, 11));
        assertEquals(View.GONE, more.getVisibility());

        synchronized (backend) {
            backend.all("statementAttachments").remove(0);
        }
        lv.setSelection(0);
        pullToRefresh(lv);
        idleFor(100);
        settle();
        assertEquals(12, lv.getAdapter().getCount());
        assertEquals("挂靠费 - 粤B12341 2026-11-02 10:00 ¥300.00", row(lv, 1));
        assertEquals("¥3000.00", text(j, R.id.tv_je));
    }
}
