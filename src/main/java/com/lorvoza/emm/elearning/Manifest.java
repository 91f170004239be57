/*
 * Holds a single nested constant giving a custom permission name string.
 */
package com.lorvoza.emm.elearning;

/**
 * androidmanifest 的常量类
 */
public final class Manifest {
	/**
	 * 关于权限的常量
	 */
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.lorvoza.emm.elearning.permission.JPUSH_MESSAGE";
    }
}
