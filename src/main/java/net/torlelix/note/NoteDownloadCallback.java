/*
 * Reacts to the stages of a note download for a NoteDownloader, driving its static progressDialog
 * and turning the saved file into a stored note. onFileSaved does the work: it unpacks the
 * downloaded .pen file and converts older data to version 4. It then checks and rewrites the page
 * info according to noteNum, clears leftovers from the download folder and calls
 * insertDownloadNote. Failures are reported through showErrorAndReset, or for unpack errors
 * through a message 100 to the downloader's handler. onSuccess, onFailure and onCancel close the
 * progress dialog and clear downloadTask, and failure and cancel also delete the temporary
 * download folder.
 */
package net.torlelix.note;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.torlelix.fxpen.ConvertManager;
import com.torlelix.fxpen.FxUtils;
import com.torlelix.fxpen.NoteDocument;
import com.torlelix.fxpen.NotePage;
import com.torlelix.fxpen.StorageManager;

import java.io.File;
import java.io.IOException;

class NoteDownloadCallback implements DownloadListener {

    final NoteDownloader downloader;

    NoteDownloadCallback(NoteDownloader aDownloader) {
        downloader = aDownloader;
    }

    @Override
    public void onDownloadStart() {
        // The circle stays hidden while bytes arrive; onFileSaved shows it again for the
        // processing phase.
        NoteDownloader.progressDialog.setCircleVisible(false);
        if(downloader.isNewDownload) {
            NoteDownloader.progressDialog.setBaseText(downloader.context.getString(R.string.download_progress_message));
        } else {
            NoteDownloader.progressDialog.setBaseText(downloader.context.getString(R.string.download_again_progress_message));
        }
    }

    @Override
    public void onDownloadProgress(int aCurrentSize) {
        // The size goes straight to setProgress; onFileSaved later forces 100 once the file is
        // complete.
        NoteDownloader.progressDialog.setProgress(aCurrentSize);
    }

