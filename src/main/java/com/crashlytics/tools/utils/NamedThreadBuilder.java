/*
 * Creates threads through Executors.defaultThreadFactory and renames each one name-N. N comes from
 * a counter that starts at 0 and is shared by all threads of this factory, and the AtomicLong
 * keeps numbers unique under concurrent calls.
 */
package com.crashlytics.tools.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public class NamedThreadBuilder implements ThreadFactory {

    private String _name;
    private ThreadFactory _backedFactory;

    public NamedThreadBuilder(String name) {
        _name = name;
        _backedFactory = Executors.defaultThreadFactory();
    }

    final AtomicLong count = new AtomicLong(0);
    public Thread newThread(Runnable runnable) {
            Thread thread = _backedFactory.newThread(runnable);
            thread.setName(_name + "-" + count.getAndIncrement());
            return thread;
    }
}
