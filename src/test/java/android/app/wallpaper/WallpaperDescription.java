package android.app.wallpaper;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this API 36 class; without it
 * WallpaperManager.getInstance fails on SDK 35. Test class path only.
 */
public final class WallpaperDescription {
}
