/*
 * Tests GasStationMapActivity, reached by tapping a fuel card's address, with location permission
 * granted and a GPS fix simulated at fixed coordinates. The first test checks the station list
 * sorted by distance from the fix, the markers and centre of the map, folding the list panel, and
 * recentring on a tapped row. The second test checks that the station request carries the version
 * kept in the "gasversion" preference. The newer station it returns is added, and when the request
 * fails the stations already stored locally are still listed.
 */
package com.prilatec.tcb.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.prilatec.tcb.AppTest;
import com.prilatec.tcb.R;
import com.prilatec.tcb.database.DBManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class GasStationMapTest extends AppTest {

    /** The map opened from the first fuel card, after a fix at People's Square and the station list's answer. */
    private GasStationMapActivity open() {
        FuelCardsActivity cards = start(FuelCardsActivity.class);
        settle();
        cards.findViewById(R.id.tv_addr).performClick();
        GasStationMapActivity m = follow(cards, GasStationMapActivity.class);
        // The fix is stamped with the current time before the LocationManager shadow delivers it.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(31.2304);
        l.setLongitude(121.4737);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // Lets the location callback, the station request and the list binding finish before the
        // activity is returned.
        settle();
        return m;
    }

    private static String rows(GasStationMapActivity m) {
        ListView lv = m.findViewById(R.id.lv_gasstation);
        // Starts with the header from tv_click, then appends " / " plus each row's name and
        // distance, so the count, order and distances compare in one string.
        StringBuilder sb = new StringBuilder(((TextView) m.findViewById(R.id.tv_click)).getText());
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position.
            sb.append(" / ").append(StatementsTest.text(lv.getAdapter().getView(i, null, lv), R.id.tv_name, R.id.tv_distance));
        }
        return sb.toString();
    }

    private static String at(LatLng p) {
        return p.latitude + "," + p.longitude;
    }

    private void login() {
        // Both location permissions are granted before the map starts, and the stored stations are
        // cleared so each test begins from an empty table.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        DBManager.getInstance().daoSession.getGasStationDao().deleteAll();
        loginAs("13800000001", "123456", 1);
    }

    @Test
    public void showsTheStationsNearTheFixByDistanceFoldsThePanelAndRecentresOnATappedRow() {
        login();
        GasStationMapActivity m = open();
        assertEquals("共找到3家加油站 / 中石化外滩加油站 1.88KM / 中石油浦东加油站 6.79KM / 中石化虹桥加油站 13.6KM", rows(m));
        BaiduMap map = ((MapView) m.findViewById(R.id.mapView)).getMap();
        assertEquals(5, map.getMarkers().size());
        assertEquals("31.24,121.49", at(map.getMarkers().get(1).getPosition()));
        // Before any row is tapped, the map centre is the simulated fix.
        assertEquals("31.2304,121.4737", at(map.getMapStatus().target));

        View panel = m.findViewById(R.id.ll_gasstation);
        assertEquals(View.VISIBLE, panel.getVisibility());
        m.findViewById(R.id.tv_click).performClick();
        // Waits out the panel animation. Translation 0 is the shown state after the first tap, and
        // the list's height is the state after the second tap.
        idleFor(600);
        assertEquals(0f, panel.getTranslationY(), 0);
        m.findViewById(R.id.tv_click).performClick();
        idleFor(600);
        assertEquals(m.findViewById(R.id.lv_gasstation).getHeight(), panel.getTranslationY(), 0);

        ListView lv = m.findViewById(R.id.lv_gasstation);
        // Row 2 is the farthest station, 虹桥, and tapping it moves the map centre to that station's
        // coordinates.
        lv.getAdapter().getView(2, null, lv).performClick();
        assertEquals("31.198,121.336", at(map.getMapStatus().target));
    }

    @Test
    public void asksOnlyForNewerStationsAndShowsTheStoredOnesWhenTheRequestFails() {
        login();
        open();
        // After the first load the stored version is "2".
        assertEquals("2", RuntimeEnvironment.getApplication().getSharedPreferences("username", 0).getString("gasversion", ""));
        synchronized (backend) {
            // Less than 1 km nearer than the stored 外滩 station, and stored after it.
            JSONObject s = JSONObject.parseObject("{\"Id\":\"GS4\",\"Name\":\"中石化北京东路加油站\",\"Addr\":\"上海市黄浦区北京东路1号\","
                    + "\"Tel\":\"021-63210004\",\"Lat\":\"31.2411\",\"Lng\":\"121.4737\",\"version\":\"3\"}");
            // Version "3" is newer than the stored "2", so the next request returns just this
            // station, which lands first at 1.19KM.
            backend.all("gasStations").add(s);
        }
        GasStationMapActivity m = open();
        assertEquals(true, backend.log.stream().anyMatch(l -> l.contains("GetGasStations") && l.contains("\"version\":\"2\"")));
        assertEquals("3", RuntimeEnvironment.getApplication().getSharedPreferences("username", 0).getString("gasversion", ""));
        String four = "共找到4家加油站 / 中石化北京东路加油站 1.19KM / 中石化外滩加油站 1.88KM / 中石油浦东加油站 6.79KM / 中石化虹桥加油站 13.6KM";
        assertEquals(four, rows(m));

        // Removing the GetGasStations entry from backend.oil makes the next station request fail,
        // as the toast below shows.
        backend.oil.remove("GetGasStations");
        m = open();
        assertEquals("获取数据失败，请重试!", ShadowToast.getTextOfLatestToast());
        // The list still holds all four stations, read from the local table that login() clears
        // only at the start of the test.
        assertEquals(four, rows(m));
    }
}
