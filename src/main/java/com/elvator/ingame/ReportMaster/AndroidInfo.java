/*
 * Package-private holder for app, device, GPU, language and screen details.
 */
package com.elvator.ingame.ReportMaster;

public class AndroidInfo
{
    int TargetSdkVersion;
    String PackageName;
    String AndroidVersion;
    String DeviceMake;
    String DeviceModel;
    String DeviceBuildNumber;
    String GPUVendor;
    String GPURenderer;
    String OSLanguage;
    int ScreenWidth;
    int ScreenHeight;
}
