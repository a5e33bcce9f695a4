/*
 * Process-wide holder of one partial wake lock, which keeps the CPU running while the screen can
 * be off, shared through getInstance. The platform lock is set to be non-reference-counted, and
 * this class keeps its own count instead. acquire takes the platform lock only when it is not held
 * and always increments the count; release decrements and lets go at zero; forceRelease lets go
 * and resets the count in every case. All instance methods are synchronized, so the count and the
 * lock state change together. If PowerManager is missing or creation throws, wakeLock stays null
 * and every operation logs or returns without effect.
 */
package com.dalrizo.bgdownload;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

/**
 * WakeLock 管理器，防止设备休眠，保证后台更新不会被打断
 * 单例模式，确保全局唯一性
 */
public class WakeLockManager {
    private static final String TAG = "WakeLockManager";
    private static final String WAKE_LOCK_TAG = "BackgroundDownload:WakeLock";
    
    private static WakeLockManager instance = null;
    
    private PowerManager.WakeLock wakeLock;
    /**
     * Number of acquire calls not yet matched by release; it never goes below zero because release
     * only decrements a positive count.
     */
    private int referenceCount = 0;
    
    private WakeLockManager(Context context) {
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    WAKE_LOCK_TAG
                );
                // With reference counting off, one platform release frees the lock however many
                // acquires came before, so referenceCount is the only tally.
                wakeLock.setReferenceCounted(false);
                Log.d(TAG, "WakeLock Created");
            } else {
                Log.e(TAG, "Can't Create PowerManager");
            }
        } catch (Exception e) {
            Log.e(TAG, "Create WakeLock failed: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 获取单例实例
     */
    public static synchronized WakeLockManager getInstance(Context context) {
        // The first caller's context creates the lock; contexts passed by later callers are
        // ignored.
        if (instance == null) {
            instance = new WakeLockManager(context.getApplicationContext());
        }
        return instance;
    }
    
    /**
     * 获取 WakeLock，防止设备休眠
     */
    public synchronized void acquire() {
        if (wakeLock == null) {
            Log.e(TAG, "WakeLock not init");
            return;
        }
        
        try {
            if (!wakeLock.isHeld()) {
                // Taken without a timeout, so the lock stays held until release or forceRelease.
                wakeLock.acquire();
                Log.d(TAG, "WakeLock acquired");
            } else {
                Log.d(TAG, "WakeLock is already held");
            }
            
            // Counted even when the lock was already held. For example, two acquires followed by
            // one release keep the lock, and the second release brings the count to 0 and frees
            // it.
            referenceCount++;
            Log.d(TAG, "WakeLock reference count: " + referenceCount);
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to acquire WakeLock: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 释放 WakeLock
     */
    public synchronized void release() {
        if (wakeLock == null) {
            Log.e(TAG, "WakeLock is not initialized");
            return;
        }
        
        try {
            if (referenceCount > 0) {
                referenceCount--;
                Log.d(TAG, "WakeLock reference count: " + referenceCount);
            }
            
            // Also runs when the count was already 0, so an unmatched release still frees a held
            // lock.
            if (referenceCount == 0 && wakeLock.isHeld()) {
                wakeLock.release();
                Log.d(TAG, "WakeLock released");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to release WakeLock: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 强制释放 WakeLock（忽略引用计数）
     */
    public synchronized void forceRelease() {
        if (wakeLock == null) {
            return;
        }
        
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
                Log.d(TAG, "WakeLock force released");
            }
            // Reset even when the lock was not held, so the next acquire starts the count again at
            // 1.
            referenceCount = 0;
        } catch (Exception e) {
            Log.e(TAG, "Failed to force release WakeLock: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 检查 WakeLock 是否被持有
     */
    public synchronized boolean isHeld() {
        // False when the lock was never created.
        return wakeLock != null && wakeLock.isHeld();
    }

    /**
     * 获取引用计数
     */
    public synchronized int getReferenceCount() {
        return referenceCount;
    }
}
