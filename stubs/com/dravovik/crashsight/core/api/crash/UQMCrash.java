// Stand-in for the CrashSight SDK's UQMCrash (the SDK is not part of this build): it answers the
// attachments that the game's scripts set for the next crash report, held in the fields below.
package com.dravovik.crashsight.core.api.crash;

public class UQMCrash {
    public static volatile String attachedMessage = "";
    public static volatile byte[] attachedData;
    public static volatile String attachedLogPath;

    public static String attachmentMessageForException(int crashType) {
        return attachedMessage;
    }

    public static byte[] attachmentForException(int crashType) {
        return attachedData;
    }

    public static String attachmentLogPathForException(int crashType) {
        return attachedLogPath;
    }
}
