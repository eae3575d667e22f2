package ovh.medev.papuga;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The app's start. The plugin lives in the app itself, where Capacitor's scan of npm plugins does
 * not look, so it is registered here before the Bridge is built.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(PlaybackKeepAlivePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
