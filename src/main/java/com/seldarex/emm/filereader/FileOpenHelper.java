/*
 * Opens a file path with a viewer chosen by the reader type in FileReaderSettings and reports the
 * outcome as an int code. applySettings must run before any open call: it fills the settings, file
 * container and static packageName that openFileWithInfo reads, and a helper built without
 * settings throws inside openFileWithInfo, which catches it and returns 2. Sandboxed files are
 * first copied out of the FileContainer to a plain path under the app files directory, then handed
 * to an in-app activity or an external app by explicit intent. openFileIfSupported filters by
 * extension first, sending documents to openFile and images to an intent from buildPreviewIntent.
 */
package com.seldarex.emm.filereader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.seldarex.emm.filereader.setting.FileReaderSettings;
import com.seldarex.emm.filereader.EMMAttachmentPhotoActivity;
import com.seldarex.emm.filereader.uncompress.FileHelper;
import com.seldarex.emm.filereader.uncompress.ReaderType;
import com.seldarex.emm.filereader.uncompress.ThirdPartyOpener;
import com.seldarex.emm.log.DebugLogger;
import com.seldarex.emm.sandbox.EMMInternalUtil;
import com.seldarex.emm.sandbox.EMMSandboxUtil;
import com.seldarex.emm.sandbox.container.FileContainer;
import com.seldarex.emm.sandbox.util.SMXRC4Utils;

import java.io.File;

public class FileOpenHelper {

    /**
     * Static, so every instance shares it and each applySettings call overwrites it; the WPS
     * branch builds the agent class name from it.
     */
    public static String packageName;
    private Context context;
    private FileReaderSettings settings;
    private boolean useSandbox;
    /**
     * Sandbox storage from which protected files are checked and copied out; stays null until
     * applySettings runs.
     */
    private FileContainer fileContainer;

    public FileOpenHelper(Context context, FileReaderSettings fileReaderSettings) {
        this.context = context;
        applySettings(fileReaderSettings);
    }

    /**
     * Leaves settings and fileContainer null, so applySettings must be called before any file is
     * opened.
     */
    public FileOpenHelper(Context context) {
        this.context = context;
    }

    /**
     * Also changes the passed settings object: a null type becomes ReaderType.EMM, so later opens
     * default to the in-app viewer.
     */
    public void applySettings(FileReaderSettings fileReaderSettings) {
        fileContainer = EMMInternalUtil.getFileContainer(context);
        settings = fileReaderSettings;

        if (settings.getType() == null) {
            settings.setType(ReaderType.EMM);
        }
        if (fileReaderSettings.isUseSandbox()) {
            useSandbox = true;
        } else {
            useSandbox = false;
        }

        packageName = context.getPackageName();

        // WPS is only logged as unsupported here; the type is kept, and openFileWithInfo still
        // runs its WPS branch for it.
        if (this.settings.getType() != null && this.settings.getType() == ReaderType.WPS) {
            DebugLogger.log(Log.DEBUG, "EMMFileReader", "fileReaderSettings.getType():" + this.settings.getType() + " is not support");
        }
    }

    /**
     * 打开文件并返回错误码
     */
    public int openFile(String file) {

        // An empty display name never matches the image extensions, so this call always goes
        // through the reader type switch.
        return openFileWithInfo(file, "", "");
    }

