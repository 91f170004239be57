/*
 * Holds one entry of a sortable list; the constructor sets only the content, leaving pinyin,
 * letter and the index flag unset.
 */
package com.seldarex.emm.baseui.view.sort;

/**
 * 排序ListView列表项JavaBean
 */
public class SortBean {
    // 拼音
    public String pinyin;
    // 字母，"#"排在最后
    public String letter;
    // 是否是字母索引
    public boolean isLetter;
    // 列表内容
    public String content;

    public SortBean(String content) {
        this.content = content;
    }
}
