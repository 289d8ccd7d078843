/*
 * Reads the audio service's output sample rate, frames per buffer and connected devices, and turns
 * them into plain string records for logs and crash keys. getSystemConfig has a side effect: it
 * also sends the rate and buffer size to native code as integers, using 44100 and 256 when a
 * property is missing or not positive. getConnectedDevices maps each device to a DeviceInfo and
 * uses getDeviceTypeName for a readable type.
 */
package com.pelvolin.warframemobile;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

public class AudioHardwareInfo {
    /**
     * Fields hold the raw property strings. estimatedBufferMs stays null when either property is
     * missing.
     */
    public static class SystemConfig {
        public String nativeSampleRate; // The quality ceiling
        public String optimalFramesPerBurst; // The latency floor
        public String estimatedBufferMs;   // Human-readable latency
        public boolean isAudioActive;    // If music or game audio is currently playing
    }

    public static SystemConfig getSystemConfig(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        SystemConfig config = new SystemConfig();

        // Get Native Sample Rate (e.g., "48000")
        config.nativeSampleRate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);

        // Get Optimal Frames Per Burst (e.g., "192")
        config.optimalFramesPerBurst = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);

        // Calculate Estimated Latency
        // Formula roughly: (Frames / SampleRate) * 1000ms
        if (config.nativeSampleRate != null && config.optimalFramesPerBurst != null) {
            float rate = Float.parseFloat(config.nativeSampleRate);
            float frames = Float.parseFloat(config.optimalFramesPerBurst);
            // Example: 192 frames at 48000 Hz gives 192 / 48000 * 1000 = 4.0, formatted as "4.00
            // ms". String.format uses the default locale, so the decimal separator can vary.
            float ms = (frames / rate) * 1000.0f;
            config.estimatedBufferMs = String.format("%.2f ms", ms);
        }

        // Check if audio is currently playing
        config.isAudioActive = am.isMusicActive();

        // The same properties are parsed again as integers for native code, and a missing property
        // becomes 0.
        int rate = (config.nativeSampleRate != null) ? Integer.parseInt(config.nativeSampleRate) : 0;
        int frames = (config.optimalFramesPerBurst != null) ? Integer.parseInt(config.optimalFramesPerBurst) : 0;

        // Example: a missing rate becomes 0 and then 44100. A frames value of "0" becomes 256.
        if (rate <= 0)   rate = 44100;
        if (frames <= 0) frames = 256;

        setNativeAudioParams(rate, frames);

        return config;
    }
    private static native void setNativeAudioParams(int sampleRate, int bufferSize);


    /**
     * Description of one connected audio device
     */
    public static class DeviceInfo {
        public String name;      // e.g. "Pixel Buds Pro"
        public String type;      // e.g. "BLUETOOTH_A2DP"
        public String sampleRates; // e.g. "48000 44100 "
        public String channelCounts; // e.g. "Stereo"

        @Override
        public String toString() {
            // Name and type are padded to 20 and 15 characters so logged devices line up in
            // columns.
            return String.format("Dev: %-20s | Type: %-15s | Rates: %s", name, type, sampleRates);
        }
    }

    public static List<DeviceInfo> getConnectedDevices(Context context) {
        List<DeviceInfo> deviceList = new ArrayList<>();
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Get all input and output devices
        AudioDeviceInfo[] devices = am.getDevices(AudioManager.GET_DEVICES_ALL);

        for (AudioDeviceInfo device : devices) {
            DeviceInfo info = new DeviceInfo();

            // 1. Name
            info.name = (device.getProductName() != null) ? device.getProductName().toString() : "Unknown";

            // 2. Type (Converted to readable string)
            info.type = getDeviceTypeName(device.getType());

            // 3. Sample Rates
            int[] rates = device.getSampleRates();
            // An empty rates array means the device accepts arbitrary rates, which is recorded as
            // "Auto/All".
            if (rates.length > 0) {
                StringBuilder sb = new StringBuilder();
                // Each rate is followed by a space, so the string ends with a trailing space, for
                // example "48000 44100 ".
                for (int r : rates) sb.append(r).append(" ");
                info.sampleRates = sb.toString();
            } else {
                info.sampleRates = "Auto/All";
            }

            deviceList.add(info);
        }

        return deviceList;
    }

    // Helper to make the Type readable
    private static String getDeviceTypeName(int type) {
        // Only six types get names. Any other type becomes "ID_" followed by its numeric constant.
        switch (type) {
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: return "WIRED_HEADPHONES";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:   return "BLUETOOTH_A2DP";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:  return "SPEAKER";
            case AudioDeviceInfo.TYPE_USB_DEVICE:       return "USB_DEVICE";
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:      return "MIC";
            case AudioDeviceInfo.TYPE_TELEPHONY:        return "TELEPHONY";
            default: return "ID_" + type;
        }
    }
}
