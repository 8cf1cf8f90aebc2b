package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * Stand-in for the game engine's activity (Unity's player), which is not part of this repository:
 * a plain activity whose empty full-screen view takes the game's place. What the game's scripts
 * call on the app's code is done by whoever runs it (the README's example, the tests).
 */
public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }
}
