// Part of the engine stand-in (see Engine): the audio parameters AudioHardwareInfo hands on.
package com.pelvolin.engine;

import com.pelvolin.warframemobile.AudioHardwareInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AudioHardwareInfo.class)
public class ShadowAudioHardwareInfo {
    @Implementation
    protected static void setNativeAudioParams(int sampleRate, int bufferSize) {
        Engine.sampleRate = sampleRate;
        Engine.framesPerBurst = bufferSize;
        Engine.record("setNativeAudioParams", sampleRate, bufferSize);
    }
}
