// Robolectric 4.18.1 shadows WallpaperManager with methods naming this Android 16 class, absent from SDK 35.
package android.app.wallpaper;

public final class WallpaperDescription {
}
