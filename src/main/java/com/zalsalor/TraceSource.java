package com.zalsalor;

import java.util.Date;

/**
 * A named source of trace lines on standard error. A source made with alwaysOn false prints only
 * while tracing is switched on (the ENABLE_TRACE program argument).
 */
public class TraceSource {
    private static volatile boolean tracingEnabled;

    private final String name;
    private final boolean alwaysOn;

    public TraceSource(Class<?> source, boolean alwaysOn) {
        this(source.getSimpleName(), alwaysOn);
    }

    public TraceSource(String name, boolean alwaysOn) {
        this.name = name;
        this.alwaysOn = alwaysOn;
    }

    public static void setTracingEnabled(boolean enabled) {
        tracingEnabled = enabled;
    }

    private boolean isEnabled() {
        return alwaysOn || tracingEnabled;
    }

    public void traceMessage(String format, Object... args) {
        if (isEnabled()) {
            String timestamp;
            synchronized (Constants.TraceTimestampFormat) {
                timestamp = Constants.TraceTimestampFormat.format(new Date());
            }
            System.err.println(timestamp + " [" + name + "] " + String.format(format, args));
        }
    }

    public void traceException(Throwable throwable) {
        if (isEnabled()) {
            traceMessage("%s", throwable);
            if (tracingEnabled) {
                throwable.printStackTrace();
            }
        }
    }
}
