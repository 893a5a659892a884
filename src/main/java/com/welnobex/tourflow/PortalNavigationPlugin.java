package com.welnobex.tourflow;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Lets the web call page drive the native in-call screen of MainActivity.
 */
@CapacitorPlugin(name = "PortalNavigation")
public class PortalNavigationPlugin extends Plugin {
    /**
     * Absent values hide the screen, unmute, keep the speaker on (the activity's starting value)
     * and hide the add-participants button. An absent name or status keeps the current text.
     */
    @PluginMethod
    public void updateCallUi(PluginCall call) {
        ((MainActivity) getActivity()).updateCallUi(
                call.getBoolean("visible", false),
                call.getString("name"),
                call.getString("status"),
                call.getBoolean("muted", false),
                call.getBoolean("speaker", true),
                call.getBoolean("canAddParticipants", false));
        // The call resolves with no data once MainActivity has been handed the values.
        call.resolve();
    }
}
