package cn.dralador.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Hands downloaded files to the app picked in the chooser, read-only. Only plain file names
 * directly inside dir() are served.
 */
public final class FilesProvider extends ContentProvider {
  static final String AUTHORITY = "cn.dralador.app.files";

  /** The downloads folder in the cache, created when missing. */
  static File dir(Context context) {
    File dir = new File(context.getCacheDir(), "files");
    // Called on every lookup, so the folder exists even right after DraladorApp.wipe deleted it.
    dir.mkdirs();
    return dir;
  }

  static Uri uri(File file) {
    return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(file.getName()).build();
  }

  /** MIME type by extension, "application/octet-stream" when unknown. */
  static String typeOf(String name) {
    int dot = name.lastIndexOf('.');
    // Examples: "Photo.JPG" gives "jpg"; "notes" has no dot and "file." has an empty extension, so
    // both give octet-stream.
    String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    if (ext.isEmpty()) return "application/octet-stream";
    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    return type == null ? "application/octet-stream" : type;
  }

  @Override public boolean onCreate() { return true; }

  /** The served file; anything outside dir() or missing is not found. */
  private File file(Uri uri) throws FileNotFoundException {
    String name = uri.getLastPathSegment();
    // The segment count and name checks stop a URI from reaching a subfolder or leaving dir(), for
    // example a path such as "../x" or "a/b".
    if (name == null || name.contains("/") || name.equals(".") || name.equals("..")
        || uri.getPathSegments().size() != 1) {
      throw new FileNotFoundException(String.valueOf(uri));
    }
    File file = new File(dir(getContext()), name);
    // Folders and missing names fail here too, so callers only ever get a regular file.
    if (!file.isFile()) throw new FileNotFoundException(String.valueOf(uri));
    return file;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // "r" passes. "w", "rw" and "rwt" all contain "w" and are refused, so a file is never opened
    // for writing.
    if (mode == null || !mode.startsWith("r") || mode.contains("w")) {
      throw new SecurityException("read-only: " + mode);
    }
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  /** DISPLAY_NAME and SIZE only; other requested columns are left out. */
  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
    File file;
    try {
      file = file(uri);
    } catch (FileNotFoundException e) {
      // A bad or missing file yields a null cursor rather than an exception.
      return null;
    }
    String[] wanted = projection == null
        ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
    List<String> columns = new ArrayList<>();
    List<Object> values = new ArrayList<>();
    for (String column : wanted) {
      if (OpenableColumns.DISPLAY_NAME.equals(column)) {
        columns.add(column);
        values.add(file.getName());
      } else if (OpenableColumns.SIZE.equals(column)) {
        columns.add(column);
        values.add(file.length());
      }
    }
    // Columns and values are added together, so the single row lines up. A projection with neither
    // supported column gives a cursor with no columns.
    MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]), 1);
    cursor.addRow(values.toArray());
    return cursor;
  }

  @Override public String getType(Uri uri) {
    String name = uri.getLastPathSegment();
    // Judged from the name alone; unlike openFile and query, the file need not exist.
    return name == null ? null : typeOf(name);
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("read-only");
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
    throw new UnsupportedOperationException("read-only");
  }

  @Override public int delete(Uri uri, String selection, String[] args) {
    throw new UnsupportedOperationException("read-only");
  }
}
