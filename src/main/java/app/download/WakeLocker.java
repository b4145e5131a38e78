/*
 * Keeps the device awake while any download id is registered. Each acquire records its id, creates
 * both wake locks on first use, and takes the partial or the screen-dim lock unless that lock is
 * already held. Each release removes one id, and both held locks are released only once no ids
 * remain.
 */
package app.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WakeLocker {

    public List<Long> locks = new CopyOnWriteArrayList<>();
    public PowerManager.WakeLock screenOnLock;
    public PowerManager.WakeLock screenOffLock;

    @SuppressLint("WakelockTimeout")
    public void acquire(Context context, long id, Boolean screenOn) {
        Log.d("gophast", "WAKELOCKER: Acquiring wakelock " + id);
        // Ids are added even if already present. remove drops one occurrence, so an id acquired
        // twice needs two releases.
        locks.add(id);
        if (screenOffLock == null || screenOnLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (screenOffLock == null) {
                screenOffLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gophast:screenoff");
            }
            if (screenOnLock == null)
                screenOnLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "gophast:screenon");
        }
        // screenOn is unboxed here, so passing null throws NullPointerException.
        if (!screenOn) {
            if (screenOffLock.isHeld()) return;
            screenOffLock.acquire();
        }
        else {
            if (screenOnLock.isHeld()) return;
            screenOnLock.acquire();
        }
    }

    public void release(Long id) {
        Log.d("gophast", "WAKELOCKER: Releasing wakelock " + id);
        // The Long parameter makes this List.remove(Object), removing by value rather than by
        // index.
        locks.remove(id);
        if (locks.isEmpty()) {
            if (screenOffLock != null && screenOffLock.isHeld()) screenOffLock.release();
            if (screenOnLock != null && screenOnLock.isHeld()) screenOnLock.release();
        }
    }
}
