/*
 * Gives JavaScript in a Crosswalk web view access to the file system, to memory figures and to
 * HTTP downloads. Each method parses a URI string and works on the path it contains. Quick calls
 * return their result directly. rm_dir, rm_file, ls, move and download run on a new thread and
 * answer through evalJS as window.callback(id, status, value), with status 1 for success and 0 for
 * failure; the id passed in is echoed back so the page can match replies.
 */
package org.telbero;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkView;

public class bridge extends MainActivity {

    private Context context;
    /**
     * Every asynchronous result is delivered to this view through evalJS.
     */
    private XWalkView xWalkWebView;


    public bridge(Context context,XWalkView xWalkWebView) {
        super();
        this.context = context;
        this.xWalkWebView = xWalkWebView;
    }

    @JavascriptInterface
    public long total_memory() {
        // Figures for the Java heap of this process, in bytes, not the device's RAM.
        return Runtime.getRuntime().totalMemory();
    }

    @JavascriptInterface
    public long free_memory() {
        return Runtime.getRuntime().freeMemory();
    }

    @JavascriptInterface
    public boolean exists(String uri) {
        Uri path = Uri.parse(uri);
        File dir = new File(path.getPath());
        return dir.exists();
    }

    @JavascriptInterface
    public String getStorage() {
        return "file://" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + MainActivity.PACKAGE_NAME + "/files/";
    }

    @JavascriptInterface
    public boolean mk_dir(String uri) {
        Uri path = Uri.parse(uri);
        File dir = new File(path.getPath());
        if (!dir.exists()) {
            // mkdirs also creates missing parents; it returns false if the directory could not be
            // made. An existing directory counts as success.
            return dir.mkdirs();
        }
        return true;
    }

    @JavascriptInterface
    public void rm_dir(final String uri, final int CallbackID) {
        Uri path = Uri.parse(uri);
        final File dir = new File(path.getPath());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = deleteDirectory(dir);
                // The boolean is printed as true or false, so the third argument is a JavaScript
                // literal.
                evalJS(String.format("window.callback(%d, %d, %s)", CallbackID, result ? 1 : 0, result));
            }
        });
        thread.start();
    }

    /**
     * Children are removed first because File.delete only removes empty directories. Failures on
     * children are ignored; the result is whether path itself was deleted. When listFiles returns
     * null, for a plain file or an unreadable directory, it returns true without deleting
     * anything.
     */
    public boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files == null) {
                return true;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return (path.delete());
    }

    @JavascriptInterface
    public void rm_file(final String uri, final int CallbackID) {
        Uri path = Uri.parse(uri);
        final File file = new File(path.getPath());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = file.delete();
                if (result) {
                    evalJS(String.format("window.callback(%d, %d, %s)", CallbackID, 1, result));
                } else {
                    evalJS(String.format("window.callback(%d, %d, %s)", CallbackID, 0, result));
                }
            }
        });
        thread.start();
    }

    @JavascriptInterface
    public void ls(final String uri, final int CallbackID) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                evalJS(String.format("window.callback(%d, %d, %s)", CallbackID, 1, new JSONArray(readDirectory(uri)).toString()));
            }
        });
        thread.start();
    }

    /**
     * Recurses into subdirectories and flattens every file into one list. Directories themselves
     * are not listed, and each child is turned back into a file URI before the recursive call.
     */
    private List<String> readDirectory(String uri) {
        Uri path = Uri.parse(uri);
        File dir = new File(path.getPath());
        List<String> inFiles = new ArrayList<String>();
        File[] files = dir.listFiles();
        // Missing or unreadable directory: nothing to list
        if (files == null) {
            return inFiles;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                inFiles.addAll(readDirectory(Uri.fromFile(file).toString()));
            } else {
                inFiles.add(Uri.fromFile(file).toString());
            }
        }
        return inFiles;
    }

    @JavascriptInterface
    public void move(final String from, final String to, final int CallbackID) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Uri sourcePath = Uri.parse(from);
                File source = new File(sourcePath.getPath());
                Uri destinationPath = Uri.parse(to);
                File destination = new File(destinationPath.getPath());
                // renameTo returns false, for example when source and destination are on different
                // file systems; the messages are quoted so they arrive as JavaScript strings.
                if (source.renameTo(destination)) {
                    evalJS(String.format("window.callback(%d, %d, %s)", CallbackID, 1, "'rename completed'"));
                } else {
                    evalJS(String.format("window.callback(%d, %d, %s)", CallbackID, 0, "'rename error'"));
                }
            }
        });
        thread.start();
    }

    @JavascriptInterface
    public void download(final String from, final String to, final int CallbackID) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                downloadFile(from, to, CallbackID);
            }
        });
        thread.start();
    }

    /**
     * Runs on the thread that download starts. The bytes are read through url.openStream, which
     * opens its own connection, and any existing destination file is overwritten. Every exception,
     * including a bad URL or a write error, reports status 0.
     */
    public void downloadFile(String from, String to, int CallbackID) {
        try {
            // Url de conexao
            URL url = new URL(from);
            // Setup da conexão
            URLConnection conn = url.openConnection();
            // Abrindo a conexão
            conn.connect();
            // Pegando o tamanho da conexão
            conn.getContentLength();

            // Path do File
            Uri dest_file_path = Uri.parse(to);
            File dest_file = new File(dest_file_path.getPath());

            // Ler InputStream
            try (InputStream input = new BufferedInputStream(url.openStream());
                 // Criar novo outputStream
                 OutputStream output = new FileOutputStream(dest_file.toString())) {

                // Buffer de leitura
                byte data[] = new byte[1024];

                // Gravar
                int count;
                // Copies in 1 KiB chunks until read returns -1 at end of stream.
                while ((count = input.read(data)) != -1) {
                    // Writing data to file
                    output.write(data, 0, count);
                }

                // Flush no outputStream
                output.flush();

                // Fechar o outputStream
                output.close();

                // Fechar inputStream
                input.close();
            }
            evalJS(String.format("window.callback(%d, %d, %s)", CallbackID, 1, "'download completed'"));
        } catch (Exception e) {
            evalJS(String.format("window.callback(%d, %d, %s)", CallbackID, 0, "'download error'"));
            e.printStackTrace();
        }
    }

    /**
     * Worker threads call this method, so post hands the script to the view's own thread; the
     * script's return value is ignored.
     */
    public void evalJS(final String js) {
        xWalkWebView.post(new Runnable() {
            @Override
            public void run() {
                xWalkWebView.evaluateJavascript(js, null);
            }
        });
    }
}
