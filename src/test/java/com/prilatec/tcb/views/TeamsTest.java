/*
 * Drives the team screens under Robolectric against the Backend server. Each test signs in with
 * role 1 and opens AddedTeamActivity. From there it follows a list row into TeamInfoActivity, or
 * the top-right icon into AddCarTeamActivity, whose city picker the test builds by hand and whose
 * result it feeds back. The row and text helpers bind rows straight from each ListView's adapter,
 * and checks on stored applications lock the shared backend object.
 */
package com.prilatec.tcb.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prilatec.stub.backend.Backend;
import com.prilatec.tcb.AppTest;
import com.prilatec.tcb.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Teams: AddedTeamActivity (the personal tab's 加入车队 row), TeamInfoActivity, AddCarTeamActivity and CityListActivity. */
public class TeamsTest extends AppTest {
    /**
     * The screen every test starts from, opened in openJoined after sign-in.
     */
    private AddedTeamActivity joined;

    @Before
    public void openJoined() {
        // Login refuses only when the stored role is below the requested one, so role 1 is
        // accepted for any account stored with role 1 or higher.
        loginAs("13800000001", "123456", 1);
        joined = start(AddedTeamActivity.class);
    }

    /**
     * Row i is bound fresh with no recycled view and is not attached to the ListView, so a click
     * on it reaches only listeners the adapter sets on the row, never the ListView's item
     * listener.
     */
    private static View row(Activity a, int listId, int i) {
        ListView lv = (ListView) a.findViewById(listId);
        return lv.getAdapter().getView(i, null, lv);
    }

    /**
     * An id missing from the row makes findViewById return null, and getText then throws a
     * NullPointerException.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void joinedTeamOpensItsDetail() {
        ListView lv = (ListView) joined.findViewById(R.id.lv_addedteam);
        // The list fills after a backend reply, so the count is polled before any row is read.
        waitFor(() -> lv.getAdapter().getCount() == 1);
        View row = row(joined, R.id.lv_addedteam, 0);
        assertEquals("顺达车队", text(row, R.id.tv_team));
        row.performClick();

        TeamInfoActivity info = follow(joined, TeamInfoActivity.class);
        // The detail fields fill after their own reply; waiting for the company text confirms that
        // reply is bound before the other fields are read.
        waitFor(() -> "中山顺达运输有限公司".equals(info.tvCompany.getText().toString()));
        assertEquals("顺达车队", ((TextView) info.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("顺达车队", info.tvName.getText().toString());
        assertEquals("李队长", info.tvConatant.getText().toString());
        assertEquals("13800000002", info.tvPhone.getText().toString());
        // A team already joined shows no application form.
        assertEquals(View.GONE, info.llApply.getVisibility());
    }

    @Test
    public void teamFoundInPickedCityTakesOneApplication() {
        joined.findViewById(R.id.iv_righttop).performClick();
        AddCarTeamActivity find = follow(joined, AddCarTeamActivity.class);
        // Once the latest dialog has closed, no city is chosen yet, so the empty-state view must
        // be showing.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, find.findViewById(R.id.rl_no_message).getVisibility());

        find.findViewById(R.id.ll_xzcs).performClick();
        // Robolectric only records an activity started for a result, so the test builds the picker
        // from the recorded intent and later hands its result back itself.
        ShadowActivity.IntentForResult pick = shadowOf(find).getNextStartedActivityForResult();
        CityListActivity cities = Robolectric.buildActivity(CityListActivity.class, pick.intent).setup().get();
        ListView cl = (ListView) cities.findViewById(R.id.lv_citylist);
        // The city list comes from the GetApplyCityList reply; row 0 is the city picked here.
        waitFor(() -> cl.getAdapter().getCount() == 2);
        View zs = row(cities, R.id.lv_citylist, 0);
        assertEquals("中山", text(zs, R.id.tv_cityname));
        zs.findViewById(R.id.ll_city).performClick();
        // Tapping a row only marks the city; the top-right text confirms it and finishes the
        // picker.
        cities.findViewById(R.id.tv_righttop).performClick();
        assertTrue(cities.isFinishing());
        // Delivers the picker's result code and intent back to the search screen, which then
        // reloads teams for that city.
        shadowOf(find).receiveResult(pick.intent, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());

        // 顺达车队 in 中山 is joined already, so only 宏远车队 is offered.
        ListView teams = (ListView) find.findViewById(R.id.lv_jd);
        waitFor(() -> teams.getAdapter().getCount() == 1);
        assertEquals("中山", ((TextView) find.findViewById(R.id.tv_xzcs)).getText().toString());
        // With a city shown, a tap still opens the city list to change it.
        find.findViewById(R.id.ll_xzcs).performClick();
        // Only the component of the next for-result start is checked; that second picker is never
        // built or run.
        assertEquals(CityListActivity.class.getName(), shadowOf(find).getNextStartedActivityForResult().intent.getComponent().getClassName());
        View team = row(find, R.id.lv_jd, 0);
        assertEquals("宏远车队", text(team, R.id.tv_teamname));
        // The join control inside the row opens the team's detail with the form showing.
        team.findViewById(R.id.ll_add_car_team).performClick();

        TeamInfoActivity apply = follow(find, TeamInfoActivity.class);
        waitFor(() -> "陈经理".equals(apply.tvConatant.getText().toString()));
        assertEquals(View.VISIBLE, apply.llApply.getVisibility());
        // Each click reports the first empty field: driver name first, then plate.
        apply.btnSub.performClick();
        assertEquals("司机姓名不能为空！", ShadowToast.getTextOfLatestToast());
        ((EditText) apply.findViewById(R.id.tv_drivername)).setText("张师傅");
        apply.btnSub.performClick();
        assertEquals("车牌号不能为空！", ShadowToast.getTextOfLatestToast());
        ((EditText) apply.findViewById(R.id.tv_carid)).setText("粤T12345");
        apply.btnSub.performClick();
        // The success toast comes only after the backend round trip, so it is polled.
        waitFor(() -> "申请提交成功！".equals(ShadowToast.getTextOfLatestToast()));
        // Backend.exchange is synchronized on the backend object, so this lock keeps the read from
        // overlapping a request being handled.
        synchronized (backend) {
            assertEquals("T002", backend.all("teamApplies").getJSONObject(0).getString("companyCode"));
        }

        // Cleared so the failure text polled next can only come from this second click.
        ShadowToast.reset();
        apply.btnSub.performClick();
        // A second submission for the same team must end in the failure toast and store nothing
        // new.
        waitFor(() -> "申请提交失败，请重试！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, backend.all("teamApplies").size());
    }

    @Test
    public void cityReplyWithoutCitiesShowsNone() {
        // The city handler now succeeds with null data; the list must still get an adapter, with
        // no rows.
        backend.api.put("GetApplyCityList", (user, data) -> Backend.ok(null));
        CityListActivity cities = start(CityListActivity.class);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ((ListView) cities.findViewById(R.id.lv_citylist)).getAdapter().getCount());
    }
}
