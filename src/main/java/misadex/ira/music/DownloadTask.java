/*
 * Keeps a queue of audio tracks and downloads them one at a time on a background thread. Each
 * track is streamed over HTTP into a plain file or a document-tree URI, then recorded in a
 * database and in Application's file list, while a single ongoing notification shows its progress.
 * addAudio appends to the parallel files and ids lists and starts a DownloadThread when none is
 * downloading. That thread pops the head of both lists into audio and activeId, calls download,
 * and recurses through downloadTask until the queue is empty. download retries itself recursively,
 * choosing a new name, folder or URL from the error text, and throws DownloadError when it gives
 * up.
 */
package misadex.ira.music;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.net.ssl.SSLException;

import misadex.ira.music.api.VKApi;
import misadex.ira.music.api.models.VKAudio;

public class DownloadTask {
    /**
     * Last percentage published by publishProgress, written on the UI thread; DownloadThread sets
     * it to zero before and after each run.
     */
    public static int PROGRESS = 0;

    /**
     * Fixed id of the ongoing progress notification, which is cancelled when the thread finishes;
     * error notifications take random ids so they are posted separately.
     */
    private final int notificationId;
    private final String[] leftTitles;
    private final String[] leftTitlesSec;
    /**
     * download throws once attempt exceeds ATTEMPT_LIMIT + 4 = 5, so attempts 0 through 5 run, six
     * tries in all.
     */
    private final static int ATTEMPT_LIMIT = 1;
    /**
     * Used as the DownloadError code for a full disk or out-of-memory; downloadTask treats every
     * other code as a failure of that one track.
     */
    private final static int SPACE_LIMIT = 2;
    /**
     * Values returned by getStatus for an item id.
     */
    public final static int STATUS_DEFAULT = 0, STATUS_DOWNLOAD = 1, STATUS_QUEUE = 2;
    /**
     * Actions set on the LaunchActivity intents behind the notifications, so the activity can tell
     * which notification opened it.
     */
    public final static String INTENT_DOWNLOAD_OPEN = "misadex.ira.music.downloader.open";
    public final static String INTENT_DOWNLOAD_ERROR = "misadex.ira.music.downloader.error";
    public final static String INTENT_DOWNLOAD_SPACE = "misadex.ira.music.downloader.space";

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile DownloadTask Instance = null;

    /**
     * Static, assigned in the constructor; every ongoing update reuses the same builder and
     * overwrites its fields before notify.
     */
    private static NotificationManager manager;
    private static NotificationCompat.Builder notification;

    /**
     * files and ids are parallel queues where the same index means the same track: addAudio
     * appends to both and downloadTask removes index 0 from both together.
     */
    private ArrayList<VKAudio> files = new ArrayList<>();
    /**
     * Item id of the track being downloaded: empty before the first download, null after a thread
     * finishes; getStatus copes with both.
     */
    private String activeId = "";
    private ArrayList<String> ids = new ArrayList<>();

    private DownloadThread thread;
    private VKAudio audio;
    /**
     * True for the whole DownloadThread run, including every recursive downloadTask call, so
     * addAudio only queues while it is set.
     */
    private boolean isDownloading = false;

    /**
     * Returns a new list with the active track first, then the queued ones in order; an error
     * while copying is swallowed and yields a partial list.
     */
    public ArrayList<VKAudio> getFiles() {
        ArrayList<VKAudio> items = new ArrayList<>();
        try {
            for (VKAudio audio : files)
                items.add(audio);
        } catch (Throwable ignored) {}
        try {
            // throws when there is no active audio, so nothing is added then
            if (audio.isFile);
            items.add(0, audio);
        } catch (Throwable ignored) {}
        return items;
    }

