// Stands in for libbox, the gomobile Android binding of the sing-box core: SetupOptions, the process-wide
// settings Libbox.setup takes. Only basePath is used by the stand-in (where the command file lives).
package io.nekohasekai.libbox;

public class SetupOptions {
    private String basePath, workingPath, tempPath, crashReportSource, appVersion, appMarketingVersion;
    private boolean fixAndroidStack, debug;
    private long logMaxLines;

    public String getBasePath() { return basePath; }
    public void setBasePath(String v) { basePath = v; }
    public String getWorkingPath() { return workingPath; }
    public void setWorkingPath(String v) { workingPath = v; }
    public String getTempPath() { return tempPath; }
    public void setTempPath(String v) { tempPath = v; }
    public boolean getFixAndroidStack() { return fixAndroidStack; }
    public void setFixAndroidStack(boolean v) { fixAndroidStack = v; }
    public long getLogMaxLines() { return logMaxLines; }
    public void setLogMaxLines(long v) { logMaxLines = v; }
    public boolean getDebug() { return debug; }
    public void setDebug(boolean v) { debug = v; }
    public String getCrashReportSource() { return crashReportSource; }
    public void setCrashReportSource(String v) { crashReportSource = v; }
    public String getAppVersion() { return appVersion; }
    public void setAppVersion(String v) { appVersion = v; }
    public String getAppMarketingVersion() { return appMarketingVersion; }
    public void setAppMarketingVersion(String v) { appMarketingVersion = v; }
}
