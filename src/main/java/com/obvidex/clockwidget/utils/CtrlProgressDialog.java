/*
 * A spinner progress dialog that the user cannot cancel. A back press hides it. If a Handler was
 * given, the back press also sends that handler a message whose Bundle carries MSG_ID 10000, so
 * the owner can react. showMessage sets the text and shows the dialog in one call.
 */
package com.obvidex.clockwidget.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class CtrlProgressDialog extends ProgressDialog{
    Handler mHandler;
    public CtrlProgressDialog(Context context) {
        super(context);
        setProgressStyle(ProgressDialog.STYLE_SPINNER);
        setCancelable(false);
    }
    /**
     * Without this handler, a back press only hides the dialog.
     */
    public CtrlProgressDialog(Context context,Handler hendler) {
        super(context);
        setProgressStyle(ProgressDialog.STYLE_SPINNER);
        setCancelable(false);
        mHandler = hendler;
    }
    @Override
    public void onBackPressed(){
        hide();
        if( mHandler != null ){
            Message msg = mHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("MSG_ID", 10000 );
            msg.setData(b);
            mHandler.sendMessage(msg);
        }
    }
    public void showMessage(String message){
        setMessage( message );
        show();
    }
}
