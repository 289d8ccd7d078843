// Stand-in for the native engine, library "App" (a whole engine, not rebuilt here). The Robolectric
// shadows beside this file answer the app's native methods (robolectric.properties lists them and
// instruments the app's package, so System.loadLibrary("App") does nothing). Each call is recorded
// here with its arguments, in order, where tests and the start program read them.
package com.pelvolin.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Engine {
    public static final List<Call> calls = Collections.synchronizedList(new ArrayList<>());

    /** What the app handed the engine: the user data dir and the audio parameters. */
    static volatile String userDataDir;
    static volatile int sampleRate;
    static volatile int framesPerBurst;

    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            return name + Arrays.deepToString(args);
        }
    }

    private Engine() {}

    static void record(String name, Object... args) {
        calls.add(new Call(name, args));
    }

    /** The arguments of the latest call of that name, or null when there was none. */
    public static Object[] last(String name) {
        synchronized (calls) {
            for (int i = calls.size() - 1; i >= 0; --i)
                if (calls.get(i).name.equals(name))
                    return calls.get(i).args;
        }
        return null;
    }
}
