// Stand-in for the EMM SDK's click listener of dialog links.
package com.seldarex.emm.base.callback;

import android.view.View;

/**
 * Told when a link in a dialog message is clicked.
 */
public interface EMMClickListener {

    void onClick(View view);
}
