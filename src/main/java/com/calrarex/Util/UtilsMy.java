/*
 * Static helpers: a bytes-per-second formatter for speed labels and a file delete.
 */
package com.calrarex.Util;

import java.io.File;
import java.util.Locale;

public class UtilsMy {

    /**
     * 格式化下载速度
     * @param size 每秒字节数
     */
    public static String FormatFileSizeForSpeed(long size) {
        // Units step by 1024. For example, 1536 gives 1536/1024.0 = 1.5, shown as 1.50KB/s;
        // Locale.US keeps the decimal separator a dot.
        if (size < 1024) {
            return size + "B/s";
        } else if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.2fKB/s", size / 1024.0);
        }
        return String.format(Locale.US, "%.2fMB/s", size / (1024.0 * 1024));
    }

    /**
     * 删除文件
     */
    public static void delete(File file) {
        file.delete();
    }
}
