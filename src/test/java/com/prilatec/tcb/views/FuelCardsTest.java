/*
 * Robolectric tests of FuelCardsActivity against the stub backend shared through AppTest. For a
 * logged-in user, each fuel card is a ViewPager page. The address and detail links start the map
 * and consumption screens with the Id of the card on show. The second test runs the screen offline
 * with nothing cached, online without a login, and offline after a good load. It checks the error
 * toast and that the cached answer is replayed even after the backend data changes.
 */
package com.prilatec.tcb.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.prilatec.tcb.AppTest;
import com.prilatec.tcb.R;
import com.prilatec.tcb.database.DBManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FuelCardsTest extends AppTest {

    private static String card(ViewPager pager, int i) {
        // Joins the texts of the listed fields of page i through StatementsTest.text, so a whole
        // card is compared as one string in the order of these ids.
        return StatementsTest.text(pagerPage(pager, i), R.id.tv_carno, R.id.tv_fuelcard, R.id.tv_fuelcardno, R.id.tv_balance,
                R.id.tv_invalidmoney, R.id.tv_team);
    }

    private static String opened(FuelCardsActivity a) {
        // getNextStartedActivity consumes the intent, so each click is checked once and the next
        // call sees only the following start.
        Intent i = shadowOf(a).getNextStartedActivity();
        // The regex strips everything up to the last dot of the class name, and lat,lng are
        // appended only when a "lat" extra exists, e.g. "GasStationMapActivity FC1
        // 31.244423,121.5088".
        return i.getComponent().getShortClassName().replaceAll(".*\\.", "") + " " + i.getStringExtra("Id")
                + (i.hasExtra("lat") ? " " + i.getDoubleExtra("lat", 0) + "," + i.getDoubleExtra("lng", 0) : "");
    }

    @Test
    public void showsTheCardsAsPagesAndHandsTheSelectedCardOn() {
        loginAs("13800000001", "123456", 1);
        FuelCardsActivity a = start(FuelCardsActivity.class);
        settle();
        ViewPager pager = a.findViewById(R.id.fuelcard_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("车牌号   粤T12345 中石化加油卡 1000113100012345678 1250.00 待圈存:200.00 顺达车队", card(pager, 0));
        // tv_addr is found on the activity, not on a page, yet after paging it passes FC2, so the
        // activity follows the current page.
        a.findViewById(R.id.tv_addr).performClick();
        assertEquals("GasStationMapActivity FC1 31.244423,121.5088", opened(a));
        pagerPage(pager, 0).findViewById(R.id.tv_fuelcarddetail).performClick();
        assertEquals("ConsumptionListActivity FC1", opened(a));

        pager.setCurrentItem(1);
        // Gives the page change time to finish before page 1 is read and clicked.
        idleFor(1000);
        assertEquals("车牌号   粤T12345 中石油加油卡 9030000000087654321 480.00 待圈存:0.00 顺达车队", card(pager, 1));
        a.findViewById(R.id.tv_addr).performClick();
        assertEquals("GasStationMapActivity FC2 31.244423,121.5088", opened(a));
        pagerPage(pager, 1).findViewById(R.id.tv_fuelcarddetail).performClick();
        assertEquals("ConsumptionListActivity FC2", opened(a));
    }

    @Test
    public void replaysTheCardsOfflineAndReportsAMissOrARefusal() {
        // With the offline cache emptied, the first offline start has nothing to replay and can
        // only toast.
        DBManager.getInstance().daoSession.getOfflineCachingDao().deleteAll();
        setNetwork(false);
        start(FuelCardsActivity.class);
        idleFor(10);
        assertEquals("获取数据失败，请重试!", ShadowToast.getTextOfLatestToast());

        setNetwork(true);
        start(FuelCardsActivity.class);
        settle();
        assertEquals("获取数据失败，请重试!", ShadowToast.getTextOfLatestToast());
        // Online without a login the backend refuses with 请先登录, and the screen shows the same
        // toast as for a cache miss.
        assertEquals(true, backend.log.stream().anyMatch(l -> l.contains("请先登录")));

        loginAs("13800000001", "123456", 1);
        start(FuelCardsActivity.class);
        settle();
        synchronized (backend) {
            // The balance changes only after the cached load, so the offline start still showing
            // 1250.00 proves the page came from the cache.
            backend.find("fuelCards", "Id", "FC1").put("Balance", "0.00");
        }
        setNetwork(false);
        FuelCardsActivity offline = start(FuelCardsActivity.class);
        idleFor(10);
        assertEquals("1250.00", StatementsTest.text(pagerPage((ViewPager) offline.findViewById(R.id.fuelcard_pager), 0), R.id.tv_balance));
    }
}
