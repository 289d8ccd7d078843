package com.pelvolin.warframemobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelvolin.warframemobile";
  public static final String BUILD_TYPE = "retail";
  public static final int VERSION_CODE = 3601313;
  public static final String VERSION_NAME = "2026.04.29.16.42";
  public static final long TIMESTAMP = 1777496280985L;
  public static final String COMPANY_NAME = "Digital Extremes";
  public static final String PROJECT_PRETTY_NAME = "Warframe";
  public static final String PROJECT_NAME = "WarframeAndroidPublic";
  public static final String PROJECT_PREFIX = "war";
  public static final String PROJECT_ACRONYM = "EE";
  public static final String BUILD_LABEL = "2026.04.29.16.42";
  public static final Boolean IS_DEV_BRANCH = false;
  public static final Boolean MOBILE_BUILD = true;
  public static final Boolean NITRO_MOBILE_BUILD = IS_DEV_BRANCH;
}