    /**
     * Reads localized strings and the notification service through Application.context, so that
     * context must be set before the first getInstance call.
     */
    DownloadTask() {
        notificationId = 1;
        // Prefix words passed to Helper.declOfNum for day and hour counts; leftTitlesSec below is
        // the set used for minutes and seconds.
        leftTitles = new String[]{
                LocaleController.getInstance().getString("remained", R.string.remained),
                LocaleController.getInstance().getString("left", R.string.left),
                LocaleController.getInstance().getString("left", R.string.left)
        };
        leftTitlesSec = new String[]{
                LocaleController.getInstance().getString("remained1", R.string.remained1),
                LocaleController.getInstance().getString("left", R.string.left),
                LocaleController.getInstance().getString("left", R.string.left)
        };
        manager = (NotificationManager) Application.context.getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new NotificationCompat.Builder(Application.context)
                .setOngoing(true).setSmallIcon(android.R.drawable.stat_sys_download);
    }

    /**
     * Shows custom text under an indeterminate bar, only when the notificationProgress setting is
     * on; posting keeps all builder access on the UI thread.
     */
    private void publishText(final String text, final String title) {
        if (AppSettings.getInstance().notificationProgress) UI.post(new Runnable() {
            @Override
            public void run() {
                notification
                        .setProgress(100, 0, true)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setContentIntent(createPendingIntent());
                manager.notify(notificationId, notification.build());
            }
        });
    }

    /**
     * PROGRESS and the DOWNLOAD_PROGRESS event are updated whatever the setting is; only the
     * notification depends on notificationProgress. Errors are reported rather than thrown because
     * they would surface on the UI thread.
     */
    private void publishProgress(final int progress, final int leftSecond, final String title, final String itemId) {
        Log.e("updateProgress", "publishProgress");
        UI.post(new Runnable() {
            @Override
            public void run() {
                try {
                    PROGRESS = progress;
                    AppCenter.getInstance().sendEvent(AppCenter.DOWNLOAD_PROGRESS, itemId, progress);
                    if (AppSettings.getInstance().notificationProgress) {
                        // With progress 42 and leftSecond 90 the text is "42% | " plus
                        // timeLeft(90), which takes the minute branch: (90 % 3600) / 60 = 1
                        // minute.
                        notification
                                .setProgress(100, progress, false)
                                .setContentTitle(title)
                                .setContentText(progress + "% | " + timeLeft(leftSecond))
                                .setContentIntent(createPendingIntent());
                        manager.notify(notificationId, notification.build());
                    } else {
                        Log.e("updateProgress", "task: " + String.valueOf(progress));
                    }
                } catch (Throwable e) {
                    Log.e("updateProgress", "task: " + e);
                    FirebaseCrash.report(e);
                }
            }
        });
    }

