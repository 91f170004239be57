/*
 * Orders SortBean items by their pinyin string, except that any item whose letter is "#" sorts
 * after all others, and two "#" items compare as equal.
 */
package com.seldarex.emm.baseui.view.sort;

import android.text.TextUtils;

import java.util.Comparator;

public class PinyinComparator implements Comparator<SortBean> {
    @Override
    public int compare(SortBean o1, SortBean o2) {
        if (TextUtils.equals(o1.letter, "#") && TextUtils.equals(o2.letter, "#")) {
            return 0 ;
        } else if (TextUtils.equals(o1.letter, "#")) {
            return 1 ;
        } else if (TextUtils.equals(o2.letter, "#")) {
            return -1 ;
        } else {
            return o1.pinyin.compareTo(o2.pinyin) ;
        }
    }
}
