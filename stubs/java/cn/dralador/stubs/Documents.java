// Stands in for the phone's storage documents provider (com.android.externalstorage.documents),
// which the system's document picker hands out content:// URIs from: the files a person picks
// from disk with the phone host's pick command. It answers query (display name and size),
// getType and openFile (read-only), as the real provider does for the app's ContentResolver.
package cn.dralador.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Documents extends ContentProvider {
  static final String AUTHORITY = "com.android.externalstorage.documents";
  private static final Map<String, File> FILES = new ConcurrentHashMap<>();

  /** A content:// URI for a file on disk, as the picker returns it. */
  static Uri uri(File file) {
    String id = "primary:Download/" + (FILES.size() + 1) + "/" + file.getName();
    FILES.put(id, file.getAbsoluteFile());
    return new Uri.Builder().scheme("content").authority(AUTHORITY)
        .appendPath("document").appendPath(id).build();
  }

  private static File file(Uri uri) throws FileNotFoundException {
    File file = uri.getPathSegments().size() == 2 ? FILES.get(uri.getPathSegments().get(1)) : null;
    if (file == null || !file.isFile()) throw new FileNotFoundException(uri.toString());
    return file;
  }

  @Override public boolean onCreate() { return true; }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args,
      String sort) {
    File file;
    try {
      file = file(uri);
    } catch (FileNotFoundException e) {
      return null;
    }
    String[] columns = projection != null
        ? projection : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    Object[] row = new Object[columns.length];
    for (int i = 0; i < columns.length; i++) {
      if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = file.getName();
      else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
    }
    MatrixCursor cursor = new MatrixCursor(columns);
    cursor.addRow(row);
    return cursor;
  }

  @Override public String getType(Uri uri) {
    try {
      String type = URLConnection.guessContentTypeFromName(file(uri).getName());
      return type != null ? type : "application/octet-stream";
    } catch (FileNotFoundException e) {
      return null;
    }
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    if (!"r".equals(mode)) throw new SecurityException("read-only: " + uri);
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override public int delete(Uri uri, String selection, String[] args) {
    throw new UnsupportedOperationException();
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
    throw new UnsupportedOperationException();
  }
}
