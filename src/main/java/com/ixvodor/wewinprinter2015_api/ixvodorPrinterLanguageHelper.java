/*
 * Tells whether the default locale is Chinese by comparing only its language code with "zh", so
 * every Chinese region and script counts.
 */
package com.ixvodor.wewinprinter2015_api;

import java.util.Locale;

/**
 * 类描述 系统语言
 */
class ixvodorPrinterLanguageHelper {

    /**
     * 检测系统语言是否为中文
     *
     * @return true:中文
     */
    public boolean isChineseLanguage() {
        return "zh".equals(Locale.getDefault().getLanguage());
    }
}
