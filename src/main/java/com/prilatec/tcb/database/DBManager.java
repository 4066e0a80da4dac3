/*
 * Keeps one lazily created greenDAO session over the SQLite file tcb_db and offers static helpers
 * for three tables: an offline JSON cache keyed by JsonId, queued GPS fixes, and sign-in nodes
 * that are matched against incoming positions. Every static helper goes through getInstance, so
 * the first call opens the database through initDB. updateSignNode marks nodes as signed by
 * writing SignTime. uploadSignNode later calls sign on every node with a non-empty SignTime and
 * then deletes them, so the two form a mark-then-flush cycle.
 */
package com.prilatec.tcb.database;

import android.database.sqlite.SQLiteDatabase;

import com.prilatec.common.geometry.GeoUtils;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.utils.StringUtils;
import com.prilatec.tcb.utils.TimeUtils;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 本地数据库
 *
 */
public class DBManager {
    private static DBManager mInstance;
    public DaoSession daoSession;
    private DaoMaster.DevOpenHelper helper;
    private SQLiteDatabase mDB;
    private DaoMaster daoMaster;

    private DBManager() {
        initDB();
    }

    /**
     * synchronized so that concurrent first callers create a single instance; later calls return
     * that same object.
     */
    public static synchronized DBManager getInstance() {
        if (mInstance == null) mInstance = new DBManager();
        return mInstance;
    }

    /**
     * 清理7天以上的Offline Caching
     */
    public static void CleanOfflineCache() {
        DBManager dbManager = DBManager.getInstance();
        // The cutoff is midnight UTC six days before today, in seconds, multiplied by 1000 to
        // compare with dates stored in milliseconds. With today as day D, rows cached at any time
        // from the start of D-6 onward survive, and older rows are deleted.
        dbManager.mDB.execSQL("DELETE FROM OFFLINE_CACHING WHERE CACH_DATE < strftime('%s','now','start of day','-6 day') * 1000");
    }

    /**
     * Returns every cached row whose JsonId matches exactly, or an empty list when there is none.
     */
    public static List<OfflineCaching> getOCList(String JsonId) {
        DBManager dbManager = DBManager.getInstance();
        OfflineCachingDao offlineCachingDao = dbManager.daoSession.getOfflineCachingDao();
        QueryBuilder<OfflineCaching> qb = offlineCachingDao.queryBuilder();
        qb.where(OfflineCachingDao.Properties.JsonId.eq(JsonId));
        return qb.list();
    }

    public static void saveOrupdateOfflineCache(String JsonId, String Json) {
        DBManager dbManager = DBManager.getInstance();
        OfflineCachingDao offlineCachingDao = dbManager.daoSession.getOfflineCachingDao();
        QueryBuilder<OfflineCaching> qb = offlineCachingDao.queryBuilder();
        qb.where(OfflineCachingDao.Properties.JsonId.eq(JsonId));
        qb.list();
        Date date = new Date();
        // The row is stamped with the current time when it is written.
        OfflineCaching offlineCaching = new OfflineCaching(null, JsonId, Json, date);

        offlineCachingDao.insertOrReplace(offlineCaching);
    }


    /**
     * Returns -1 for null input, -2 when a row with the same Time string already exists, and
     * otherwise the new row id, so Time acts as a de-duplication key. For example, two fixes
     * stamped with the same time string return a row id and then -2.
     */
    public static long insertGPSLocation(GPSLocation gpsLocation) {

        if (gpsLocation == null) return -1;
        GPSLocationDao gpsLocationDao = DBManager.getInstance().daoSession.getGPSLocationDao();
        List<GPSLocation> list = gpsLocationDao.queryBuilder().where(GPSLocationDao.Properties.Time.eq(gpsLocation.getTime())).list();
        if (list != null && list.size() > 0) return -2;

        return gpsLocationDao.insert(gpsLocation);
    }

    /**
     * 获取最新的20条离线定位坐标
     */
    public static List<GPSLocation> getLatestGPSLocation() {
        DaoSession daoSession = DBManager.getInstance().daoSession;
        // limit(20) caps the result at 20 rows; the query applies no sort.
        return daoSession.getGPSLocationDao().queryBuilder().limit(20).list();
    }

    public static void deleteGPSLocation(List<GPSLocation> deletelist) {
        DaoSession daoSession = DBManager.getInstance().daoSession;
        // Deletes each given entity by its id within a single transaction.
        daoSession.getGPSLocationDao().deleteInTx(deletelist);
    }

    /**
     * 迭代签到节点
     */
    public static void uploadSignNode() {
        // A non-empty SignTime means updateSignNode has already matched the node. Rows whose
        // SignTime is NULL are skipped too, since NULL <> '' is not true in SQL.
        List<SignNode> list = DBManager.getInstance().daoSession.getSignNodeDao().queryBuilder().where(SignNodeDao.Properties.SignTime.notEq("")).list();

        for (SignNode s : list) {
            s.sign();
        }
        // Deletion runs only after every sign call has returned; an exception from sign leaves all
        // of these nodes stored.
        deleteSignedNode(list);
    }

