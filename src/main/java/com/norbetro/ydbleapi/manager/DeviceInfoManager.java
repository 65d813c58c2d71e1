/*
 * Keeps a single in-memory cache of locks, gateways and Bluetooth keys, mirrored to
 * Java-serialized files in the app's private storage. Lock and gateway lists use the fixed files
 * "lockers" and "centers". They are loaded when the singleton is built and reloaded by
 * getLockerList and getLockerInfo. Keys use a file named from mUserName and are reloaded from it
 * before most key lookups and edits. Passwords, unlock history and fingerprints are not cached:
 * each editing method reads the per-lock file, changes the list and writes the whole list back.
 * updateLockList reconciles a server lock list with the local one, drops keys of removed locks and
 * merges each lock's key.
 */
package com.norbetro.ydbleapi.manager;

import android.content.Context;
import android.text.TextUtils;

import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.GatewayInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.LockerInfo;
import com.norbetro.ydbleapi.bean.OpenDoorHistoryInfo;
import com.norbetro.ydbleapi.util.FileUtils;
import com.norbetro.ydbleapi.util.MyLogger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 门锁信息管理类
 */

public class DeviceInfoManager {

    /**
     * Storage file names. The pwd and history prefixes get lockerId.substring(10) appended, so one
     * file exists per lock; the lockers and centers names are used as they are.
     */
    private static final String FILE_PWD_DATA = "pwds";
    private static final String FILE_HISTORY_DATA = "historys";
    private static final String FILE_LOCKER_DATA = "lockers";
    private static final String FILE_CENTER_DATA = "centers";

    /**
     * Values for mNetStatus. This class only stores the status; it is set from outside through
     * setNetStatus.
     */
    public static final int NET_STATUS_ONLINE = 1;
    public static final int NET_STATUS_OFFLINE = 2;

    //网络请求延时
    public static final int NET_CONNECT_TIME_OUT = 3;

    //超级用户
    public static final int ROLE_MASTER = 1;

    //非管理员
    public static final int ROLE_SLAVER = 2;

    /**
     * Lazily created singleton; stays null until getInstance is called with a non-null context.
     */
    private static DeviceInfoManager mManager;

    /**
     * Lock list. addLockerInfo keeps it sorted by create time, and syncDevicesFromFile refills
     * this same list object from the file.
     */
    private ArrayList<LockerInfo> mLockers = new ArrayList<>(); //门锁列表

    private ArrayList<GatewayInfo> mCenters = new ArrayList<>(); //网关列表

    /**
     * Key list for the current user. clearUpBleKey with an empty uuid sets it to null, and
     * syncBleKeysFromFile recreates it as an empty list on its next call.
     */
    private ArrayList<BleKeyInfo> mBleKeyList = new ArrayList<>(); //钥匙列表

    /**
     * In findAddrByUuid the keys are compared with a lock uuid and the values are returned as the
     * address.
     */
    private HashMap<String, String> mAddrs = new HashMap<>();  //mac地址与lockId的映射表

    private Context mContext;

    /**
     * Taken from YDBleManager's phone number when the singleton is built. It names the key file
     * and the address-map file, so setUserName changes which files later calls use.
     */
    private String mUserName;

    /**
     * Starts offline until setNetStatus is called.
     */
    private int mNetStatus = DeviceInfoManager.NET_STATUS_OFFLINE;

    private static final String TAG = "DeviceInfoManager";


    /**
     * Stores the application context rather than the caller's, so the singleton does not hold on
     * to an Activity. If no instance exists yet and context is null, this returns null.
     */
    public static DeviceInfoManager getInstance(Context context) {
        if (mManager == null) {
            if (context != null)
                mManager = new DeviceInfoManager(context.getApplicationContext());
        }
        return mManager;
    }

    /**
     * The user name is read before syncDevicesFromFile, so the cache is filled from the existing
     * lockers and centers files from the start.
     */
    private DeviceInfoManager(Context context) {
        mContext = context.getApplicationContext();
        mUserName = YDBleManager.getInstance().getPhoneNum();
        syncDevicesFromFile();
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }


    /**
     * Appends without a uuid check (updateLockList checks before calling), then re-sorts and
     * rewrites both device files.
     */
    public synchronized void addLockerInfo(LockerInfo locker) {
        mLockers.add(locker);
        sortByCreateTime();
        syncDevicesToFile();
    }

