package com.seldarex.emm.filereader.uncompress;

/**
 * 文档的打开方式
 */
public enum ReaderType {
    /** 内置阅读器（TBS） */
    EMM,
    /** WPS 专业版 */
    WPS,
    /** 系统中其他能打开该文件的应用 */
    THIRD,
    /** LibreOffice */
    LIBEROFFICE
}
