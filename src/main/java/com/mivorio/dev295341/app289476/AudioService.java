package com.mivorio.dev295341.app289476;

// placeholder: replaced by the playback-service work
public class AudioService extends android.app.Service { public enum PlaybackState { Stopped, Preparing, Playing, Paused } public android.os.IBinder onBind(android.content.Intent i) { return null; } }
