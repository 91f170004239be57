// Stand-in for the EMM SDK's style settings: title colours read from EMMConfig ("" keeps the layout's own).
package com.seldarex.emm.base.util;

import android.content.Context;

import com.seldarex.emm.config.EMMConfig;
import com.seldarex.emm.load.init.AppInitHelper;

public class EMMStyleUtil {

    private static final EMMStyleUtil INSTANCE = new EMMStyleUtil();

    public static EMMStyleUtil getInstance() {
        return INSTANCE;
    }

    public StyleSettings getStyleSettings() {
        return new StyleSettings(AppInitHelper.getContext());
    }

    public static class StyleSettings {
        private final String titleBackgroudColor;
        private final String titleTextColor;

        StyleSettings(Context context) {
            titleBackgroudColor = context == null ? "" : EMMConfig.getConfig(context, "titleBackgroundColor");
            titleTextColor = context == null ? "" : EMMConfig.getConfig(context, "titleTextColor");
        }

        /**
         * A colour such as "#RRGGBB", or "" for none.
         */
        public String getTitleBackgroudColor() {
            return titleBackgroudColor;
        }

        public String getTitleTextColor() {
            return titleTextColor;
        }
    }
}
