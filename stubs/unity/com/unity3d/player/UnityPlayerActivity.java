// Stand-in for Unity's player activity, which Unity ships with the game; only so that MainActivity
// compiles and runs here. The packaged jar leaves it out.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