    /**
     * Return codes: 0 when a branch completes, even if nothing was launched; 1 when the file is
     * not found; 2 on any exception; 3 when the type is null; 1001 when the WPS package is
     * missing; 1002 when WPS is given a non-document.
     */
    public int openFileWithInfo(String file, String fileDisplayName, String watermarUser) {
        try {
            Intent intent = new Intent();
            intent.putExtra("filePath", file);
            intent.putExtra("fileName", fileDisplayName);
            intent.putExtra("watermarkUser", watermarUser);
            intent.putExtra("isDisableSandbox", settings.isDisableSandbox());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The image test reads the display name, not the path, and is case sensitive, so
            // "photo.JPG" falls through; images skip the existence test. In the else-if, && binds
            // tighter than ?:, so with sandboxing on and a name not ending in .lvenc1 the
            // container is asked, otherwise the disk is checked: a sandboxed "/d/a.pdf" is looked
            // up in the container, "/d/a.pdf.lvenc1" on disk.
            if (fileDisplayName.endsWith(".jpeg")
                    || fileDisplayName.endsWith(".jpg")
                    || fileDisplayName.endsWith(".wbmp")
                    || fileDisplayName.endsWith(".bmp")
                    || fileDisplayName.endsWith(".gif")
                    || fileDisplayName.endsWith(".png")) {
                intent.setClass(context, EMMAttachmentPhotoActivity.class);
                context.startActivity(intent);
            } else if (!settings.isDisableSandbox() && !file.endsWith(".lvenc1")
                    ? fileContainer.isExistFile(file)
                    : new File(file).exists()) {
                // applySettings already turns a null type into EMM, so code 3 comes back only if
                // the type is cleared afterwards.
                if (settings.getType() == null) {
                    return 3;
                }

                switch (settings.getType()) {
                    case LIBEROFFICE:
                        if (!settings.isDisableSandbox()) {
                            // A sandboxed file is copied to the files directory under "emm" plus
                            // its container path, e.g. "/docs/a.odt" becomes
                            // <filesDir>/emm/docs/a.odt; the existence test below decides whether
                            // anything opens.
                            String filePath = context.getFilesDir().getAbsolutePath() + "/emm" + file;
                            boolean result = fileContainer.copyFileOut(file, filePath);

                            if (!result) {
                            }
                            file = filePath;
                        }

                        File libreFile = new File(file);
                        Uri uri;
                        if (libreFile.exists()) {
                            Intent libreIntent = new Intent();
                            libreIntent.setComponent(new ComponentName("org.libreoffice",
                                    "org.libreoffice.EmptyActivity"));
                            // The content URI comes from the app's FileProvider with authority
                            // <package>.fileprovider; the grant flags let the receiving app read
                            // it.
                            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", libreFile);
                            libreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            libreIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            libreIntent.putExtra("org.libreoffice.document_provider_id", 0);
                            libreIntent
                                    .putExtra("org.libreoffice.document_uri", uri);
                            // The long length is narrowed to int, so the value is exact only below
                            // 2^31 bytes.
                            libreIntent.putExtra("org.libreoffice.document_file_size", (int) libreFile.length());
                            libreIntent.putExtra("org.libreoffice.document_name", libreFile.getName());
                            libreIntent.setData(uri);
                            context.startActivity(libreIntent);
                        }
                        // When the file is missing nothing is started, and the method still
                        // returns 0.
                        break;

                    case WPS: {
                        // The WPS branch checks the package, then the document type, before
                        // touching storage.
                        boolean isInstall = FileHelper.isPackageInstalled(context, "com.kingsoft.moffice_pro");
                        if (!isInstall) {
                            return 1001;
                        }
                        boolean isDocumentFile = FileHelper.isDocumentFile(new File(file));
                        if (!isDocumentFile) {
                            return 1002;
                        }

                        // Builds a path under external storage, e.g. "/docs/a.doc" becomes
                        // <external>/emm/temp/docs/a.doc, and only creates parent directories and
                        // an empty file when absent; this method writes no content into it.
                        String filePath = Environment.getExternalStorageDirectory() + "/emm/temp" + file;
                        File wpsFile = new File(filePath);
                        if (!wpsFile.getParentFile().exists())
                            wpsFile.getParentFile().mkdirs();
                        if (!wpsFile.exists())
                            wpsFile.createNewFile();

                        Intent wpsIntent;
                        wpsIntent = new Intent();
                        wpsIntent.setClassName("com.kingsoft.moffice_pro",
                                "cn.wps.moffice.documentmanager.PreStartActivity2");
                        wpsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        wpsIntent.setAction(Intent.ACTION_VIEW);
                        Bundle bundle = new Bundle();
                        // Read-only mode and the clear-buffer and clear-trace flags travel as
                        // extras to the receiving app.
                        bundle.putString("OpenMode", "ReadOnly");
                        bundle.putString("ThirdPackage", context.getPackageName());
                        Uri uriNew;
                        bundle.putBoolean("ClearBuffer", true);
                        bundle.putBoolean("ClearTrace", true);


                        // Screenshot blocking is requested only when the settings forbid
                        // screenshots.
                        if (settings != null && settings.isScreenshotForbid()) {
                            bundle.putBoolean("isScreenshotForbid", true);
                        }

                        bundle.putBoolean("SendCloseBroad", true);
                        bundle.putString("agentClassName",
                                "cn.wps.moffice.agent.OfficeServiceAgent." + packageName);

                        // An empty watermark text is sent as a single space rather than left out;
                        // a color of 0 counts as unset and is not sent.
                        if (!TextUtils.isEmpty(settings.getWatermarkText())) {
                            bundle.putString("WaterMaskText", settings.getWatermarkText());
                            if (settings.getWatermarkColor() != 0) {
                                bundle.putInt("WaterMaskColor", settings.getWatermarkColor());
                            }
                        } else {
                            bundle.putString("WaterMaskText", " ");
                        }

                        bundle.putString("agentClassName",
                                "cn.wps.moffice.agent.OfficeServiceAgent." + FileOpenHelper.packageName);
                        wpsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


                        if (Build.VERSION.SDK_INT >= 24) {
                            uriNew = FileProvider.getUriForFile(context.getApplicationContext(), context.getPackageName() + ".fileprovider", wpsFile);
                            wpsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        } else
                            uriNew = Uri.fromFile(wpsFile);

                        wpsIntent.putExtra("formEMM", true);
                        wpsIntent.setData(uriNew);
                        wpsIntent.putExtras(bundle);
                        context.startActivity(wpsIntent);
                    }
                    break;
                    case EMM: {
                        String filePath;
                        Intent docIntent = new Intent(context, EMMTBSFileActivity.class);
                        // An .lvenc1 file is decrypted into <filesDir>/cache/ and marked as an
                        // online file; other files are copied out of the sandbox unless it is
                        // disabled.
                        if (file.endsWith(".lvenc1")) {
                            // split takes a regular expression, so the dot matches any character;
                            // e.g. "/d/report.pdf.lvenc1" gives "report.pdf.lvenc1" and then
                            // "report.pdf".
                            String fileNamewithoutType = getFileName(file).split(".lvenc1")[0];
                            docIntent.putExtra("isOnlineFile", true);
                            File outFile = new File(context.getFilesDir().getAbsolutePath() + "/cache/" + fileNamewithoutType);
                            outFile.getParentFile().mkdirs();
                            if (!outFile.exists()) {
                                outFile.createNewFile();
                            }
                            // Decryption runs synchronously on the calling thread, and file then
                            // points at the decrypted copy.
                            SMXRC4Utils.decryFileSync(file, outFile.getAbsolutePath());
                            file = outFile.getAbsolutePath();
                        } else {
                            if (!settings.isDisableSandbox()) {
                                filePath = context.getFilesDir().getAbsolutePath() + "/emm" + file;
                                fileContainer.copyFileOut(file, filePath);
                                file = filePath;
                            }
                        }

                        // A non-document starts nothing here, and the method still returns 0.
                        boolean isDocument = FileHelper.isDocumentFile(new File(file));
                        if (isDocument) {
                            boolean isLicValid = FileHelper.isLicenseValid(context);
                            // Without a valid license the file goes to FileHelper.openFile instead
                            // of EMMTBSFileActivity; break leaves the switch and 0 is returned.
                            if (!isLicValid) {
                                FileHelper.openFile(context, file);
                                break;
                            }
                            // The display name and watermark user given to this method are not
                            // forwarded; empty strings are sent instead.
                            docIntent.putExtra("filePath", file);
                            docIntent.putExtra("fileName", "");
                            docIntent.putExtra("watermarkUser", "");
                            docIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(docIntent);
                        }
                    }
                    break;
                    case THIRD:
                        // Has its own catch, so a failure in this branch returns 2 directly, the
                        // same code as the outer catch.
                        try {
                            if (!settings.isDisableSandbox()) {
                                String filePath = context.getFilesDir().getAbsolutePath() + "/emm" + file;
                                fileContainer.copyFileOut(file, filePath);
                                file = filePath;
                            }

                            File thirdFile = new File(file);
                            if (thirdFile.exists()) {
                                ThirdPartyOpener.open(context, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", thirdFile), thirdFile);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return 2;
                        }
                        break;
                }
                return 0;
            } else
                return 1;

            return 0;

        } catch (Exception e) {
            DebugLogger.log(Log.INFO, "openFile", e);
            return 2;
        }
    }

    /**
     * 获取文件名
     *
     * @param url 文件路径
     */
    private String getFileName(String url) {
        // Takes the text after the last '/', e.g. "/a/b.txt" gives "b.txt"; with no slash
        // lastIndexOf is -1 and the whole string is kept.
        String fileName = "";
        try {
            int slashIndex = url.lastIndexOf("/");
            fileName = url.substring(slashIndex + 1);
        } finally {
            // A trailing slash leaves an empty name, so the current time in milliseconds is used
            // instead; a null url still throws after this block runs.
            if (TextUtils.isEmpty(fileName)) {
                fileName = String.valueOf(System.currentTimeMillis());
            }
        }
        return fileName;
    }

    /**
     * Targets the ui package's EMMAttachmentPhotoActivity, not the imported one used by
     * openFileWithInfo, and returns null if building the intent throws.
     */
    public Intent buildPreviewIntent(Uri uri, String relativePath) {
        Intent intent = null;
        try {
            intent = new Intent(context, com.seldarex.emm.filereader.ui.EMMAttachmentPhotoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(uri);
            int nIndex = relativePath.lastIndexOf("/");
            // The name is the part after the last '/', e.g. "pics/cat.png" gives "cat.png", while
            // a path with no slash gets an empty name.
            intent.putExtra("name", nIndex != -1 ? relativePath.substring(nIndex + 1) : "");
            intent.putExtra("path", relativePath);
            intent.putExtra("formEMM", true);
            intent.putExtra("disable_sandbox", false);
        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLogger.log(Log.INFO, "getPicBrowserIntent", ex);
            intent = null;
        }
        return intent;
    }

    /**
     * Returns 0, or openFile's code for documents; every other case returns 1: an empty path, no
     * or unknown extension, a missing image file or a null preview intent.
     */
    public int openFileIfSupported(String file) {
        if (TextUtils.isEmpty(file)) {
            return 1;
        } else {
            String extension = "";
            int lastIndexOfDot = file.lastIndexOf(".");
            if (lastIndexOfDot != -1) {
                // Lower-cased, so "A.PDF" and "a.pdf" both yield "pdf"; a trailing dot leaves an
                // empty extension and ends in 1.
                extension = file.substring(lastIndexOfDot + 1).toLowerCase();
            }
            if (!TextUtils.isEmpty(extension)) {
                if (FileHelper.isDocumentExtension(extension)) {
                    // Documents go through openFile with an empty display name, so the reader type
                    // picks the viewer.
                    return openFile(file);
                } else if (FileHelper.isImageExtension(extension)) {
                    Uri uri = null;
                    // Images are resolved under the sandbox container base path, e.g. base + "/" +
                    // "pics/cat.png", and must exist there to be shown.
                    File bf = new File(
                            EMMSandboxUtil.getFileContainer(context).getFileBasePath()
                                    + File.separator + file);
                    if (bf.exists()) {
                        if (Build.VERSION.SDK_INT >= 24) {
                            uri = FileProvider.getUriForFile(context.getApplicationContext(), context.getPackageName() + ".fileprovider", bf);
                        } else
                            uri = Uri.fromFile(bf);
                    }
                    if (uri != null) {
                        Intent intent = buildPreviewIntent(uri, file);
                        if (intent != null) {
                            // The same API 24 rule as above: the content URI needs grant flags to
                            // reach the viewer.
                            if (Build.VERSION.SDK_INT >= 24) {
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            }
                            context.startActivity(intent);
                            return 0;
                        }
                    }
                }
            }
        }
        return 1;
    }
}
