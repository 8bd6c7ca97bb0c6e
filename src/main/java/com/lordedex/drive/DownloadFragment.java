/*
 * Downloads a Drive file in two stages. A WebView loads the file's download URL, and the confirm
 * token is taken from the session cookie or, failing that, from the page HTML. The confirm URL is
 * then queued with the system DownloadManager with that cookie, writing to localPath plus ".tmp".
 * A background thread polls the queued download every second and reports progress, errors and
 * completion to the host activity through DownloadCallbacks, each call tagged with callbackKey.
 * The DownloadManager arrives in onAttach, and startDownload blocks on lock until it is set.
 */
package com.lordedex.drive;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lordedex.camarada.R;
import com.lordedex.gallery.GalleryFiles;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;

public class DownloadFragment extends Fragment {
    private String fileId;
    private WebView webView;

    private DownloadManager downloadManager = null;
    /**
     * Stays -1 until startDownload enqueues; the polling loop skips its query while it is -1.
     */
    private long downloadId = -1;           //download id

    /**
     * Holds one of the CLOUD_ERROR_ values; set by parseConfirmToken and onPageContent and read
     * only by the switch in onPageContent.
     */
    private int errorCode;
    /**
     * Cookie string for the loaded page URL, read in onPageFinished; searched for the confirm
     * token and sent as the Cookie header of the queued download.
     */
    private String cookie;
    private String confirmToken;

    private boolean webViewInitialized = false;
    /**
     * Monitor shared by onAttach, which notifies after setting downloadManager, and startDownload,
     * which waits on it while downloadManager is null.
     */
    private Object lock = new Object();

    private String localPath = null;        //local destination of the download
    private String fileUrl = null;          //url to download
    private String callbackKey = null;      //callback key

    private int downloadFlags = -1;

    Thread pollThread = null;

    //error codes
    final static int CLOUD_ERROR_NO_ERROR = 0;
    /**
     * Only NO_ERROR through SERVER_ERROR have cases in onPageContent; NETWORK_ERROR reaches its
     * default branch, which shows the WebView instead of a toast and sends no error callback.
     */
    final static int CLOUD_ERROR_FILE_NOT_FOUND     = 1;
    final static int CLOUD_ERROR_DOWNLOAD_NOT_ALLOWED = 2;
    final static int CLOUD_ERROR_DOWNLOAD_LIMIT_REACHEED = 3;
    final static int CLOUD_ERROR_NO_AUTH            = 4;
    final static int CLOUD_ERROR_SERVER_ERROR       = 5;
    final static int CLOUD_ERROR_NETWORK_ERROR      = 6;

    DownloadCallbacks callbacks = null;

