// Stand-in for the Cashslide reward SDK (ad service, not rebuilt): reports nothing.
package kr.co.cashslide;

import android.content.Context;

public class Cashslide {
    public Cashslide(Context context, String appKey) {
    }

    public void missionCompleted() {
    }
}
