// Stand-in for Android's media store provider (Robolectric has none): answers the "media" authority's
// images collection (content://media/external/images/media and .../<id>) from the image files really
// under the public Pictures directory, and opens them for reading. Not declared in the app's manifest;
// the start and the tests register it with Robolectric. Selections are ignored; no writes.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaProvider extends ContentProvider {

    private static final String[] COLUMNS = {
            "_id", "_data", "bucket_display_name", "datetaken", "mime_type"};

    private static final int IMAGES = 1;
    private static final int IMAGE_ID = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "external/images/media", IMAGES);
        MATCHER.addURI("media", "external/images/media/#", IMAGE_ID);
    }

    /** Ids given to paths; an id stays with its path for the provider's life. */
    private final Map<String, Long> ids = new HashMap<>();
    private final Map<Long, String> paths = new HashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The selection and selectionArgs arguments are ignored, so every image matching the uri is
     * returned, unlike Android's media provider, which filters rows by them.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            return null;
        }
        String[] columns = projection == null ? COLUMNS : projection;
        int[] columnIndexes = new int[columns.length];
        for (int i = 0; i < columns.length; i++) {
            columnIndexes[i] = columnIndex(columns[i]);
        }

        List<Object[]> rows = new ArrayList<>();
        for (File file : scanImages()) {
            Object[] row = rowOf(file);
            if (match == IMAGE_ID && (Long) row[0] != Long.parseLong(uri.getLastPathSegment())) {
                continue;
            }
            rows.add(row);
        }
        sort(rows, sortOrder);

        MatrixCursor cursor = new MatrixCursor(columns, rows.size());
        for (Object[] row : rows) {
            Object[] projected = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                projected[i] = row[columnIndexes[i]];
            }
            cursor.addRow(projected);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != IMAGE_ID) {
            throw new FileNotFoundException("Not an image uri: " + uri);
        }
        scanImages();
        String path = paths.get(Long.parseLong(uri.getLastPathSegment()));
        if (path == null) {
            throw new FileNotFoundException("No image for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /** The image files now under Pictures, each with an id (new paths get new ids, by path order). */
    private List<File> scanImages() {
        List<File> files = new ArrayList<>();
        collectImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), files);
        Collections.sort(files);
        for (File file : files) {
            String path = file.getAbsolutePath();
            if (!ids.containsKey(path)) {
                ids.put(path, nextId);
                paths.put(nextId, path);
                nextId++;
            }
        }
        return files;
    }

    private static void collectImages(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectImages(child, files);
            } else if (mimeTypeOf(child.getName()) != null) {
                files.add(child);
            }
        }
    }

    private Object[] rowOf(File file) {
        String path = file.getAbsolutePath();
        return new Object[] {
                ids.get(path), path, file.getParentFile().getName(), file.lastModified(), mimeTypeOf(path)};
    }

    private static String mimeTypeOf(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".webp")) {
            return "image/webp";
        } else if (lower.endsWith(".gif")) {
            return "image/gif";
        }
        return null;
    }

    private static int columnIndex(String column) {
        int index = Arrays.asList(COLUMNS).indexOf(column);
        if (index < 0) {
            throw new IllegalArgumentException("Unknown column: " + column);
        }
        return index;
    }

    /** Sorts by "<column> ASC" or "<column> DESC" (ASC if no direction); null keeps id order. */
    private static void sort(List<Object[]> rows, String sortOrder) {
        Comparator<Object[]> byId = new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                return Long.compare((Long) a[0], (Long) b[0]);
            }
        };
        Collections.sort(rows, byId);
        if (sortOrder == null || sortOrder.trim().isEmpty()) {
            return;
        }
        // Only one column and an optional direction are read, where Android's media provider takes
        // a full SQL ORDER BY clause.
        String[] parts = sortOrder.trim().split("\\s+");
        final int index = columnIndex(parts[0]);
        boolean descending = parts.length > 1 && parts[1].equalsIgnoreCase("DESC");
        Comparator<Object[]> byColumn = new Comparator<Object[]>() {
            @SuppressWarnings("unchecked")
            @Override
            public int compare(Object[] a, Object[] b) {
                return ((Comparable<Object>) a[index]).compareTo(b[index]);
            }
        };
        Collections.sort(rows, descending ? Collections.reverseOrder(byColumn) : byColumn);
    }
}
