// Stand-in for notchlib (com.smarx.notchlib), which no registry serves: the notch query's types.
package com.smarx.notchlib;

public interface INotchScreen {

    interface NotchScreenCallback {
        void onResult(NotchScreenInfo notchScreenInfo);
    }

    class NotchScreenInfo {
        public boolean hasNotch;
    }
}