    /**
     * Posts a separate, dismissible notification with an id from Helper.rand(10, 99999), so each
     * failure gets its own entry instead of replacing the progress notification.
     */
    private void errorDownload(final String title) {
        UI.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Application.context, LaunchActivity.class);
                intent.setAction(INTENT_DOWNLOAD_ERROR);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(Application.context);
                builder
                        .setOngoing(false)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(title)
                        .setContentText("Не удалось загрузить песню. Попробуйте позже.")
                        .setContentIntent(PendingIntent.getActivity(Application.context, 0, intent, 0));
                manager.notify(Helper.rand(10, 99999), builder.build());
            }
        });
    }

    /**
     * Same as errorDownload but with a fixed title and text and the INTENT_DOWNLOAD_SPACE action;
     * it is shown when download throws DownloadError(SPACE_LIMIT).
     */
    private void errorSpace() {
        UI.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Application.context, LaunchActivity.class);
                intent.setAction(INTENT_DOWNLOAD_SPACE);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                NotificationCompat.Builder space = new NotificationCompat.Builder(Application.context);
                space
                        .setOngoing(false)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle("У вас недостаточно памяти")
                        .setContentText("Почистите память на телефоне")
                        .setContentIntent(PendingIntent.getActivity(Application.context, 0, intent, 0));
                manager.notify(Helper.rand(10, 99999), space.build());
            }
        });
    }

    /**
     * Placeholder shown when addAudio starts a new thread, before the first track is taken from
     * the queue.
     */
    private void createNotification() {
        if (AppSettings.getInstance().notificationProgress) UI.post(new Runnable() {
            @Override
            public void run() {
                notification
                        .setProgress(100, 0, true)
                        .setContentTitle("Загрузка")
                        .setContentText("Идет запуск...")
                        .setContentIntent(createPendingIntent());
                manager.notify(notificationId, notification.build());
            }
        });
    }

    /**
     * Shown at the start of each attempt; download then sleeps one second before connecting.
     */
    private void startNotification(final String title) {
        if (AppSettings.getInstance().notificationProgress) UI.post(new Runnable() {
            @Override
            public void run() {
                notification
                        .setProgress(100, 0, true)
                        .setContentTitle(title)
                        .setContentText("Начинаю загрузку")
                        .setContentIntent(createPendingIntent());
                manager.notify(notificationId, notification.build());
            }
        });
    }

    /**
     * Shown only after the read loop ends normally, while the streams are being closed.
     */
    private void endNotification(final String title) {
        if (AppSettings.getInstance().notificationProgress) UI.post(new Runnable() {
            @Override
            public void run() {
                notification
                        .setProgress(100, 0, true)
                        .setContentTitle(title)
                        .setContentText("Сохраняю файл")
                        .setContentIntent(createPendingIntent());
                manager.notify(notificationId, notification.build());
            }
        });
    }

    /**
     * Every ongoing update uses this same open intent with request code 0.
     */
    private PendingIntent createPendingIntent() {
        Intent intent = new Intent(Application.context, LaunchActivity.class);
        intent.setAction(INTENT_DOWNLOAD_OPEN);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return PendingIntent.getActivity(Application.context, 0, intent, 0);
    }

    /**
     * A queued id wins over the active one: an id added again while it is downloading reports
     * STATUS_QUEUE. A null argument, or the null activeId left after a thread ends, gives
     * STATUS_DEFAULT.
     */
    public int getStatus(String id) {
        if (ids != null && activeId != null && id != null) {
            if (ids.indexOf(id) != -1) return STATUS_QUEUE;
            else if (!TextUtils.isEmpty(activeId) && activeId.equals(id)) return STATUS_DOWNLOAD;
            else return STATUS_DEFAULT;
        } else return STATUS_DEFAULT;
    }

    /**
     * Posts UPDATE_AUDIO for the item so listeners on the UI thread can re-read its status.
     */
    private void updateAudio(final String itemId) {
        UI.post(new Runnable() {
            @Override
            public void run() {
                AppCenter.getInstance().sendEvent(AppCenter.UPDATE_AUDIO, itemId);
            }
        });
    }

    /**
     * Without the write permission it requests it, and the callback calls addAudio(audio, true)
     * whatever granted is. Otherwise the track is queued and, when nothing is downloading, a
     * worker is started.
     */
    public void addAudio(final VKAudio audio, boolean ignoredPermission) {
        if (!ignoredPermission && ContextCompat.checkSelfPermission(Application.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
            Helper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new Helper.PermissionListener() {
                @Override
                public void onPermissionResult(boolean granted) {
                    addAudio(audio, true);
                }
            });
        else {
            // When a thread is already downloading, queuing is enough: its downloadTask takes this
            // track after the current one.
            files.add(audio);
            ids.add(audio.getItemId());
            updateAudio(audio.getItemId());
            if (!isDownloading) {
                createNotification();

                // A finished thread is dropped. A thread in any state other than RUNNABLE
                // (sleeping or waiting, for example) is interrupted and replaced. A RUNNABLE one
                // is kept, and no new thread is started.
                if (thread != null) {
                    if (thread.getState() == Thread.State.TERMINATED)
                        thread = null;
                    else if (thread.getState() != Thread.State.RUNNABLE) {
                        thread.interrupt();
                        thread = null;
                    }
                }

                if (thread == null) {
                    thread = new DownloadThread();
                    thread.setPriority(Thread.MAX_PRIORITY);
                    thread.start();
                }
            }
        }
    }

    /**
     * Returns an already connected GET; identity encoding makes the content length match the bytes
     * written, which the progress arithmetic relies on. A read timeout raises
     * SocketTimeoutException, which is not a SocketException, so download handles it in its outer
     * catch rather than resuming.
     */
    private HttpURLConnection createHttpConnection(String url, long startRange, long fileSize) throws Throwable {
        URL downloadUrl = new URL(url);
        HttpURLConnection httpConnection = (HttpURLConnection) downloadUrl.openConnection();
        httpConnection.setUseCaches(false);
        httpConnection.setInstanceFollowRedirects(false);
        httpConnection.setRequestMethod("GET");
        httpConnection.setDoInput(true);

        httpConnection.setRequestProperty("Accept", "*/*");
        httpConnection.setRequestProperty("Accept-Encoding", "identity;q=1, *;q=0");
        httpConnection.addRequestProperty("User-Agent", VKApi.USER_AGENT);
        httpConnection.setRequestProperty("Connection", "Keep-Alive");
        httpConnection.setRequestProperty("Cache-Control", "max-age=0");
        httpConnection.setRequestProperty("Origin", "https://vk.com");
        httpConnection.setRequestProperty("Referer", "https://vk.com/");
        // resume an interrupted download from the bytes already written
        if (startRange != 0)
            httpConnection.setRequestProperty("Range", "bytes=" + startRange + "-" + fileSize);

        httpConnection.setConnectTimeout(5000);
        httpConnection.setReadTimeout(5000);
        httpConnection.connect();
        return httpConnection;
    }

    /**
     * Returns the saved file's absolute path or content URI as a string, or null when interrupted.
     * Each retry is a recursive call with attempt + 1, whose result replaces this one.
     * DownloadError is thrown either before the try or from inside the catch, so it reaches
     * downloadTask instead of starting another retry.
     */
    private String download(VKAudio audio, String path, String fileName, int attempt) throws DownloadError {
        final String title = Helper.truncate(audio.artist + " - " + audio.title, 30);
        if (attempt > ATTEMPT_LIMIT + 4) throw new DownloadError(1);
        // On a retry the notification shows the localized error text for 2.7 seconds before
        // reconnecting.
        if (attempt > 0) {
            publishText(LocaleController.getInstance().getString("error_download", R.string.error_download), title);
            Helper.sleep(2700);
        }
        // An empty folder setting falls back to the app's own files directory.
        if (TextUtils.isEmpty(path))
            path = Helper.getFilesDirFixed().getAbsolutePath();

        startNotification(title);
        Helper.sleep(1000);

        RandomAccessFile fileOutput = null;
        OutputStream uriOutputStream = null;
        InputStream httpConnectionStream = null;
        String result;

        boolean isUri = path.startsWith("content://");

        try {
            // A URL pointing at err404.php is replaced with a fresh one from VKApi before the
            // first connection.
            if (audio.url.contains("err404.php"))
                audio.url = VKApi.getInstance().getNewUrl(audio.owner_id, audio.id);
            URLConnection httpConnection = createHttpConnection(audio.url, 0, 0);
            httpConnectionStream = new BufferedInputStream(httpConnection.getInputStream(), 128 * 1024);

            if (isUri) {
                DocumentFile pickedDir = DocumentFile.fromTreeUri(Application.context, Uri.parse(path));
                // The result is the new document's URI rather than a path, so later steps that
                // need a File skip it.
                DocumentFile newFile = pickedDir.createFile("audio/mp3", fileName);
                uriOutputStream = Application.context.getContentResolver().openOutputStream(newFile.getUri());
                result = newFile.getUri() + "";
            } else {
                File file = new File(path, fileName);
                result = file.getAbsolutePath();
                // "rws" mode writes content and metadata through to storage on every write.
                fileOutput = new RandomAccessFile(file, "rws");
                // an older, longer file of the same name keeps no bytes past the new data
                fileOutput.setLength(0);
            }

            byte[] data = new byte[128 * 1024];
            // Length reported by the server, used for the percentage and the time estimate.
            long fileLength = httpConnection.getContentLength();
            long downloadedSize = 0, time = System.currentTimeMillis(), startTime = System.currentTimeMillis();
            // Loops until read() returns zero or less, or a non-network error is thrown. While
            // offline it polls every two seconds without reading.
            while (true) {
                // The isInternet flag is polled; nothing is read until it is true again.
                if (!VKApi.getInstance().isInternet) {
                    publishText("Жду подклчения...", title);
                    Thread.sleep(2 * 1000);
                    continue;
                }
                try {
                    int readCount = httpConnectionStream.read(data);
                    downloadedSize += readCount;
                    if (readCount > 0) {
                        if (isUri && uriOutputStream != null) uriOutputStream.write(data, 0, readCount);
                        else if (fileOutput != null) fileOutput.write(data, 0, readCount);
                        // For 3,000,000 of 6,000,000 bytes: 3,000,000 * 100 / 6,000,000 = 50.
                        int progress = (int) ((downloadedSize * 100) / fileLength);
                        long now = System.currentTimeMillis();
                        // Limits notification updates to about one every 1.2 seconds.
                        if (now - time > 1200) {
                            // Average bytes per millisecond since start: 1,500,000 bytes in 3000
                            // ms gives 500, and (6,000,000 - 1,500,000) / 500 / 1000 = 9 seconds
                            // left.
                            long speed = downloadedSize / (now - startTime);
                            // below one byte per millisecond no time estimate can be made
                            if (speed > 0) {
                                int leftSecond = (int) (((fileLength - downloadedSize) / speed) / 1000);
                                publishProgress(progress, leftSecond, title, audio.getItemId());
                            }
                            time = now;
                        }
                    } else break;
                } catch (Throwable t) {
                    // SSL, protocol and socket errors resume from downloadedSize on a new
                    // connection while online; any other error (a full disk too) goes on to the
                    // catch below, so a partial file is never returned.
                    if (t instanceof SSLException || t instanceof ProtocolException || t instanceof SocketException) {
                        if (VKApi.getInstance().isInternet) {
                            // The new request starts at downloadedSize, and the outputs keep their
                            // current position, so the resumed bytes follow the ones already
                            // written.
                            httpConnection = createHttpConnection(audio.url, downloadedSize, fileLength);
                            httpConnectionStream = new BufferedInputStream(httpConnection.getInputStream(), 128 * 1024);
                        } else Thread.sleep(2 * 1000);
                    } else throw t;
                }
            }
            endNotification(title);
        } catch (Throwable throwable) {
            // Every failure is reported before its kind is decided from the text of
            // String.valueOf, which holds the class name and the message.
            FirebaseCrash.report(throwable);
            int attempts = attempt + 1;
            String error = String.valueOf(throwable);

            // An interrupt during Thread.sleep ends the attempt with null, which downloadTask
            // turns into a failure of this track.
            if (error.contains("InterruptedException"))
                return null;
            else if (error.contains("ENOSPC") || error.contains("OutOfMemoryError"))
                throw new DownloadError(SPACE_LIMIT);
            else if (error.contains("EINVAL") || error.contains("ENOENT") || error.contains("ENAMETOOLONG"))
                return download(audio, path, audio.owner_id + "_" + audio.id + ".mp3", attempts);
            else if (error.contains("EACCES") || error.contains("EDQUOT") || error.contains("EROFS") || error.contains("MANAGE_DOCUMENTS")) {
                path = Helper.getFilesDirFixed().getAbsolutePath();
                return download(audio, path, fileName, attempts);
            } else {
                // Any other error waits five seconds in total around fetching a new URL, then
                // retries.
                Helper.sleep(2000);
                audio.url = VKApi.getInstance().getNewUrl(audio.owner_id, audio.id);
                Helper.sleep(3000);
                return download(audio, path, fileName, attempts);
            }
        } finally {
            // The streams of this attempt are closed whether it succeeded, failed or was retried.
            if (fileOutput != null) try {fileOutput.close();} catch (Throwable ignored) {}
            if (httpConnectionStream != null) try {httpConnectionStream.close();} catch (Throwable ignored) {}
            if (uriOutputStream != null) try {uriOutputStream.close();} catch (Throwable ignored) {}
        }

        // Reached only when the read loop breaks normally.
        return result;
    }

    /**
     * Builds a name of at most 30 characters plus ".mp3". The first pass keeps Latin and Cyrillic
     * letters, digits, spaces and '$', so "AC/DC" becomes "ACDC". An artist or title that ends up
     * empty is replaced by owner_id or id. The later removals act on the truncated text.
     */
    private String createFileName(VKAudio audio) {
        try {
            String fileName;
            String artist = audio.artist.replaceAll("[^a-zа-яA-ZА-Я0-9 $]", "");
            if (TextUtils.isEmpty(artist))
                artist = String.valueOf(audio.owner_id);
            String title = audio.title.replaceAll("[^a-zа-яA-ZА-Я0-9 $]", "");
            if (TextUtils.isEmpty(title))
                title = String.valueOf(audio.id);
            fileName = artist + "-" + title;
            fileName = Helper.truncate(fileName, 30).replaceAll("\\.", "").replaceAll("\\*", "")
                    .replaceAll(":", "").replaceAll("<", "").replaceAll(">", "").replaceAll("\\?", "")
                    .replaceAll("|", "").replaceAll("\\+", "").replaceAll(",", "").replaceAll(";", "")
                    .replaceAll("=", "").replaceAll("\\[", "").replaceAll("]", "").replaceAll("\"", "")
                    .replaceAll("/", "");
            return fileName + ".mp3";
        } catch (Throwable e) {
            FirebaseCrash.report(e);
            // Any failure, such as a null artist or title, falls back to the owner_id_id.mp3 form.
            return audio.owner_id + "_" + audio.id + ".mp3";
        }
    }

    /**
     * Shows only the count of the largest unit that fits: above 86400 seconds days, above 3600
     * hours, above 60 minutes, otherwise seconds. For example, 5000 gives 5000 / 3600 = 1 hour.
     * Zero shows the save_files text instead of a count.
     */
    private String timeLeft(int second) {
        return second == 0 ? LocaleController.getInstance().getString("save_files", R.string.save_files) : second > 86400 ?
                Helper.declOfNum(second / 86400, leftTitles, new String[]{
                        LocaleController.getInstance().getString("day1", R.string.day1),
                        LocaleController.getInstance().getString("day2", R.string.day2),
                        LocaleController.getInstance().getString("day3", R.string.day3)
                })
                : second > 3600 ? Helper.declOfNum((second % 86400) / 3600, leftTitles, new String[]{
                LocaleController.getInstance().getString("hour1", R.string.hour1),
                LocaleController.getInstance().getString("hour2", R.string.hour2),
                LocaleController.getInstance().getString("hour3", R.string.hour3)
        })
                : second > 60 ? Helper.declOfNum((second % 3600) / 60, leftTitlesSec, new String[]{
                LocaleController.getInstance().getString("minute1", R.string.minute1),
                LocaleController.getInstance().getString("minute2", R.string.minute2),
                LocaleController.getInstance().getString("minute3", R.string.minute3)
        })
                : Helper.declOfNum(second % 60, leftTitlesSec, new String[]{
                LocaleController.getInstance().getString("second1", R.string.second1),
                LocaleController.getInstance().getString("second2", R.string.second2),
                LocaleController.getInstance().getString("second3", R.string.second3)
        });
    }

    /**
     * Extends Throwable, so the generic catch in downloadTask would also catch it; the specific
     * catch comes first and reads code.
     */
    private class DownloadError extends Throwable {
        int code;
        DownloadError(int code) {this.code = code;}
    }

    private class DownloadThread extends Thread {

        @Override
        public void run() {
            // The whole queue is drained inside downloadTask. Afterwards the state is reset, so
            // getStatus reports STATUS_DEFAULT for everything not queued, and the ongoing
            // notification is removed.
            isDownloading = true;
            PROGRESS = 0;
            downloadTask();
            PROGRESS = 0;
            isDownloading = false;
            activeId = null;
            audio = null;
            UI.post(new Runnable() {
                @Override
                public void run() {
                    manager.cancel(notificationId);
                }
            });
        }

        /**
         * Each track adds one recursion level. After a success it recurses only if the queue is
         * not empty; after a failure it always recurses and returns at the size check. A space
         * error stops here and leaves the rest queued until a later addAudio starts a thread.
         */
        private void downloadTask() {
            if (files.size() == 0) return;

            // Removed from the queue before downloading so getStatus reports it as active rather
            // than queued.
            audio = files.remove(0);
            activeId = ids.remove(0);
            updateAudio(activeId);

            try {
                final String file = download(audio, AppSettings.getInstance().getFolder(), createFileName(audio), 0);
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        VKApi.getInstance().sendTesterLog("File: " + file);
                    }
                });
                Log.e("FileDownload", String.valueOf(file));
                // The null returned after an interrupt is handled like any other failed track.
                if (file == null)
                    throw new DownloadError(1);

                audio.file = file;
                audio.isFile = true;

                // Size is taken only for plain paths; a URI result keeps the audio's previous
                // size.
                if (!file.startsWith("content://"))
                    audio.size = new File(file).length();

                SQLiteDatabaseFixed db = null;
                try {
                    db = SQLiteDatabaseFixed.instance();

                    ContentValues values = new ContentValues();
                    // The record stores the audio's string form, its item id and the saved
                    // location.
                    values.put("json", String.valueOf(audio));
                    values.put("item_id", audio.getItemId());
                    values.put("file", file);

                    // A failed insert is only logged; the track is still added to Application's
                    // list and scanned.
                    long id = db.insert("files", values);
                    Log.e("FileDownload", "sql: id = " + String.valueOf(id));
                } catch (Throwable throwable) {
                    FirebaseCrash.report(throwable);
                    Log.e("FileDownload", "sql:" + throwable);
                }
                // Closed after a failed insert as well, whenever instance() returned a database.
                if (db != null) db.close();


                Log.e("FileDownload", String.valueOf(audio));
                Application.addFile(audio);
                final String itemID = audio.getItemId();

                // Asks the media scanner to index the new file; if that call throws, a scan
                // broadcast for audio.getUri() is sent instead.
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MediaScannerConnection.scanFile(Application.context, new String[] {file}, null,
                                    new MediaScannerConnection.OnScanCompletedListener() {
                                        public void onScanCompleted(String path, Uri uri) {}
                                    });
                        } catch (Throwable throwable) {
                            FirebaseCrash.report(throwable);
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            intent.setData(audio.getUri());
                            Application.context.sendBroadcast(intent);
                        }
                    }
                });
                // Delayed one second so listeners reading the item's status see it as saved.
                UI.post(new Runnable() {
                    public void run() {
                        AppCenter.getInstance().sendEvent(AppCenter.UPDATE_AUDIO, itemID);
                    }
                }, 1000);

                if (files.size() != 0)
                    downloadTask();
            } catch (DownloadError error) {
                // A space error shows its notification and stops the queue; every other code
                // reports the track and moves on to the next.
                switch (error.code) {
                    case (SPACE_LIMIT):
                        errorSpace();
                        break;
                    default:
                        errorDownload(Helper.truncate(audio.artist + " - " + audio.title, 30));
                        downloadTask();
                        break;
                }
            } catch (Throwable t) {
                FirebaseCrash.report(t);
                errorDownload(Helper.truncate(audio.artist + " - " + audio.title, 30));
                downloadTask();
            }
        }
    }

    /**
     * The volatile field is read once into a local; only when it is null does the code lock the
     * class and check again, so the constructor runs once.
     */
    public static DownloadTask getInstance() {
        DownloadTask localInstance = Instance;
        if (localInstance == null) {
            synchronized (DownloadTask.class) {
                localInstance = Instance;
                if (localInstance == null)
                    Instance = localInstance = new DownloadTask();
            }
        }
        return localInstance;
    }

}
