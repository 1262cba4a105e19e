package com.velralio.gamelan.core.ui.tasktray.internal;

import com.velralio.gamelan.core.platform.PlatformConsts;
import com.velralio.gamelan.core.platform.Property;
import com.velralio.gamelan.core.ui.Activator;
import com.velralio.gamelan.core.ui.tasktray.Status;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * ステータス情報を扱うクラスです。
 * 
 */
public class InformationManager {
    /**
     * Upper bound on stored entries. Once 100 are held, each add drops the oldest one first.
     */
    private final static int MAX_COUNT = 100;

    /** <div lang="ja">ステータス</div> */
    private final List<Information> informationList = new ArrayList<Information>();

    /** <div lang="ja">
     * ステータスリストを取得します
     * </div><br><div lang="en">
     * Get status list
     * </div>
     */
    public synchronized Information[] getObjects() {
        return this.getFilteredList().toArray(new Information[0]);
    }

    /**
     * The level preference is read on every call, so a change applies at once. ERROR keeps only
     * errors, WARNING keeps errors and warnings, and any other value or none keeps all entries.
     * Every caller already holds this object's lock.
     */
    private List<Information> getFilteredList() {
        List<Information> list = new ArrayList<Information>();

        String level = (String) Activator.getPreferenceService()
                .getPreference(PlatformConsts.PLUGIN_ID)
                .get(Property.PROPERTY_MESSAGE_CENTER_LEVEL);
        for (Information info : informationList) {
            if (Property.VALUE_MESSAGE_CENTER_LEVEL_ERROR.equals(level)) {
                if (info.getStatus() == Status.ERROR) {
                    list.add(info);
                }
            } else if (Property.VALUE_MESSAGE_CENTER_LEVEL_WARNING
                    .equals(level)) {
                if (info.getStatus() == Status.ERROR
                        || info.getStatus() == Status.WARNING) {
                    list.add(info);
                }
            } else {
                list.add(info);
            }
        }
        return list;
    }

    /** <div lang="ja">
     * ステータスを追加します
     * 
     * @param event
     *            ステータス
     * </div><br><div lang="en">
     * 
     * Add status information
     * 
     * @param event
     *            status
     * </div>
     */
    public synchronized void add(Information event) {
        // An equality check is enough because entries only grow through add, one at a time.
        if (this.informationList.size() == MAX_COUNT) {
            this.informationList.remove(0);
        }
        this.informationList.add(event);
    }

    /** <div lang="ja">
     * ステータスを全削除します
     * </div><br><div lang="en">
     * Delete all status information
     * </div>
     */
    public synchronized void clear() {
        this.informationList.clear();
    }

    /** <div lang="ja">
     * 表示対象のステータス情報があるかを返します
     * 
     * @return ステータス情報があればtrue
     * </div><br><div lang="en">
     * Whether there is status information to show
     * 
     * @return true if there is status information
     * </div>
     */
    public synchronized boolean has() {
        return this.getFilteredList().size() > 0;
    }

    /** <div lang="ja">
     * ステータスの数を取得します
     * </div><br><div lang="en">
     * Get number of status
     * </div>
     */
    public synchronized int getCount() {
        return this.getFilteredList().size();
    }

    /** <div lang="ja">
     * ステータスを削除します
     * 
     * @param event
     *            ステータス
     * </div><br><div lang="en">
     * 
     * Remove status information
     * 
     * @param event
     *            status
     * </div>
     */
    public synchronized void remove(Information event) {
        // Only the first equal entry is removed. An absent entry leaves the list as it is.
        this.informationList.remove(event);
    }

    /** <div lang="ja">
     * 最悪のステータスを取得します
     * 
     * @return 最悪のステータス
     * </div><br><div lang="en">
     * 
     *  Gets the worst status
     * 
     * @return the status information
     * </div>
     */
    public synchronized Status getStatus() {
        // Returns null when no entry passes the level filter, even if filtered-out entries exist.
        if (!this.has()) {
            return null;
        }
        // An earlier enum constant is worse, so compareTo > 0 marks a worse status. For example,
        // INFO and WARNING entries give WARNING. NONE never replaces the starting INFO.
        Status status = Status.INFO;
        for (Information event : this.informationList) {
            if (status.compareTo(event.getStatus()) > 0) {
                status = event.getStatus();
            }
        }
        return status;
    }
}
