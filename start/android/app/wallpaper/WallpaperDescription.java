// Host stand-in: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class, which SDK 35 lacks, so WallpaperManager fails to load without it.
package android.app.wallpaper;

public final class WallpaperDescription {
}