    /**
     * 插入签到节点
     */
    public static long insertSignNode(List<SignNode> nodes) {
        SignNodeDao signNodeDao = DBManager.getInstance().daoSession.getSignNodeDao();
        // insertOrReplace makes a node sent again with an existing key overwrite the stored row,
        // including its SignTime and HasEnter values. The return value is the table's total row
        // count after the write, not the number inserted.
        signNodeDao.insertOrReplaceInTx(nodes);
        return signNodeDao.count();
    }

    /**
     * 获取已签到记录
     */
    public static List<SignNode> getSignedNode() {
        DaoSession daoSession = DBManager.getInstance().daoSession;
        // Uses the same filter as uploadSignNode, so it returns exactly the nodes that the next
        // upload would hand to sign.
        return daoSession.getSignNodeDao().queryBuilder().where(SignNodeDao.Properties.SignTime.notEq("")).list();
    }

    /**
     * 删除签到记录
     */
    public static void deleteSignedNode(List<SignNode> deleteList) {
        DaoSession daoSession = DBManager.getInstance().daoSession;
        daoSession.getSignNodeDao().deleteInTx(deleteList);
    }

    /**
     * 对当前坐标进行上传签到
     *
     * @param x    经度
     * @param y    纬度
     * @param time 时间
     */
    public static void updateSignNode(float x, float y, String time) {
        // Matches one position against every unsigned node. Only nodes whose state changed are
        // written back.
        SignNodeDao signNodeDao = DBManager.getInstance().daoSession.getSignNodeDao();
        List<SignNode> list = signNodeDao.loadAll();
        List<SignNode> changedNodes = new ArrayList<SignNode>();
        // A node is considered only when BeginTime <= itime <= EndTime, in the integer form that
        // parseTimeInInt produces for the given time string.
        int itime = TimeUtils.parseTimeInInt(time);
        for (SignNode s : list) {
            //签到过了
            if (!StringUtils.isEmpty(s.getSignTime())) continue;
            //时间没到
            if (s.getBeginTime() > itime) continue;
            //时间过期
            if (s.getEndTime() < itime) continue;

            //签到半径
            double distance = 300d;
            // The radius is 300 in the units of GeoUtils.Distance, or 1000 for NodeType 1.
            if (s.getNodeType() == 1) distance = 1000d;
            String action = s.getAction();
            // Action must be non-null; values other than "0" and "1" leave the node unchanged.
            if (action.equals("0"))//进入
            {
                // The test is strict, so a position exactly on the radius does not sign an enter
                // node.
                if (GeoUtils.Distance(x, y, s.getRgnX(), s.getRgnY()) < distance) {

                    s.setSignTime(time);
                    s.setX((double) x);
                    s.setY((double) y);
                    changedNodes.add(s);
                }
            } else if (action.equals("1"))//出去
            {
                /**
                 * 出去的Action需要
                 * 1. 判断是否进入，是，操作2，否，操作3
                 * 2. 判断当前位置是否在区域中，不是，签到离开
                 * 3. 判断当前位置是否在区域中，是，HasEnter : true
                 */
                if (s.getHasEnter()) //进去了
                {
                    // Exit signing needs two separate positions: first one inside the radius and
                    // later one outside it. With radius 300, a fix at 100 sets HasEnter; a later
                    // fix at 450 signs the node. A fix at exactly 300 does neither.
                    if (GeoUtils.Distance(x, y, s.getRgnX(), s.getRgnY()) > distance) {
                        s.setSignTime(time);
                        s.setX((double) x);
                        s.setY((double) y);
                        changedNodes.add(s);
                    }
                } else //没进去
                {
                    // The node is saved with HasEnter set but stays unsigned, so the next call
                    // with a position outside the radius can sign it.
                    if (GeoUtils.Distance(x, y, s.getRgnX(), s.getRgnY()) < distance) {
                        s.setHasEnter(true);
                        changedNodes.add(s);
                    }
                }
            }
        }
        if (changedNodes.size() > 0) {
            // All changed nodes are written back in a single transaction.
            signNodeDao.updateInTx(changedNodes);
        }
    }

    public void close() {
        mDB.close();
    }

    public void initDB() {
        // DevOpenHelper drops and recreates every table when the schema version rises, so raising
        // it erases cached JSON, queued GPS fixes and sign nodes. The static helpers rely on
        // daoSession being set here.
        helper = new DaoMaster.DevOpenHelper(App.getInstance(), "tcb_db", null);
        mDB = helper.getWritableDatabase();
        daoMaster = new DaoMaster(mDB);
        daoSession = daoMaster.newSession();
    }

}
