// Stand-in for the JavaScript side of React Native (not in this repo): it receives the events that
// native code emits (printed, and kept for a test to read) and hands promises to native methods.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class JavaScriptSide {
    private static final List<Object[]> events = new ArrayList<>();

    private JavaScriptSide() {}

    static void receive(String eventName, Object data) {
        System.out.println("JS <- " + eventName + " " + data);
        synchronized (events) {
            events.add(new Object[]{eventName, data});
        }
    }

    /** The data of every event received under that name, oldest first. */
    public static List<Object> events(String eventName) {
        List<Object> found = new ArrayList<>();
        synchronized (events) {
            for (Object[] event : events) {
                if (event[0].equals(eventName)) {
                    found.add(event[1]);
                }
            }
        }
        return found;
    }

    /** A JS promise handed to a native method; it remembers how the native side settled it. */
    public static final class JsPromise implements Promise {
        private final CountDownLatch settled = new CountDownLatch(1);
        public volatile Object value;
        public volatile String code;
        public volatile String message;

        @Override
        public void resolve(Object value) {
            this.value = value;
            settled.countDown();
        }

        @Override
        public void reject(String code, String message) {
            this.code = code;
            this.message = message;
            settled.countDown();
        }

        @Override
        public void reject(String code, Throwable throwable) {
            reject(code, String.valueOf(throwable));
        }

        public boolean isSettled() {
            return settled.getCount() == 0;
        }

        /** Waits up to the given seconds for the native side to settle it. */
        public JsPromise await(long seconds) throws InterruptedException {
            settled.await(seconds, TimeUnit.SECONDS);
            return this;
        }

        @Override
        public String toString() {
            return code == null ? "resolved " + value : "rejected " + code + ": " + message;
        }
    }
}
