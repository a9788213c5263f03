package ag.simplicity.lisa;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "ag.simplicity.lisa.opus";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "opus";
  public static final int VERSION_CODE = 91;
  public static final String VERSION_NAME = "4.1.5";
}