    /**
     * Looks for a cookie pair named by the file id once the cookie mentions "download_warning".
     * With fileId "abc" and cookie "download_warning_x_abc=Tk9; NID=1", i points at "abc=", j at
     * the next ";", and the token is the text between them, "Tk9". A pair with no ";" after it,
     * such as the last one in the string, yields no token and falls through to the HTML path.
     */
    private void parseConfirmToken() {
        confirmToken = null;

        if (cookie.contains("download_warning")) {
            int i = cookie.indexOf(fileId + "=");
            int j = -1;
            if (i != -1) {
                j = cookie.indexOf(";", i);
            }
            if (j != -1) {
                confirmToken = cookie.substring(
                        i + fileId.length() + 1, j);
            }
        }

        // Without a token the link is sought in the page HTML; that result arrives later, so the
        // caller still sees confirmToken null on return.
        if (confirmToken != null) {
            errorCode = CLOUD_ERROR_NO_ERROR;
        } else {
            /*
             * getHtml is totally async so pass code to the content view for parsing
             */
            String js = "(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();";

            // The callback runs on the UI thread with the script result as a JSON-encoded string,
            // quotes and escapes included; onPageContent's substring checks run on that encoded
            // text.
            webView.evaluateJavascript(js, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    onPageContent(value);
                }
            });
        }
    }

    /**
     * Appends the token as confirm and the file id as id to the fixed export URL, giving
     * confirm=Tk9&id=abc for token "Tk9" and id "abc".
     */
    private String buildConfirmUrl() {
        return "https://docs.google.com/uc?export=download&confirm="
                + confirmToken + "&id=" + fileId;
    }

    /**
     * Reached from pageClient, from onPageContent after a successful parse, or from
     * downloadListener when the page starts a download itself.
     */
    private void startDownload(String url) {
        // If onAttach has not yet supplied the manager, block on lock until its notify.
        if(downloadManager == null) {
            synchronized (lock) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        Uri fileUri = Uri.parse(url);
        DownloadManager.Request req = new DownloadManager.Request(fileUri);

        //send the session cookie with the request
        req.addRequestHeader("Cookie", cookie);

        //configure the download
        req.setDescription(getString(R.string.app_name) + " downloading...").setTitle("");
        req.setVisibleInDownloadsUi(false);
        req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE |
                DownloadManager.Request.NETWORK_WIFI);
        // The file is written as localPath plus ".tmp", while the saved record stores localPath
        // without that suffix.
        req.setDestinationUri(Uri.fromFile(new File(localPath+".tmp"))); //use tmp extension
        downloadId = downloadManager.enqueue(req);

        saveDownloadRecord();

        // Detaching pageClient means later page loads in the WebView no longer run onPageFinished,
        // which would parse and queue the download again.
        webView.setWebViewClient(null);

        callbacks.onDownloadStarted(callbackKey);

        startPolling();
    }

    /**
     * Each second the loop queries this download's row. A missing row or STATUS_FAILED sends
     * onDownloadError and ends the thread; otherwise it reports bytes so far. STATUS_SUCCESSFUL
     * ends the loop after one last progress report, then onDownloadComplete follows, all on this
     * thread rather than the UI thread.
     */
    private void startPolling() {
        //start polling
        pollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                boolean running = true;
                while (running) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return; //interrupted when the fragment is destroyed
                    }

                    if (downloadId != -1) {
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(downloadId);
                        Cursor cursor = dm.query(query);
                        // A download cancelled or removed meanwhile has no row any more.
                        if (!cursor.moveToFirst()) {
                            cursor.close();
                            callbacks.onDownloadError(callbackKey);
                            return;
                        }
                        int downloaded = cursor.getInt(cursor
                                .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        int status = cursor.getInt(cursor
                                .getColumnIndex(DownloadManager.COLUMN_STATUS));

                        // Success stops the loop; a failed download is reported as an error.
                        if(status == DownloadManager.STATUS_SUCCESSFUL) {
                            // Not returning here lets the final progress report carry the full
                            // byte count before onDownloadComplete.
                            running = false;
                        } else if(status == DownloadManager.STATUS_FAILED) {
                            cursor.close();
                            callbacks.onDownloadError(callbackKey);
                            return;
                        }
                        cursor.close();

                        callbacks.onDownloadProgress(callbackKey, downloaded, downloadFlags);
                    }
                }

                callbacks.onDownloadComplete(callbackKey);
            }
        });

        pollThread.start();

    }

    /**
     * Maps the download id to destination and file id: id 42, localPath "/p/t" and fileId "abc"
     * store key "42" with value "/p/t::abc"; commit writes synchronously.
     */
    private void saveDownloadRecord() {
        SharedPreferences downloadHistory = getActivity().getSharedPreferences(getString(R.string.download_history), Context.MODE_PRIVATE);
        if(downloadHistory != null) {
            SharedPreferences.Editor editor = downloadHistory.edit();
            String values = localPath + "::" + fileId;

            editor.putString(Long.toString(downloadId), values);
            editor.commit();
        }
    }

    /**
     * classify the html of the loaded page and either start the download or report an error
     */
    public void onPageContent(String html) {

        if (html == null) {
            errorCode = CLOUD_ERROR_NETWORK_ERROR;
        } else if (html.contains("UNREACHABLE")
                || html.contains("id=109)")) {
            errorCode = CLOUD_ERROR_DOWNLOAD_NOT_ALLOWED;
        } else if (html.contains("Error 50")) {
            errorCode = CLOUD_ERROR_SERVER_ERROR;
        } else if (html.contains("Error 404")) {
            // Checked after "Error 50" and before "Error 40": a page with "Error 404" also
            // contains "Error 40", so this order keeps 404 from being read as an authorization
            // error.
            errorCode = CLOUD_ERROR_FILE_NOT_FOUND;
        } else if (html.contains("Error 40")) {
            errorCode = CLOUD_ERROR_NO_AUTH;
        } else if (html.contains("try accessing the file again")) {
            errorCode = CLOUD_ERROR_DOWNLOAD_LIMIT_REACHEED;
        } else {
            // Takes the text between "confirm=" (8 characters) and the next "&": in
            // "...confirm=Tk9&id=abc" the token is "Tk9". With no "&" after it, the page counts as
            // a network error.
            int i = html.indexOf("confirm=");
            int j = -1;
            if (i != -1) {
                j = html.indexOf("&", i);
            }
            if (j != -1) {
                confirmToken = html.substring(i + 8, j);
                errorCode = CLOUD_ERROR_NO_ERROR;
            } else {
                errorCode = CLOUD_ERROR_NETWORK_ERROR;
            }
        }

        int msgId = -1;
        switch (errorCode) {
            case CLOUD_ERROR_NO_ERROR:
                /* now we're ready to dispatch download to system. the dl will be downloaded
                   to a temporary location */
                startDownload(buildConfirmUrl());
                return;
            case CLOUD_ERROR_FILE_NOT_FOUND:
                msgId = R.string.error_incorrect_link;
                break;
            case CLOUD_ERROR_DOWNLOAD_NOT_ALLOWED:
                msgId = R.string.error_network_unreachable;
                break;
            case CLOUD_ERROR_DOWNLOAD_LIMIT_REACHEED:
                msgId = R.string.error_network_error;
                break;
            case CLOUD_ERROR_NO_AUTH:
                msgId = R.string.error_authorization_error;
                break;
            case CLOUD_ERROR_SERVER_ERROR:
                msgId = R.string.error_server_error;
                break;
            default:
                webView.setVisibility(View.VISIBLE);
                return;
        }

        Toast.makeText(getActivity(), msgId, Toast.LENGTH_LONG).show();
        callbacks.onDownloadError(callbackKey);
    }

    /**
     * Runs once the page finishes loading: reads the cookie for that URL and, if a token is in it,
     * queues the download at once.
     */
    private WebViewClient pageClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            // get cookie from url and parse to retrieve the download confirm token
            cookie = CookieManager.getInstance().getCookie(url);
            if (cookie == null) {
                FirebaseCrash.report(new Exception("onPageFinished: mCookie is null"));
            } else {
                parseConfirmToken();
                // A null token here means parseConfirmToken has already started the HTML lookup,
                // which may still start the download through onPageContent.
                if(confirmToken == null) {
                    FirebaseCrash.report(new Exception("onPageFinished: mConfirmStr is null"));
                } else {
                    startDownload(buildConfirmUrl());
                }
            }
        }
    };

    /**
     * Covers pages that begin a download without the confirm step; the URL is queued as given,
     * still with the stored cookie.
     */
    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {
            startDownload(url); //the page started the download directly
        }
    };

    /**
     * Implemented by the host activity, which onCreate casts to this type. Progress and completion
     * come from the polling thread; errors come from it or from the UI thread in onPageContent.
     */
    public interface DownloadCallbacks {
        void onDownloadStarted(String key);
        void onDownloadProgress(String key, int bytesSoFar, int dlFlags);
        void onDownloadError(String key);
        void onDownloadComplete(String key);
    }

    public DownloadFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        synchronized (lock) {
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            lock.notify();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        callbacks = (DownloadCallbacks)getActivity();

        // Arguments "z1", "b" and "f1" supply the file id, the callback key and the flags passed
        // with each progress report.
        fileId = getArguments().getString("z1");
        callbackKey = getArguments().getString("b");
        fileUrl = "https://docs.google.com/uc?id=" + fileId + "&export=download";
        downloadFlags = getArguments().getInt("f1");

        localPath = GalleryFiles.buildThumbPath(callbackKey);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_download, container, false);

        if(!webViewInitialized) {
            webView = v.findViewById(R.id.web_view);
            webView.setWebViewClient(pageClient);
            webView.setDownloadListener(downloadListener);

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            webView.loadUrl(fileUrl);

            // enable cookies to make sure subsequent request persist
            CookieManager.getInstance().setAcceptCookie(true);

            webViewInitialized = true;
        }

        return v;
    }

    @Override
    public void onDestroy() {
        // Stops the polling thread, which returns when its sleep is interrupted.
        if(pollThread != null) {
            pollThread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
