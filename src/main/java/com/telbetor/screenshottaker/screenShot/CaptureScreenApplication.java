/*
 * Keeps a result code and an Intent on the application object, so a value stored through the
 * setters can be read back by any component in the same process.
 */
package com.telbetor.screenshottaker.screenShot;

import androidx.multidex.MultiDexApplication;

import android.content.Intent;

public class CaptureScreenApplication extends MultiDexApplication {

    /**
     * Stays 0 and resultData stays null until the matching setter is called.
     */
    private int resultCode;
    private Intent resultData;

    /**
     * Getters and Setters for ResultCode and ResultData
     * **/

    public Intent getResultData() {
        return resultData;
    }
    public int getResultCode() {
        return resultCode;
    }
    public void setResultData(Intent resultData) {
        this.resultData = resultData;
    }
    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }


    @Override
    public void onCreate(){
        super.onCreate();
        getApplicationContext();
    }
}
