package com.fenravel.sdk.sysapi;

/**
 * 资源文件占位地
 *
 * @see SysApi
 */
public final class R {
    private R() {
    }
}
