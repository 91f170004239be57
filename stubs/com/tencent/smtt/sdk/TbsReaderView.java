// Stand-in for the Tencent TBS document reader view (com.tencent.smtt.sdk.TbsReaderView): every tbssdk on Maven
// Central throws from this class's constructor ("Current SDK not support TbsReaderView"), so this class, compiled
// into target/classes, comes before the served jar's. It has no document core: preOpen answers false.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class TbsReaderView extends FrameLayout {

    public TbsReaderView(Context context, ReaderCallback callback) {
        super(context.getApplicationContext());
    }

    /**
     * Whether the reader core can open files of this extension; there is none on this device.
     */
    public boolean preOpen(String ext, boolean download) {
        return false;
    }

    public void openFile(Bundle bundle) {
    }

    public void onStop() {
    }

    public interface ReaderCallback {
        void onCallBackAction(Integer actionType, Object args, Object result);
    }
}
