package com.config;

/**
 * 同步所有App的配置，然后按间隔再次排入.
 */
final class SyncRunnable implements Runnable {
    
    public void run() {
        manager.syncAll();
        manager.handler.postDelayed(this, ConfigManager.interval);
    }
    
    final ConfigManager manager;
    
    SyncRunnable(ConfigManager manager) {
        this.manager = manager;
    }
}
