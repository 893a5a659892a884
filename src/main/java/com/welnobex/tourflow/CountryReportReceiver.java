package com.welnobex.tourflow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Reports the country the phone is in to the web page. A time zone change is the system's sign
 * that the phone may have crossed into another country, so each one turns a recent location into
 * an ISO country code stored under tourflow.country in the CapacitorStorage preferences.
 */
final class CountryReportReceiver extends BroadcastReceiver {
    private static boolean registered;

    /**
     * Registers once per process, so recreating the activity does not add a second receiver.
     */
    static void register(Context context) {
        if (registered) return;
        registered = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
        // From Android 13 a runtime receiver must state whether it is exported. A system broadcast
        // such as this one still arrives when it is not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(new CountryReportReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(new CountryReportReceiver(), filter);
    }

    /**
     * LocationHelper blocks its caller, so the lookup runs on its own thread and the broadcast
     * stays pending until it is done, whatever the outcome.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // goAsync keeps the broadcast open after onReceive returns. The finally below makes sure
        // finish runs once on every path.
        PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                // A visible app needs only foreground location permission. A hidden one needs
                // background permission, or nothing is reported.
                boolean allowed = MainActivity.isVisible
                        ? LocationHelper.hasPermission(context)
                        : LocationHelper.hasBackgroundPermission(context);
                // A fix older than the crossing may lie in the previous country.
                Location location = allowed ? LocationHelper.recent(context, 30_000, 10 * 60_000) : null;
                if (location == null) return;
                List<Address> addresses = new Geocoder(context, Locale.ROOT)
                        .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                // With no address or no country code, the country stored earlier stays as it is.
                if (addresses == null || addresses.isEmpty() || addresses.get(0).getCountryCode() == null) return;
                context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
                        .edit().putString("tourflow.country", addresses.get(0).getCountryCode()).commit();
            } catch (IOException ignored) {
                // The geocoding service is unreachable: nothing is stored.
            } finally {
                pending.finish();
            }
        }).start();
    }
}
