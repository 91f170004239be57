package com.seldarex.emm.filereader.callback;

/**
 * 解压结果回调。解压工具调用 start / succeed / error，使用方实现 onStart / onSuccess / onFailure。
 * 回调可能在工作线程中发生，更新界面时需切回主线程。
 */
public abstract class ExtractCallback {

    /**
     * 开始解压
     */
    public abstract void onStart();

    /**
     * 解压完成
     *
     * @param uncomprePath 解压目录，相对于沙盒根目录
     */
    public abstract void onSuccess(String uncomprePath);

    /**
     * 解压失败
     *
     * @param failmsg 失败原因，可能为空
     */
    public abstract void onFailure(String failmsg);

    public void start() {
        onStart();
    }

    public void succeed(String uncomprePath) {
        onSuccess(uncomprePath);
    }

    public void error(String failmsg) {
        onFailure(failmsg);
    }
}
