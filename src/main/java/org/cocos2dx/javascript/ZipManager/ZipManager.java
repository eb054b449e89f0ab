/*
 * Extracts a zip archive into a target directory and reports the result to the JavaScript side
 * through the Cocos2d-x bridge. initWithActivity must be called before unzip, because both
 * outcomes are posted through the stored activity's GL thread. unzip first sums the entry sizes,
 * then has unzipEntry write each entry, using androidPath to normalise names and makeRoot to
 * create directories.
 */
package org.cocos2dx.javascript.ZipManager;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class ZipManager {

    private static AppActivity mActivity = null;
    private static String TAG = "ZpM";

    public static void initWithActivity(AppActivity activity) {
        mActivity = activity;
    }

    public static void unzip(String zipPath, String unzipPath, String unzipUid, String password) {
        int allSize = 0, totalSize = 0;
        // zipPath 为带路径全名
        try (ZipFile zipFile = new ZipFile(zipPath)) {

            Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry entry = enumeration.nextElement();
                allSize += entry.getSize();
            }
            enumeration = zipFile.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry entry = enumeration.nextElement();
                totalSize += unzipEntry(zipFile, entry, unzipPath);
                // Progress is bytes written so far over the summed entry sizes: 50 of 200 bytes
                // logs 25.0%. If the sum is 0, the float division yields NaN and only the log
                // shows it.
                float percent = (float)totalSize/(float)allSize * 100.0f;
                Log.e(TAG, "unzip percent:"+percent+"%");
            }
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("ZipManager.onUnzipComplete('1','" + unzipUid + "');");
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // Any exception sends status '0' with the same uid, including an escaped entry
                    // path or a failed directory creation.
                    Cocos2dxJavascriptJavaBridge.evalString("ZipManager.onUnzipComplete('0','" + unzipUid + "');");
                }
            });
        }
    }

    private static int unzipEntry(ZipFile zipFile, ZipEntry entry,
                                  String gamePath) throws Exception {
        File file = new File(gamePath, androidPath(entry.getName()));
        String basePath = new File(gamePath).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The separator suffix stops a sibling such as /data/game2 from passing as inside
        // /data/game.
        if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
            throw new Exception("zip entry outside target directory: " + entry.getName());
        }
        int size = 0;
        if (!entry.isDirectory()) {
            // 创建这个文件的路径
            makeRoot(file.getParentFile());
            try (InputStream in = zipFile.getInputStream(entry);
                 FileOutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[ 1024 * 4];
                int len;
                // The byte count returned is what was actually copied, so it feeds the progress
                // total even when the header size differs.
                while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                    out.write(buffer, 0, len);
                    size += len;
                }
            }
        } else {
            // 解压文件夹
            makeRoot(file);
        }
        return size;
    }

    private static String androidPath(String f) {
        // Backslashes in entry names become '/' so the names create nested folders rather than
        // literal file names.
        if (f.indexOf('\\') > -1) {
            return f.replace('\\', '/');
        }
        // android info: file-separator [/]
        return f;
    }

    private static void makeRoot(File file) throws Exception {
        if (!file.exists()) {
            // mkdirs returning false aborts the whole unzip through the caller's catch.
            if (!file.mkdirs()) {
                throw new Exception("");
            }
        }
    }
}
