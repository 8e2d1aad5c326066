package cn.dralador.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.dralador.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.1.2";
  public static final int VERSION_CODE = 2;
  public static final String DRALADOR_SERVER = "https://relay.example";
  public static final String DRALADOR_CONTROL_KEY = "controlkey:YOUR_CONTROL_KEY";
}
