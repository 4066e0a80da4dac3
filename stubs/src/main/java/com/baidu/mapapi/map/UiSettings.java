// Stand-in for the Baidu map SDK's UiSettings. This map has no rotate or overlook gestures to switch, so these do
// nothing.
package com.baidu.mapapi.map;

public class UiSettings {
    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setOverlookingGesturesEnabled(boolean enabled) {
    }
}
