/*
 * Holds the shared names used by the developer settings screen and its pages: INI section and key
 * names, intent extra names and the relative settings file path. All fields are static and not
 * final, so any code can reassign them at runtime.
 */
package com.teltanor.etrade.th.developer;

public final class SettingKeys {
   public static String hideStatusBarKey = "HideStatusBar",
      enableRotateKey = "EnableRotate",
      customizeScreenAliveDepthKey = "CustomizeScreenAliveDepth",
      screenAliveDepthKey = "ScreenAliveDepth", logoutTimeKey = "LogoutTime",
      extraTagKey = "TAG", extraLevelKey = "LEVEL", extraPwdKey = "PWD";

   public static boolean featureA = false;
   public static boolean featureB = false;
   public static boolean featureC = false;
   /**
    * Relative to the external storage root; the activity prepends that directory and a slash.
    */
   public static String settingsFileName = "ExampleTrade/setting.ini";
   public static String rootSectionKey = "ROOT", serverSectionKey = "SERVER",
      debugKey = "Debug", enableKey = "Enable", serverKey = "Server",
      serverIndexKey = "ServerIndex", enableNewsKey = "EnableNews",
      newsKey = "News", enableUpdateKey = "EnableUpdate", updateKey = "Update",
      enableAnnouncementKey = "EnableAnnouncement",
      announcementKey = "Announcement", enableEServiceKey = "EnableEService",
      eServiceKey = "EService", enableWebLinkKey = "EnableWebLink",
      webLinkKey = "WebLink", showOnReconnectKey = "ShowOnReconnect",
      showOnIconKey = "ShowOnIcon", functionModeKey = "FunctionMode";
}
