package cz.ixvovo.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cz.sherlogtrace.MovistarGPSArgentina";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Movistar_AR";
  public static final int VERSION_CODE = 116;
  public static final String VERSION_NAME = "2.95";
}
