// Stand-in for the 360 game SDK's screen, which can't be had here: a plain activity.
package com.qihoopay.insdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}
