/*
 * Unpacks every entry of a zip under a target folder and rebuilds its folder structure. It reports
 * success as a boolean instead of throwing.
 */
package com.calrarex.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Xzip {

    /**
     * 解压文件到指定目录
     * @param zipFile 压缩文件
     * @param folderPath 解压目录
     * @return 解压成功返回true, 不是可读的压缩文件返回false
     */
    public static boolean upZipFile(File zipFile, String folderPath) {
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names are resolved against folderPath, so a name like a/b/rom lands in
                // folderPath/a/b/rom, whether or not folderPath ends with a slash.
                File target = new File(folderPath, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are made here as well, since an archive need not list a directory
                // entry before the files inside it.
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