    @Override
    public void onFileSaved(String aFileName) {
        Log.i("NoteDownloader", "DownloadNote() - OnDownloadSuccess()");
        ServerConfig.logInfo("NoteDownloader", "DownloadNote() - OnDownloadSuccess(), downloadFileName = " + aFileName);
        NoteDownloader.progressDialog.setProgress(100);
        NoteDownloader.progressDialog.showCircle();
        // The dialog's button stays disabled from here on, while the file is unpacked and checked.
        NoteDownloader.progressDialog.setButtonEnabled(false);

        long resultUnzipFile;

        String zipFilePath = NoteUtils.getDownloadTempDir(downloader.context) + File.separator + aFileName;
        // From here on zipFilePath is used as a directory holding 0_info.page and fxdata, and the
        // .pen file beside it is deleted after the page info is rewritten.
        String penFilePath = zipFilePath + ".pen";
        // penHelper is created on first use and kept on the downloader, ready for the conversion
        // of older data below.
        if(downloader.penHelper == null) {
            downloader.penHelper = new ConvertManager();
        }
        resultUnzipFile = StorageManager.genUnZipFile(penFilePath, zipFilePath);
        // Zero means the unpack worked. A negative result shows the unsupported-file text, and a
        // positive one is passed through formatFileSize into the restore error text.
        if(resultUnzipFile != 0) {
            Message msg = Message.obtain();
            msg.what = 100;	// zip error
            if(resultUnzipFile < 0) {
                msg.obj = downloader.context.getString(R.string.unsupport_file);
            } else {
                msg.obj = String.format(downloader.context.getString(R.string.note_back_up_restore_error), NoteUtils.formatFileSize(resultUnzipFile));
            }
            downloader.handler.sendMessage(msg);
            // On unpack failure the whole temporary download folder is removed and downloadTask
            // cleared, without going through showErrorAndReset.
            StorageManager.deleteDirectoryRecursive(NoteUtils.getDownloadTempDir(downloader.context));
            downloader.downloadTask = null;

        } else {
            byte version = ConvertManager.readDataVersion(penFilePath);
            // Version 4 is used as is. Older data is converted in place with the canvas size from
            // resources before continuing, and newer data is refused: version 3 is converted,
            // version 5 stops with the unsupported-file text.
            if(version < 4) {
                float canvasWidth = downloader.context.getResources().getDimension(R.dimen.canvas_width);
                float canvasHeight = downloader.context.getResources().getDimension(R.dimen.canvas_height);
                downloader.penHelper.clearUpdateFolder(downloader.context);
                boolean convertResult = downloader.penHelper.updateDataFromDirectory(
                        downloader.context, null, zipFilePath, canvasWidth, canvasHeight, true);
                if(!convertResult) {
                    Log.e("NoteDownloader", "DownloadNote() - OnDownloadSuccess(), info File error");
                    downloader.showErrorAndReset(downloader.context.getString(R.string.download_fail));
                    return;
                }
            } else if(version > 4)  {
                downloader.showErrorAndReset(downloader.context.getString(R.string.unsupport_file));
                return;
            }

            // The page info is read from the file named 0_info.page directly inside the unpacked
            // folder.
            String infoFilePath = zipFilePath + File.separator + "0_" + "info.page";
            NoteDocument decoded_pageInfoData = StorageManager.decodePageInfoData(infoFilePath);
            // Four checks must pass before the info is used: it decodes, it has a page list, the
            // list is not empty, and pageCount equals the list size, so a count of 3 with 2 pages
            // fails.
            if(decoded_pageInfoData == null) {
                Log.e("NoteDownloader", "DownloadNote() - OnDownloadSuccess(), decoded_pageInfoData is null");
                downloader.showErrorAndReset(downloader.context.getString(R.string.download_fail));
            } else if(decoded_pageInfoData.pages == null) {
                Log.e("NoteDownloader", "DownloadNote() - OnDownloadSuccess(), decoded_pageInfoData.mPSArray is null");
                downloader.showErrorAndReset(downloader.context.getString(R.string.download_fail));
            } else if(decoded_pageInfoData.pages.size() <= 0) {
                Log.e("NoteDownloader", "DownloadNote() - OnDownloadSuccess(), decoded_pageInfoData.mPSArray.size() <= 0");
                downloader.showErrorAndReset(downloader.context.getString(R.string.download_fail));
            } else if(decoded_pageInfoData.pageCount != decoded_pageInfoData.pages.size()) {
                Log.e("NoteDownloader", "DownloadNote() - OnDownloadSuccess(), decoded_pageInfoData.mPSCount != decoded_pageInfoData.mPSArray.size()");
                Log.e("NoteDownloader", "DownloadNote() - OnDownloadSuccess(), decoded_pageInfoData.mPSCount =  + " + decoded_pageInfoData.pageCount + ", decoded_pageInfoData.mPSArray.size()" +decoded_pageInfoData.pages.size());
                downloader.showErrorAndReset(downloader.context.getString(R.string.download_fail));
            } else {
                // A width of -1 is accepted only for noteNum 2, which keeps -1 and sets height to
                // 0; any other noteNum fails.
                if(decoded_pageInfoData.width == -1) {
                    if(downloader.noteNum == 2) {
                        decoded_pageInfoData.height = 0;
                        decoded_pageInfoData.width = -1;
                    } else {
                        Log.e("NoteDownloader", "DownloadNote() - OnDownloadSuccess(), 3->4 convert note, mDownloadNoteType = " + downloader.noteNum);
                        downloader.showErrorAndReset(downloader.context.getString(R.string.download_fail));
                        return;
                    }
                } else {
                    // For any other width the fields are overwritten by noteNum: 2 gives height 0
                    // and width 2, 0 gives width 0 and a height from fxdata, and any other value
                    // fails.
                    if(downloader.noteNum == 2) {
                        decoded_pageInfoData.height = 0;
                        decoded_pageInfoData.width = 2;
                    } else if(downloader.noteNum == 0) {
                        SharedPreferences loginState = downloader.context.getSharedPreferences("LoginStatePreference", Context.MODE_PRIVATE);
                        String uuid = loginState.getString(NoteUtils.uuidKey, "");
                        String email = loginState.getString(NoteUtils.emailKey, "");

                        // The last page's fontName and fontColor are compared with the uuid and
                        // email saved in LoginStatePreference; missing preferences read as empty
                        // strings.
                        NotePage p = decoded_pageInfoData.pages.get(decoded_pageInfoData.pages.size() - 1);
                        if(uuid.equals(p.fontName) && email.equals(p.fontColor)) {
                            // the last page was written by the logged-in user, so this is not a shared note
                            Log.e("NoteDownloader", "UploadNote() - receive wrong download type, this note is my note!!, change full type");
                            downloader.showErrorAndReset(downloader.context.getString(R.string.download_fail));
                            return;
                        }
                        // The integer from readPageHeaderInt on fxdata with argument 0 is reduced
                        // by one, so a stored 5 gives a height of 4.
                        decoded_pageInfoData.height = StorageManager.readPageHeaderInt(zipFilePath + "/fxdata", 0) - 1;
                        decoded_pageInfoData.width = 0;
                    } else {
                        Log.e("NoteDownloader", "DownloadNote() - OnDownloadSuccess(), mDownloadNoteType is undefined type, mDownloadNoteType = " + downloader.noteNum);
                        downloader.showErrorAndReset(downloader.context.getString(R.string.download_fail));
                        return;
                    }
                }

                // The changed info is written back over the same file; a null result counts as
                // failure and nothing is inserted.
                if(StorageManager.encodePageInfoData(infoFilePath, decoded_pageInfoData) == null) {
                    Log.e("NoteDownloader", "DownloadNote() - OnDownloadSuccess(), encoded_pageInfoData is null");
                    downloader.showErrorAndReset(downloader.context.getString(R.string.download_fail));
                } else {
                    FxUtils.dumpPageInfo("Download", decoded_pageInfoData);

                    // Delete file(.pen, ...)
                    File deleteFile = new File(penFilePath);
                    if(deleteFile.exists() && deleteFile.isFile()) {
                        deleteFile.delete();
                    }

                    // Everything in the download folder is removed except directories whose names
                    // start with "Download Note ". listFiles returns null when the folder can't be
                    // read, and then nothing is deleted.
                    File[] downloadfiles = new File(NoteUtils.getDownloadDir(downloader.context)).listFiles();
                    if(downloadfiles != null) {
                        if(downloadfiles.length > 0) {
                            for(File file : downloadfiles) {
                                if(file.isDirectory() && file.getName().startsWith("Download Note ")) {
                                    // downloaded note folders are kept
                                } else {
                                    if(file.isDirectory()) {
                                        StorageManager.deleteDirectoryRecursive(file.getPath());
                                    } else {
                                        Log.e("NoteDownloader", "[c] OnDownloadNoteSuccess() - file delete: " + file.getName());
                                        file.delete();
                                    }
                                }
                            }
                        }
                    }
                    try {
                        // Insertion runs only after the info is rewritten and the folder cleaned;
                        // an IOException is logged and reported as a download failure.
                        downloader.insertDownloadNote(zipFilePath);
                    } catch (IOException e) {
                        e.printStackTrace();
                        downloader.showErrorAndReset(downloader.context.getString(R.string.download_fail));
                    }
                }
            }
        }
    }

