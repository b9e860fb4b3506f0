package com.dradavex.simplesalon.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * One web-service request of SimpleSalonMobileAPI and, once it has run, its response.
 */
public class BackgroundURLRequestInfo {
    public Context MainThread;
    public String Request_Path;
    public String Request_Method;
    public String Request_Params;
    public String Request_Body;
    public String RequestType;
    public String Response_Body;
    public boolean customFlag;
    public boolean isImageResponse;
    public Bitmap responseImage;
}
