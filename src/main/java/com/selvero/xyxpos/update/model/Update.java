/*
 * Plain data holder that an UpdateParser fills; the check, prompt, download and install steps read
 * it.
 */
package com.selvero.xyxpos.update.model;

/**
 * 一次更新检查解析出的版本信息：下载地址、版本、说明、校验值及强制、忽略标记。
 */
public class Update {

    /**
     * DownloadWorker.run passes this value to download as the source URL.
     */
    private String updateUrl;
    private String versionName;
    /**
     * This is a primitive, so an unset version code reads as 0.
     */
    private int versionCode;
    /**
     * When true, UpdateBuilder.offer proceeds even if ignore is set.
     */
    private boolean forced;
    private String updateContent;
    private String md5;
    /**
     * Defaults to false, so an update is offered unless the parser sets this flag.
     */
    private boolean ignore;

    public String getUpdateUrl() {
        return updateUrl;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public boolean isForced() {
        return forced;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public String getUpdateContent() {
        return updateContent;
    }

    public void setUpdateContent(String updateContent) {
        this.updateContent = updateContent;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /** 用户已忽略的非强制版本不再提示，检查以 onCheckIgnore 结束。 */
    public boolean isIgnore() {
        return ignore;
    }

    public void setIgnore(boolean ignore) {
        this.ignore = ignore;
    }
}