    @Override
    public void onSuccess() {
        Log.i("NoteDownloader", "DownloadNote() - OnDownloadNoteComplete()");
        // The finish dialog is shown only if the progress dialog still exists and is showing;
        // downloadTask is cleared either way.
        if(NoteDownloader.progressDialog != null) {
            if(NoteDownloader.progressDialog.isShowing()) {
                NoteDownloader.progressDialog.dismiss();
                NoteDownloader.progressDialog = null;
                downloader.showFinishDownloadDialog();
            }
        }
        downloader.downloadTask = null;
    }

    @Override
    public void onFailure() {
        Log.i("NoteDownloader", "DownloadNote() - OnDownloadFail()");
        if(NoteDownloader.progressDialog != null) {
            if(NoteDownloader.progressDialog.isShowing()) {
                NoteDownloader.progressDialog.dismiss();
                NoteDownloader.progressDialog = null;
            }
        }
        // The temporary folder is removed on failure so no partial file remains there for the next
        // download.
        StorageManager.deleteDirectoryRecursive(NoteUtils.getDownloadTempDir(downloader.context));
        downloader.downloadTask = null;
        Toast.makeText(downloader.context, downloader.context.getString(R.string.download_fail), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCancel() {
        Log.i("NoteDownloader", "DownloadNote() - OnDownloadCancel()");
        if(NoteDownloader.progressDialog != null) {
            if(NoteDownloader.progressDialog.isShowing()) {
                NoteDownloader.progressDialog.dismiss();
                NoteDownloader.progressDialog = null;
            }
        }
        // Cancel cleans up like failure but shows no toast.
        StorageManager.deleteDirectoryRecursive(NoteUtils.getDownloadTempDir(downloader.context));
        downloader.downloadTask = null;
    }

}