    /**
     * 按照创建时间排序
     */
    public synchronized void sortByCreateTime() {
        // Lists of zero or one entry are already in order, so sorting is skipped.
        if (mLockers != null && mLockers.size() > 1) {
            LockerComparator comparator = new LockerComparator();
            Collections.sort(mLockers, comparator);
        }
    }

    /**
     * True only if a stored lock matches on every field that lockerInfoEqual compares, so the same
     * uuid with a different power level returns false.
     */
    public synchronized boolean findLockerInfo(LockerInfo lockerInfo) {
        boolean result = false;
        for (LockerInfo localLocker : mLockers) {
            if (lockerInfoEqual(lockerInfo, localLocker)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Same matching as findLockerInfo, for gateways, using the uuid, online and nickname checks of
     * centerInfoEqual.
     */
    public synchronized boolean findCenterInfo(GatewayInfo gatewayInfo) {
        boolean result = false;
        for (GatewayInfo localGateway : mCenters) {
            if (centerInfoEqual(gatewayInfo, localGateway)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Matches on uuid only, using String.equals on each stored uuid rather than TextUtils.equals.
     */
    public synchronized boolean findLockInfoById(String uuId) {
        boolean result = false;
        for (LockerInfo lockerInfo : mLockers) {
            if (lockerInfo.getUuid().equals(uuId)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Compares in order: uuid, power, online, role, accepted, parent, create time, key, and
     * returns false at the first difference. The name is not compared, so a rename alone still
     * counts as equal.
     */
    private boolean lockerInfoEqual(LockerInfo first, LockerInfo second) {
        boolean result = true;

        MyLogger.ddLog(TAG).e("lockerInfoEqual");

        if (!TextUtils.equals(first.getUuid(), second.getUuid())) {
            result = false;
            return result;
        }

        if (first.getPower() != second.getPower()) {
            result = false;
            return result;
        }

        if (first.getOnline() != second.getOnline()) {
            result = false;
            return result;
        }

        if (first.getRole() != second.getRole()) {
            result = false;
            return result;
        }

        if (first.getAccepted() != second.getAccepted()) {
            result = false;
            return result;
        }

        if (!TextUtils.equals(first.getParent(), second.getParent())) {
            result = false;
            return result;
        }
        if (first.getCreateTime() != second.getCreateTime()) {
            result = false;
            return result;
        }

        // The keys are compared with !=, which checks object identity. An equal-content key read
        // back from a file therefore counts as different.
        if (first.getBleKey() != second.getBleKey()) {
            MyLogger.ddLog(TAG).d("蓝牙钥匙发生改变");
            result = false;
            return result;
        }

        return result;
    }

    /**
     * Gateways are equal when uuid, online state and nickname all match; other fields are ignored.
     */
    private boolean centerInfoEqual(GatewayInfo first, GatewayInfo second) {
        boolean result = true;
        if (!TextUtils.equals(first.getUuid(), second.getUuid())) {
            result = false;
            return result;
        }

        if (first.getOnline() != second.getOnline()) {
            result = false;
            return result;
        }

        if (!TextUtils.equals(first.getNickname(), second.getNickname())) {
            result = false;
            return result;
        }
        return result;
    }

    /**
     * True when the stored lock's parent equals "GOD", ignoring case. Each getLockerInfo call here
     * reloads the locker file, so up to three reads happen.
     */
    public boolean lockIsNoCenter(String uuId) {
        boolean isNoCenter = false;
        if (getLockerInfo(uuId) != null && getLockerInfo(uuId).getParent() != null
                && getLockerInfo(uuId).getParent().equalsIgnoreCase("GOD")) {
            isNoCenter = true;
        }
        return isNoCenter;
    }

    /**
     * Reads "pwds" plus lockerId from its eleventh character on; for example, "ABCDEFGHIJ1234"
     * gives "pwds1234". Any failure, including a missing file, an id shorter than 10 characters or
     * a failed cast, is caught and yields an empty list, so this does not return null.
     */
    public ArrayList<LockPasswordInfo> syncPwdFromFile(String lockerId) {
        ArrayList<LockPasswordInfo> result = new ArrayList<>();
        try {
            FileInputStream inputStream = mContext.openFileInput(FILE_PWD_DATA + lockerId.substring(10));
            ObjectInputStream objectIn = new ObjectInputStream(inputStream);
            result = (ArrayList<LockPasswordInfo>) objectIn.readObject();
            objectIn.close();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Overwrites the whole file with pwds. Only I/O exceptions are caught, so a lockerId shorter
     * than 10 characters throws to the caller.
     */
    public void syncPwdToFile(ArrayList<LockPasswordInfo> pwds, String lockerId) {
        try {
            FileOutputStream outputStream = mContext.openFileOutput(FILE_PWD_DATA + lockerId.substring(10), Context.MODE_PRIVATE);
            ObjectOutputStream objectOut = new ObjectOutputStream(outputStream);
            objectOut.writeObject(pwds);
            objectOut.close();
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the first entry whose id matches, keeping its position. If no id matches, the list
     * is written back unchanged; addPwd is the variant that appends.
     */
    public synchronized void updatePwd(String lockerId, int id, LockPasswordInfo pwd) {
        ArrayList<LockPasswordInfo> lockPasswordInfos = syncPwdFromFile(lockerId);
        for (int i = 0; i < lockPasswordInfos.size(); i++) {
            if (lockPasswordInfos.get(i).getId() == id) {
                lockPasswordInfos.remove(i);
                lockPasswordInfos.add(i, pwd);
                break;
            }
        }
        syncPwdToFile(lockPasswordInfos, lockerId);
    }


    /**
     * Reads the file on every call and returns the first entry with a matching id, or null.
     */
    public synchronized LockPasswordInfo findPwd(String lockerId, int id) {
        List<LockPasswordInfo> lockPasswordInfos = syncPwdFromFile(lockerId);
        for (int i = 0; i < lockPasswordInfos.size(); i++) {
            LockPasswordInfo info = lockPasswordInfos.get(i);
            if (info.getId() == id) {
                MyLogger.ddLog(TAG).d("find lockpassword");
                return info;
            }
        }
        return null;
    }

    /**
     * Removes entries whose id matches and writes the result even when nothing was removed.
     */
    public synchronized void deletePwd(String lockerId, int id) {
        ArrayList<LockPasswordInfo> lockPasswordInfos = syncPwdFromFile(lockerId);
        for (int i = 0; i < lockPasswordInfos.size(); i++) {
            if (lockPasswordInfos.get(i).getId() == id) {
                MyLogger.ddLog(TAG).d("delete lockpassword");
                lockPasswordInfos.remove(i);
            }
        }
        syncPwdToFile(lockPasswordInfos, lockerId);
    }

    /**
     * Merges remote and local passwords by id. The remote entry wins on a shared id, and local
     * entries are kept only when their id is absent remotely. For example, remote ids {1,2} and
     * local ids {2,3} give remote 1, remote 2 and local 3. The saved order follows HashMap
     * iteration, not either input order.
     */
    public void updatePwdLocal(ArrayList<LockPasswordInfo> remotePwds, String lockerId) {
        ArrayList<LockPasswordInfo> lockPasswordInfos = new ArrayList<>();
        ArrayList<LockPasswordInfo> localPwds = syncPwdFromFile(lockerId);
        Map<Integer, LockPasswordInfo> infoMap = new HashMap<>();
        for (LockPasswordInfo pwdInfo : remotePwds) {
            infoMap.put(pwdInfo.getId(), pwdInfo);
        }
        for (LockPasswordInfo item : localPwds) {
            if (!infoMap.containsKey(item.getId())) {
                infoMap.put(item.getId(), item);
            }
        }
        Set<Map.Entry<Integer, LockPasswordInfo>> infoSet = infoMap.entrySet();
        for (Map.Entry<Integer, LockPasswordInfo> item : infoSet) {
            lockPasswordInfos.add(item.getValue());
        }
        syncPwdToFile(lockPasswordInfos, lockerId);
    }

    /**
     * Same file naming and failure handling as syncPwdFromFile, with the "historys" prefix; errors
     * are swallowed without logging.
     */
    public ArrayList<OpenDoorHistoryInfo> syncHistoryFromFile(String lockerId) {
        ArrayList<OpenDoorHistoryInfo> result = new ArrayList<>();
        try {
            FileInputStream inputStream = mContext.openFileInput(FILE_HISTORY_DATA + lockerId.substring(10));
            ObjectInputStream objectIn = new ObjectInputStream(inputStream);
            result = (ArrayList<OpenDoorHistoryInfo>) objectIn.readObject();
            objectIn.close();
            inputStream.close();
        } catch (Exception e) {
        }
        return result;
    }

    public void syncHistoryToFile(ArrayList<OpenDoorHistoryInfo> historys, String lockerId) {
        try {
            FileOutputStream outputStream = mContext.openFileOutput(FILE_HISTORY_DATA + lockerId.substring(10), Context.MODE_PRIVATE);
            ObjectOutputStream objectOut = new ObjectOutputStream(outputStream);
            objectOut.writeObject(historys);
            objectOut.close();
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges history records keyed by their time value: remote wins on equal times, and local
     * records with other times are added. Any two records sharing a time collapse into one.
     */
    public void updateHistoryLocal(ArrayList<OpenDoorHistoryInfo> historyInfos, String lockerId) {
        ArrayList<OpenDoorHistoryInfo> openDoorHistoryInfos = new ArrayList<>();
        ArrayList<OpenDoorHistoryInfo> localHistorys = syncHistoryFromFile(lockerId);
        Map<Long, OpenDoorHistoryInfo> infoMap = new HashMap<>();
        for (OpenDoorHistoryInfo historyInfo : historyInfos) {
            infoMap.put(historyInfo.getTime(), historyInfo);
        }
        for (OpenDoorHistoryInfo item : localHistorys) {
            if (!infoMap.containsKey(item.getTime())) {
                infoMap.put(item.getTime(), item);
            }
        }
        Set<Map.Entry<Long, OpenDoorHistoryInfo>> infoSet = infoMap.entrySet();
        for (Map.Entry<Long, OpenDoorHistoryInfo> item : infoSet) {
            openDoorHistoryInfos.add(item.getValue());
        }
        // Sorts newest first. For example, times 100, 300 and 200 are saved as 300, 200, 100.
        Collections.sort(openDoorHistoryInfos, new Comparator() {
            public int compare(Object o1, Object o2) {
                OpenDoorHistoryInfo info1 = (OpenDoorHistoryInfo) o1;
                OpenDoorHistoryInfo info2 = (OpenDoorHistoryInfo) o2;
                if (info1.getTime() < info2.getTime()) {
                    return 1;
                } else if (info1.getTime() == info2.getTime()) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });
        syncHistoryToFile(openDoorHistoryInfos, lockerId);
    }

    /**
     * 从文件读取uuid和mac地址映射关系
     */
    private void syncAddrFromFile() {
        mAddrs = FileUtils.syncHashMapFromFile(mContext, mUserName + "_uuid_addr");
    }

    /**
     * Writes mAddrs to the fixed file "blueAddress.data"; nothing is written while the map is
     * null.
     */
    private void syncAddrToFile() {
        if (mAddrs != null) {
            try {
                FileOutputStream outputStream = mContext.openFileOutput("blueAddress.data", Context.MODE_PRIVATE);
                ObjectOutputStream objectOut = new ObjectOutputStream(outputStream);
                objectOut.writeObject(mAddrs);
                objectOut.close();
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 同步门锁和网关数据到文件
     */
    private synchronized void syncDevicesToFile() {
        if (mLockers != null) {
            MyLogger.ddLog(TAG).d("保存门锁信息到文件" + mLockers.size());
            try {
                FileOutputStream outputStream = mContext.openFileOutput(FILE_LOCKER_DATA, Context.MODE_PRIVATE);
                ObjectOutputStream objectOut = new ObjectOutputStream(outputStream);
                objectOut.writeObject(mLockers);
                objectOut.close();
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mCenters != null) {
            try {
                FileOutputStream outputStream = mContext.openFileOutput(FILE_CENTER_DATA, Context.MODE_PRIVATE);
                ObjectOutputStream objectOut = new ObjectOutputStream(outputStream);
                objectOut.writeObject(mCenters);
                objectOut.close();
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 同步文件中的门锁和网关信息到本地
     */
    private synchronized boolean syncDevicesFromFile() {
        if (true) {
            ArrayList<LockerInfo> lockerInfos = new ArrayList<>();
            try {
                FileInputStream inputStream = mContext.openFileInput(FILE_LOCKER_DATA);
                ObjectInputStream objectIn = new ObjectInputStream(inputStream);
                lockerInfos = (ArrayList<LockerInfo>) objectIn.readObject();
                // Clearing happens only after readObject succeeded, and refilling the same list
                // keeps references handed out by getLockerList pointing at current data.
                mLockers.clear();
                mLockers.addAll(lockerInfos);
                objectIn.close();
                inputStream.close();
            } catch (Exception e) {
            }
        }
        if (true) {
            ArrayList<GatewayInfo> gatewayInfos = new ArrayList<>();
            try {
                FileInputStream inputStream = mContext.openFileInput(FILE_CENTER_DATA);
                ObjectInputStream objectIn = new ObjectInputStream(inputStream);
                gatewayInfos = (ArrayList<GatewayInfo>) objectIn.readObject();
                mCenters.clear();
                mCenters.addAll(gatewayInfos);
                objectIn.close();
                inputStream.close();
            } catch (Exception e) {
            }
        }
        return true;
    }

    public int getNetStatus() {
        return mNetStatus;
    }

    public void setNetStatus(int mNetStatus) {
        this.mNetStatus = mNetStatus;
    }

    /**
     * 根据从服务器获得门锁信息,添加数据差异到本地
     */
    public synchronized void updateLockList(ArrayList<LockerInfo> lockerInfos) {
        MyLogger.ddLog(TAG).d("lockerInfos size:" + lockerInfos.size());
        if (true) {
            ArrayList<String> lockerIdsRemote = new ArrayList<>();
            //去除远程重复数据
            for (int i = 0; i < lockerInfos.size(); i++) {
                if (!lockerIdsRemote.contains(lockerInfos.get(i).getUuid())) {
                    lockerIdsRemote.add(lockerInfos.get(i).getUuid());
                }
            }
            //删除本地服务器删除的门锁
            for (int i = 0; i < mLockers.size(); i++) {
                if (!lockerIdsRemote.contains(mLockers.get(i).getUuid())) {
                    String lockerId = mLockers.get(i).getUuid();
                    removeLockerInfo(lockerId);
                    clearUpBleKey(lockerId);
                    // removeLockerInfo shortens the list, so stepping back keeps the next lock
                    // from being skipped.
                    i--;
                }
            }
        }
        if (true) {
            // The local uuids are collected after the removals, so only remote locks with no local
            // entry are added.
            ArrayList<String> tmpIds = new ArrayList<>();
            for (int i = 0; i < mLockers.size(); i++) {
                if (!tmpIds.contains(mLockers.get(i).getUuid())) {
                    tmpIds.add(mLockers.get(i).getUuid());
                }
            }
            for (int i = 0; i < lockerInfos.size(); i++) {
                if (!tmpIds.contains(lockerInfos.get(i).getUuid())) {
                    addLockerInfo(lockerInfos.get(i));
                }
            }
        }
        //更新门锁电量和在线状态
        for (LockerInfo info : lockerInfos) {
            // Replaces the whole local entry with the remote one; addBleKey returns early when the
            // lock has no key.
            updateLock(info);

            if (YDBleManager.getInstance() != null) {
                //后台同步钥匙
                addBleKey(info.getBleKey());
            }
        }
    }

    /**
     * Replaces the first local lock with the same uuid by infoRemote and writes the files only if
     * one was found. An unknown uuid changes nothing.
     */
    public synchronized void updateLock(LockerInfo infoRemote) {
        MyLogger.ddLog(TAG).d("更新门锁信息");
        boolean isUpdate = false;
        if (true) {
            ArrayList<String> tmpIds = new ArrayList<>();
            for (int i = 0; i < mLockers.size(); i++) {
                LockerInfo localInfo = mLockers.get(i);
                if (!tmpIds.contains(localInfo.getUuid())) {
                    tmpIds.add(localInfo.getUuid());
                }
                if (TextUtils.equals(localInfo.getUuid(), infoRemote.getUuid())) {
                    mLockers.set(i, infoRemote);
                    isUpdate = true;
                    break;
                }
            }
        }
        if (isUpdate) {
            syncDevicesToFile();
        }
    }

    /**
     * Writes to the user name plus "blekey.data"; nothing is written while the list is null.
     */
    private synchronized void syncBleKeysToFile() {
        MyLogger.ddLog(TAG).e("syncBleKeysToFile" + mBleKeyList);
        if (mBleKeyList != null) {
            try {
                FileOutputStream outputStream = mContext.openFileOutput(mUserName + "blekey.data", Context.MODE_PRIVATE);
                ObjectOutputStream objectOut = new ObjectOutputStream(outputStream);
                objectOut.writeObject(mBleKeyList);
                objectOut.close();
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Refills the existing list only after a successful read. On failure the in-memory list stays
     * as it was, and an empty list is returned.
     */
    private synchronized ArrayList<BleKeyInfo> syncBleKeysFromFile() {
        MyLogger.ddLog(TAG).e("syncBleKeysFromFile");
        if (mBleKeyList == null) {
            mBleKeyList = new ArrayList<>();
        }
        ArrayList<BleKeyInfo> result = new ArrayList<>();
        try {
            FileInputStream inputStream = mContext.openFileInput(mUserName + "blekey.data");
            ObjectInputStream objectIn = new ObjectInputStream(inputStream);
            result = (ArrayList<BleKeyInfo>) objectIn.readObject();
            mBleKeyList.clear();
            mBleKeyList.addAll(result);
            objectIn.close();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A non-empty uuid drops every key with that uuid into a new list object. An empty or null
     * uuid sets the list to null. Either way the file write follows.
     */
    public synchronized void clearUpBleKey(String uuid) {
        if (!TextUtils.isEmpty(uuid)) {
            ArrayList<BleKeyInfo> tempList = new ArrayList<>();
            if (mBleKeyList != null) {
                for (BleKeyInfo bleKey : mBleKeyList) {
                    if (!TextUtils.equals(uuid, bleKey.getUuid())) {
                        tempList.add(bleKey);
                    }
                }
                mBleKeyList = tempList;
            }
        } else {
            mBleKeyList = null;
        }
        syncBleKeysToFile();
    }

    /**
     * Reloads from file first so the merge works on the stored keys. If a key with the same uuid
     * exists, it is replaced. A null address or transKey on the incoming object is filled from the
     * old key; the incoming object itself is modified, then stored. Otherwise the key is appended.
     */
    public synchronized void addBleKey(BleKeyInfo bleKeyInfo) {
        if (bleKeyInfo == null) {
            return;
        }
        syncBleKeysFromFile();
        boolean isFind = false;
        int i = 0;
        if (mBleKeyList != null) {
            for (i = 0; i < mBleKeyList.size(); i++) {
                BleKeyInfo bleKeyInfo_temp = mBleKeyList.get(i);
                if (TextUtils.equals(bleKeyInfo.getUuid(), bleKeyInfo_temp.getUuid())) {
                    isFind = true;
                    break;
                }
            }
            if (isFind) {
                //已存在则覆盖，新信息缺少address或transKey时沿用旧值
                BleKeyInfo temp = mBleKeyList.get(i);
                String oldAddress = temp.getAddress();
                String oldTransKey = temp.getTransKey();
                if (bleKeyInfo.getAddress() == null) {
                    bleKeyInfo.setAddress(oldAddress);
                }
                if (bleKeyInfo.getTransKey() == null) {
                    bleKeyInfo.setTransKey(oldTransKey);
                }
                mBleKeyList.set(i, bleKeyInfo);
            } else {
                mBleKeyList.add(bleKeyInfo);
            }
            syncBleKeysToFile();
        }
    }

    /**
     * Returns the first key with this exact address and a non-empty token. Keys without a token
     * are skipped even when the address matches.
     */
    public synchronized BleKeyInfo getBleKeyByAddr(String addr) {
        if (TextUtils.isEmpty(addr)) {
            return null;
        }
        syncBleKeysFromFile();
        if (mBleKeyList != null) {
            for (BleKeyInfo bleKeyInfo : mBleKeyList) {
                if (TextUtils.equals(addr, bleKeyInfo.getAddress()) &&
                        !TextUtils.isEmpty(bleKeyInfo.getToken())) {
                    return bleKeyInfo;
                }
            }
        }
        return null;
    }

    /**
     * Same as getBleKeyByAddr, but matches on the lock uuid.
     */
    public synchronized BleKeyInfo getBleKey(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return null;
        }
        syncBleKeysFromFile();
        if (mBleKeyList != null) {
            for (BleKeyInfo bleKeyInfo : mBleKeyList) {
                if (TextUtils.equals(uuid, bleKeyInfo.getUuid()) && !TextUtils.isEmpty(bleKeyInfo.getToken())) {
                    return bleKeyInfo;
                }
            }
        }
        return null;
    }

    /**
     * Replaces the first gateway with the same uuid and writes the files only when one matched.
     */
    public synchronized void updateCenter(GatewayInfo gatewayInfo) {
        boolean isUpdate = false;
        for (int i = 0; i < mCenters.size(); i++) {
            GatewayInfo localInfo = mCenters.get(i);
            if (TextUtils.equals(localInfo.getUuid(), gatewayInfo.getUuid())) {
                mCenters.set(i, gatewayInfo);
                isUpdate = true;
                break;
            }
        }
        if (isUpdate) {
            syncDevicesToFile();
        }
    }

    /**
     * Checks only the in-memory lists, without reloading from file.
     */
    public boolean hasDevice() {
        if ((mLockers != null && mLockers.size() > 0) ||
                (mCenters != null && mCenters.size() > 0)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasLocker() {
        if (mLockers != null && mLockers.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reloads the map from file on every call and returns the internal map itself.
     */
    public HashMap<String, String> getAddrList() {
        syncAddrFromFile();
        return mAddrs;
    }

    /**
     * Replaces the map in memory only; the next getAddrList call overwrites it from file.
     */
    public synchronized void setAddrList(HashMap<String, String> addrs) {
        mAddrs = addrs;
    }

    /**
     * Matches keys ignoring case and returns an empty string when nothing matches, including when
     * uuid is null.
     */
    public String findAddrByUuid(String uuid) {
        String address = "";
        getAddrList();
        for (Map.Entry<String, String> stringStringEntry : mAddrs.entrySet()) {
            if (stringStringEntry.getKey().equalsIgnoreCase(uuid)) {
                address = stringStringEntry.getValue();
                break;
            }
        }
        return address;
    }

    /**
     * Reloads from file and returns the internal list itself, so callers see later changes made
     * through this class.
     */
    public synchronized ArrayList<LockerInfo> getLockerList() {
        syncDevicesFromFile();
        return mLockers;
    }

    /**
     * Replaces the list in memory only. The next syncDevicesFromFile clears it and refills it from
     * the file.
     */
    public synchronized void setLockerList(ArrayList<LockerInfo> mLockers) {
        this.mLockers = mLockers;
    }

    /**
     * Removes only the first lock with this uuid, then rewrites both device files.
     */
    public synchronized void removeLockerInfo(String uuId) {
        if (mLockers == null || mLockers.size() == 0) {
            return;
        }
        // index counts loop steps, so after the break it holds the position of the match.
        int index = -1;
        boolean isFind = false;
        for (LockerInfo item : mLockers) {
            index++;
            if (TextUtils.equals(uuId, item.getUuid())) {
                isFind = true;
                break;
            }
        }
        if (isFind && index >= 0 && index< mLockers.size()) {
            mLockers.remove(index);
            syncDevicesToFile();
        }
    }

    /**
     * Unlike getLockerList, this does not reload from file first.
     */
    public synchronized ArrayList<GatewayInfo> getCenterList() {
        return mCenters;
    }

    public synchronized void setCenterList(ArrayList<GatewayInfo> mCenters) {
        this.mCenters = mCenters;
    }

    public synchronized int getLockerCount() {
        return mLockers.size();
    }

    public synchronized int getCenterCount() {
        return mCenters.size();
    }

    /**
     * Same steps as removeLockerInfo, applied to the gateway list.
     */
    public synchronized void removeCenterInfo(String uuId) {
        if (mCenters == null || mCenters.size() == 0) {
            return;
        }
        int index = -1;
        boolean isFind = false;
        for (GatewayInfo item : mCenters) {
            index++;
            if (TextUtils.equals(uuId, item.getUuid())) {
                isFind = true;
                break;
            }
        }
        if (isFind && index >= 0 && index < mCenters.size()) {
            mCenters.remove(index);
            syncDevicesToFile();
        }

    }

    /**
     * Returns 1 when a key for lockerId was found and its address overwritten, and 0 otherwise,
     * including for empty arguments. The key file is reloaded before the argument check, and
     * rewritten even when no key matched.
     */
    public synchronized int initialBleKey(String lockerId, String address) {
        syncBleKeysFromFile();
        int result = 0;
        if (TextUtils.isEmpty(lockerId) || TextUtils.isEmpty(address)) {
            return result;
        }
        if (mBleKeyList != null) {
            for (BleKeyInfo bleKeyInfo : mBleKeyList) {
                if (TextUtils.equals(lockerId, bleKeyInfo.getUuid())) {
                    //覆盖address
                    result = 1;
                    bleKeyInfo.setAddress(address);
                    break;
                }
            }
        }
        syncBleKeysToFile();
        return result;
    }


    /**
     * Reloads the locker file on every call and returns the stored object itself, not a copy.
     */
    public synchronized LockerInfo getLockerInfo(String uuId) {
        syncDevicesFromFile();
        LockerInfo result = null;
        if (mLockers != null) {
            for (LockerInfo locker : mLockers) {
                if (TextUtils.equals(locker.getUuid(), uuId)) {
                    result = locker;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Reads only the in-memory gateway list.
     */
    public synchronized GatewayInfo getCenterInfo(String uuId) {
        GatewayInfo result = null;
        if (mCenters != null) {
            for (GatewayInfo gateway : mCenters) {
                if (TextUtils.equals(gateway.getUuid(), uuId)) {
                    result = gateway;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Copies only the name into the stored lock, keeping its other fields, unlike updateLock,
     * which replaces the whole entry.
     */
    public synchronized void updateLockerName(LockerInfo info) {
        boolean isUpdate = false;
        for (int i = 0; i < mLockers.size(); i++) {
            LockerInfo localInfo = mLockers.get(i);
            if (TextUtils.equals(localInfo.getUuid(), info.getUuid())) {
                localInfo.setName(info.getName());
                isUpdate = true;
                break;
            }
        }
        if (isUpdate) {
            syncDevicesToFile();
        }
    }

    /**
     * Reads the map for the given phone number instead of mUserName, and uses an exact-case key
     * lookup, unlike findAddrByUuid.
     */
    public String getAddressByUuid(String uuid, String phoneNum) {
        HashMap<String, String> uuidAddressList = FileUtils.syncHashMapFromFile(mContext, phoneNum + "_uuid_addr");
        return uuidAddressList.get(uuid);
    }

    /**
     * Replaces the entry with the same id in place, or appends it if the id is absent, then
     * rewrites the file.
     */
    public synchronized void addPwd(String uuId, LockPasswordInfo info) {
        ArrayList<LockPasswordInfo> lockPasswordInfos = syncPwdFromFile(uuId);
        if (lockPasswordInfos == null) {
            return;
        }
        boolean isExist = false;
        for (int i = 0; i < lockPasswordInfos.size(); i++) {
            if (lockPasswordInfos.get(i).getId() == info.getId()) {
                isExist = true;
                lockPasswordInfos.remove(i);
                lockPasswordInfos.add(i, info);
                break;
            }
        }
        if (!isExist) {
            lockPasswordInfos.add(info);
        }
        syncPwdToFile(lockPasswordInfos, uuId);
    }

    /**
     * The lock-id part comes first here and "fingprint.data" is appended as a suffix, unlike the
     * prefix naming of the pwd and history files.
     */
    public void syncFingerPrintListToFile(ArrayList<FingerPrintInfo> fingerPrintInfos,
                                          String uuId) {
        try {
            FileOutputStream outputStream = mContext.openFileOutput(uuId.substring(10)
                    + "fingprint.data", Context.MODE_PRIVATE);
            ObjectOutputStream objectOut = new ObjectOutputStream(outputStream);
            objectOut.writeObject(fingerPrintInfos);
            objectOut.close();
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any failure, including a uuId shorter than 10 characters, yields an empty list.
     */
    public ArrayList<FingerPrintInfo> syncFingerPrintListFromFile(String uuId) {
        ArrayList<FingerPrintInfo> result = new ArrayList<>();
        try {
            FileInputStream inputStream = mContext.openFileInput(uuId.substring(10) + "fingprint.data");
            ObjectInputStream objectIn = new ObjectInputStream(inputStream);
            result = (ArrayList<FingerPrintInfo>) objectIn.readObject();
            objectIn.close();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Removes entries with the matching id and rewrites the fingerprint file.
     */
    public synchronized void deleteFingerPrint(String uuId, int delId) {
        ArrayList<FingerPrintInfo> lockFingerPrintInfos = syncFingerPrintListFromFile(uuId);
        if (lockFingerPrintInfos == null) {
            return;
        }
        for (int i = 0; i < lockFingerPrintInfos.size(); i++) {
            if (lockFingerPrintInfos.get(i).getId() == delId) {
                MyLogger.ddLog(TAG).d("delete fingerPrint");
                lockFingerPrintInfos.remove(i);
            }
        }
        syncFingerPrintListToFile(lockFingerPrintInfos, uuId);
    }


    /**
     * Orders locks by ascending create time, so older locks come first; sortByCreateTime uses it.
     */
    public class LockerComparator implements Comparator<LockerInfo> {

        @Override
        public int compare(LockerInfo o1, LockerInfo o2) {
            if (o1.getCreateTime() > o2.getCreateTime()) {
                return 1;
            } else {
                return -1;
            }
        }
    }
}
