package uk.co.fenrorio.taskping;

/** What the Android build generates for the release variant. */
public final class BuildConfig {
  public static final boolean DEBUG = false;
}
