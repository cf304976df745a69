/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev295341.app289476;

import android.widget.Toast;

final class Radio235802$18 implements Runnable
{
	 final Radio235802 radio;
    Radio235802$18(Radio235802 radio1){
    	super();
        radio = radio1;
    }

    @Override
    public final void run(){
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
