/*
 * Plain holder for one message row, with a getter and setter for each column of msg_info. It
 * performs no checks, so each field keeps whatever was last set. A new object starts with every
 * number at 0 and every string null. The int flags hasShow, hasRead and noLongerDisplay mirror the
 * has_show, has_read and nolonger_display columns by name, and the table also defaults those
 * columns to 0. startTime, endTime and pullTime are longs, while displayTime is an int.
 */
package cn.uc.gamesdk.lib.model;

/**
 * 消息
 */
public class MsgInfo {

    /**
     * The table's _id is AUTOINCREMENT and starts at 1, so a stored row never carries the 0 that a
     * new object holds.
     */
    private int id;
    private String msgId;
    private String content;
    private String template;
    private String business;
    /**
     * Callers such as the example's message builder fill this from GlobalVars.ucid, where 0 means
     * no signed-in user.
     */
    private int ucid;
    private int gameId;
    private int hasShow;
    private int hasRead;
    private int displayScene;
    /**
     * An int, unlike the long time fields, so it holds values only up to 2147483647.
     */
    private int displayTime;
    private int noLongerDisplay;
    private long startTime;
    private long endTime;
    private long pullTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getBusiness() {
        return business;
    }

    public void setBusiness(String business) {
        this.business = business;
    }

    public int getUcid() {
        return ucid;
    }

    public void setUcid(int ucid) {
        this.ucid = ucid;
    }

    public int getGameId() {
        return gameId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public int getHasShow() {
        return hasShow;
    }

    public void setHasShow(int hasShow) {
        this.hasShow = hasShow;
    }

    public int getHasRead() {
        return hasRead;
    }

    public void setHasRead(int hasRead) {
        this.hasRead = hasRead;
    }

    public int getDisplayScene() {
        return displayScene;
    }

    public void setDisplayScene(int displayScene) {
        this.displayScene = displayScene;
    }

    public int getDisplayTime() {
        return displayTime;
    }

    public void setDisplayTime(int displayTime) {
        this.displayTime = displayTime;
    }

    public int getNoLongerDisplay() {
        return noLongerDisplay;
    }

    public void setNoLongerDisplay(int noLongerDisplay) {
        this.noLongerDisplay = noLongerDisplay;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getPullTime() {
        return pullTime;
    }

    public void setPullTime(long pullTime) {
        this.pullTime = pullTime;
    }

}
